/*
 * Robolectric tests of printing pictures: a generated 80 x 40 PNG with a black band, a light gray
 * band and white is picked, shared or taken as a photo, previewed in ImageActivity and printed
 * through the print service into TestPrinter. The gray band tells the graphics modes apart: one
 * mode dithers it into scattered black dots, the other leaves it white, and the choice is kept in
 * PrinterSettings. Previews load asynchronously, so preview polls the ImageView until a bitmap of
 * the expected width appears.
 */
package com.mirizo.activity.printerperipage;

import static com.mirizo.activity.printerperipage.TestPrinter.app;
import static com.mirizo.activity.printerperipage.TestPrinter.darkDots;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;

import com.mirizo.activity.printerperipage.peripage.PrinterSettings;
import com.mirizo.activity.printerperipage.ui.ImageActivity;
import com.mirizo.activity.printerperipage.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ImagePrintTest {

    /** 80 x 40: black at x < 16, light gray (200) at 16 <= x < 48, white beyond. */
    private static void drawImage(OutputStream out) throws Exception {
        Bitmap image = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        // White first, so columns 48 to 79 stay white.
        image.eraseColor(Color.WHITE);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 40; y++) image.setPixel(x, y, x < 16 ? Color.BLACK : Color.rgb(200, 200, 200));
        }
        // PNG at quality 100; the stream is closed here, so each caller passes a fresh one.
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static Uri imageFile() throws Exception {
        // Each call rewrites the same file in the app's files directory.
        File file = new File(app().getFilesDir(), "picture.png");
        drawImage(new FileOutputStream(file));
        return Uri.fromFile(file);
    }

    /** Waits for the preview of the test image that the condition accepts; checks its black and white ends. */
    private static Bitmap preview(ImageActivity activity, Predicate<Bitmap> wanted) throws Exception {
        ImageView view = activity.findViewById(R.id.iv_preview_image);
        // Only an 80-pixel-wide bitmap counts, so a preview of another image, such as the default
        // one, is not taken for the test image.
        TestPrinter.waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 80
                && wanted.test(((BitmapDrawable) view.getDrawable()).getBitmap()));
        Bitmap preview = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // (8, 20) lies in the black band and (60, 20) in the white area, so both must stay pure in
        // every mode.
        assertEquals(Color.BLACK, preview.getPixel(8, 20));
        assertEquals(Color.WHITE, preview.getPixel(60, 20));
        return preview;
    }

    /**
     * Counts black pixels over the 32 x 40 gray band, 1280 pixels in all; the count is 0 when gray
     * is thresholded to white.
     */
    private static int blackInGray(Bitmap preview) {
        int black = 0;
        for (int x = 16; x < 48; x++) {
            for (int y = 0; y < 40; y++) if (preview.getPixel(x, y) == Color.BLACK) black++;
        }
        return black;
    }

    @Test
    public void aPictureIsPreviewedInBothModesAndPrinted() throws Exception {
        TestPrinter.choose();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.cv_picture_mode).performClick();
        // The picker intent is answered with the test file, after which main starts ImageActivity.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(imageFile()));
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Spinner spinner = activity.findViewById(R.id.spinner);
        // Position 1 is the starting mode and dithers: between 100 and 1000 of the 1280 gray
        // pixels must turn black.
        assertEquals(1, spinner.getSelectedItemPosition());
        int dithered = blackInGray(preview(activity, bitmap -> true));
        assertTrue(dithered > 100 && dithered < 1000);

        // Switching to position 0 must produce a preview with no black in the gray band and save
        // graphics mode 0.
        spinner.setSelection(0, false);
        preview(activity, bitmap -> blackInGray(bitmap) == 0);
        assertEquals(0, new PrinterSettings(app()).getGraphicsModeBmp());

        // In mode 0 only the black band prints: 16 columns x 40 rows = 640 dark dots, in 7 + 40 *
        // 18 + 2 = 729 bytes, so the length grows by 18 per image row.
        activity.findViewById(R.id.ib_print).performClick();
        TestPrinter.runPrintService();
        byte[] bytes = TestPrinter.read();
        assertEquals(7 + 40 * (8 + 10) + 2, bytes.length);
        assertEquals(16 * 40, darkDots(bytes));
    }

    @Test
    public void theDefaultImageIsPrintedAndTheImageCanBeChanged() throws Exception {
        TestPrinter.choose();
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class).setup().get();
        activity.findViewById(R.id.ib_print).performClick();
        // With no picture chosen, the print service is asked for the bundled default_image
        // resource.
        Intent print = shadowOf(app()).peekNextStartedService();
        assertEquals(Uri.parse("android.resource://" + app().getPackageName() + "/" + R.drawable.default_image),
                print.getParcelableExtra(Intent.EXTRA_STREAM));
        TestPrinter.runPrintService();
        assertTrue(darkDots(TestPrinter.read()) > 1000);

        // Tapping the preview opens the image picker with request code 556, and the picked file
        // replaces the preview.
        activity.findViewById(R.id.iv_preview_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(556, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(imageFile()));
        preview(activity, bitmap -> true);

        // A shared PNG must resolve to ImageActivity and be previewed the same way.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, imageFile());
        assertTrue(TestPrinter.takes(share, ImageActivity.class));
        preview(Robolectric.buildActivity(ImageActivity.class, share).setup().get(), bitmap -> true);
    }

    @Test
    public void aPhotoFromTheCameraIsPrinted() throws Exception {
        TestPrinter.choose();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.cv_photo_mode).performClick();
        // With no camera app installed, photo mode only shows the need_camera toast.
        assertEquals(main.getString(R.string.need_camera), ShadowToast.getTextOfLatestToast());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so that the capture intent can
        // resolve.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        main.findViewById(R.id.cv_photo_mode).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(557, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo target is a URI under the app's FileProvider authority, which the camera
        // writes into.
        assertEquals("com.mirizo.activity.printerperipage.fileprovider", output.getAuthority());
        // A cancelled capture starts no print service.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app()).peekNextStartedService());

        // The test image is written where the camera would put it, and main is recreated before
        // the OK result, so the target URI has to survive recreation.
        drawImage(app().getContentResolver().openOutputStream(output));
        main = controller.recreate().get();
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent print = shadowOf(app()).peekNextStartedService();
        assertEquals(Intent.ACTION_VIEW, print.getAction());
        assertEquals("image/*", print.getType());
        TestPrinter.runPrintService();
        // More than the 640 black-band dots come out, since the starting dithered mode also prints
        // dots in the gray band.
        assertTrue(darkDots(TestPrinter.read()) > 16 * 40);
    }
}
