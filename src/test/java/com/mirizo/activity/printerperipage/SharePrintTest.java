/*
 * Checks how PrintActivity passes shared text, files and images on to PrintService, end to end
 * through a fake Bluetooth printer. Each test saves a paired printer with TestPrinter.choose(),
 * shares an intent, runs the queued service intent, and reads what one socket received; darkDots
 * then counts the set dots in the raster rows. Shared files are expected to reach the service as
 * copies in the cache directory. Those copies must be gone after printing, while the sender's own
 * file stays. Failures are checked through the ErrorActivity the service starts and through logged
 * messages.
 */
package com.mirizo.activity.printerperipage;

import static com.mirizo.activity.printerperipage.TestPrinter.app;
import static com.mirizo.activity.printerperipage.TestPrinter.darkDots;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.mirizo.activity.printerperipage.ui.ErrorActivity;
import com.mirizo.activity.printerperipage.ui.PrintActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SharePrintTest {

    /**
     * Writes the text into the app's files directory and returns a file: Uri for it, so shares
     * read a real file.
     */
    private static Uri file(String name, String text) throws Exception {
        File file = new File(app().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return Uri.fromFile(file);
    }

    /** Shares the intent to PrintActivity and returns what it hands on to PrintService. */
    private static Intent share(Intent intent) {
        // Fails if the manifest would not route this intent to PrintActivity from another app, so
        // each share also checks the intent filters.
        assertTrue(TestPrinter.takes(intent, PrintActivity.class));
        // The activity must finish during create without showing a screen of its own.
        assertTrue(Robolectric.buildActivity(PrintActivity.class, intent).create().get().isFinishing());
        // Peeking leaves the intent queued, so runPrintService can still take it afterwards with
        // getNextStartedService.
        return shadowOf(app()).peekNextStartedService();
    }

    private static File cacheCopy(Uri uri) {
        // Checks that the URI names an existing file with the rawbt_temp_ prefix in the cache
        // directory, and returns it so the test can check later that it was deleted.
        File copy = new File(uri.getPath());
        assertEquals(app().getCacheDir(), copy.getParentFile());
        assertTrue(copy.getName().startsWith("rawbt_temp_") && copy.exists());
        return copy;
    }

    private static String errorScreen() {
        // Takes the next started activity; the component check fails if anything other than
        // ErrorActivity was launched, and the subject extra holds the reported message.
        Intent error = shadowOf(app()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        return error.getStringExtra(Intent.EXTRA_SUBJECT);
    }

    @Test
    public void sharedTextFilesAndImagesArePrintedFromCacheCopies() throws Exception {
        TestPrinter.choose();
        Uri text = file("note.txt", "SHARED");
        // With a stream extra on ACTION_SEND, the handed intent carries the cache copy under the
        // same extra.
        Intent handed = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, text));
        File copy = cacheCopy(handed.getParcelableExtra(Intent.EXTRA_STREAM));
        TestPrinter.runPrintService();
        assertTrue(darkDots(TestPrinter.read()) > 100);
        // After printing, the copy is deleted, while the sender's own file in filesDir is left in
        // place.
        assertFalse(copy.exists());
        assertTrue(new File(text.getPath()).exists());

        Bitmap image = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        File png = new File(app().getFilesDir(), "black.png");
        image.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        // For ACTION_VIEW the image arrives as the intent data, and the copy is handed on the same
        // way, in getData.
        handed = share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(png), "image/png"));
        copy = cacheCopy(handed.getData());
        TestPrinter.runPrintService();
        // An all-black 80 by 40 image must give exactly 80 * 40 = 3200 dots, so each pixel becomes
        // exactly one dot.
        assertEquals(80 * 40, darkDots(TestPrinter.read()));
        assertFalse(copy.exists());
    }

    @Test
    public void plainTextAndMultipleStreams() throws Exception {
        TestPrinter.choose();
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "ABC"));
        TestPrinter.runPrintService();
        // Each raster row is 56 bytes: an 8-byte prefix plus 48 bytes of dots, as darkDots reads
        // it. The bytes outside the rows (9 for typed text, per TextPrintTest) are fewer than 56,
        // so integer division leaves the row count.
        int textRows = TestPrinter.read().length / 56;
        assertTrue(textRows > 10);

        Intent handed = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(file("a.txt", "ABC"), file("b.txt", "ABC")))));
        ArrayList<Uri> copies = handed.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File first = cacheCopy(copies.get(0));
        File second = cacheCopy(copies.get(1));
        TestPrinter.runPrintService();
        // The two files, each holding "ABC", go out over one connection and one read, with twice
        // the rows of a single "ABC".
        assertEquals(2 * textRows, TestPrinter.read().length / 56);
        assertFalse(first.exists() || second.exists());
    }

    @Test
    public void unknownUnreadableAndEmptyShares() throws Exception {
        TestPrinter.choose();
        // With neither EXTRA_TEXT nor EXTRA_STREAM, the service has nothing to print and logs that
        // it returns.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        TestPrinter.runPrintService();
        assertTrue(TextPrintTest.logged("Printing data is empty. Return..."));

        Uri missing = Uri.fromFile(new File(app().getFilesDir(), "missing.txt"));
        Intent handed = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, missing));
        // A file that cannot be read is not copied; the original URI is handed on unchanged.
        assertEquals(missing, handed.getParcelableExtra(Intent.EXTRA_STREAM));
        TestPrinter.runPrintService();
        // The service then reports the failure on ErrorActivity, with a subject that names the
        // file.
        assertTrue(errorScreen().contains("missing.txt"));

        Intent pdf = new Intent(Intent.ACTION_VIEW).setDataAndType(file("doc.pdf", "%PDF"), "application/pdf");
        // This is built directly rather than through share(), so neither the manifest route nor
        // finishing is checked for this intent.
        Robolectric.buildActivity(PrintActivity.class, pdf).create();
        TestPrinter.runPrintService();
        assertEquals("Unknown file format", errorScreen());
        // A connection is still opened and gets the header, which darkDots asserts, but no raster
        // rows with dots follow.
        assertEquals(0, darkDots(TestPrinter.read()));
    }
}
