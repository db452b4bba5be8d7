/*
 * Robolectric tests of the main screen: it must be the package's launcher activity, show the
 * stored printer name and MAC, ask to read storage at start, and send each mode button to its
 * screen or to a content picker wrapped in a chooser. start goes through the package manager's
 * launch intent, so the manifest entry is checked as well.
 */
package com.mirizo.activity.printerperipage;

import static com.mirizo.activity.printerperipage.TestPrinter.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.ui.AboutActivity;
import com.mirizo.activity.printerperipage.ui.DeviceListActivity;
import com.mirizo.activity.printerperipage.ui.EditActivity;
import com.mirizo.activity.printerperipage.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void startShowsTheSavedPrinterAndAsksForStorage() {
        MainActivity main = start();
        // The application object is the app's own App class.
        assertTrue(app() instanceof App);
        // With nothing saved, the default printer name and address are shown.
        assertEquals("Printer PeriPage", ((TextView) main.findViewById(R.id.tv_printer_name)).getText().toString());
        assertEquals("00:00:00:00:00:00", ((TextView) main.findViewById(R.id.tv_printer_mac)).getText().toString());
        // The latest permission request starts with READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void eachModeOpensItsScreen() {
        MainActivity main = start();
        ShadowActivity shadow = shadowOf(main);
        main.findViewById(R.id.cv_text_mode).performClick();
        assertEquals(EditActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.ib_settings).performClick();
        assertEquals(DeviceListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.ib_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.cv_picture_mode).performClick();
        assertPicker(shadow.getNextStartedActivityForResult(), "image/*", 556);
        ViewGroup modes = (ViewGroup) main.findViewById(R.id.ib_about).getParent();
        for (int i = 0; i < modes.getChildCount(); i++) {
            if (main.getString(R.string.mode_text_file).equals(((TextView) modes.getChildAt(i)).getText().toString())) {
                modes.getChildAt(i).performClick();
            }
        }
        assertPicker(shadow.getNextStartedActivityForResult(), "text/*", 555);
    }

    private static void assertPicker(ShadowActivity.IntentForResult started, String type, int requestCode) {
        // The chooser carries the actual GET_CONTENT request in EXTRA_INTENT, so the action and
        // type are checked on that inner intent and the request code on the started result.
        Intent picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(type, picker.getType());
        assertEquals(requestCode, started.requestCode);
    }
}
