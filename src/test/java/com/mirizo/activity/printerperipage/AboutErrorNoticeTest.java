/*
 * Robolectric tests of three app-wide screens and signals: the about screen reached from the main
 * screen, the error screen that App.Companion.startErrorActivity launches, and the status
 * notification that App.Companion.showNotification posts and removes. Each test builds real
 * activities with Robolectric.buildActivity from the intent the previous step recorded on its
 * shadow, so a wrong target or a missing extra fails the next step.
 */
package com.mirizo.activity.printerperipage;

import static com.mirizo.activity.printerperipage.TestPrinter.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.ui.AboutActivity;
import com.mirizo.activity.printerperipage.ui.ErrorActivity;
import com.mirizo.activity.printerperipage.ui.MainActivity;
import com.vansuita.materialabout.views.AboutView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutErrorNoticeTest {

    @Test
    public void theAboutScreenShowsTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ib_about).performClick();
        // The intent that main recorded for the about click is replayed, so the test fails if the
        // button targets another screen.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // AboutView is expected as the first child of the about container; its direct TextView
        // children are scanned for the app name, and |= keeps a match once found.
        ViewGroup view = (AboutView) ((FrameLayout) about.findViewById(R.id.about)).getChildAt(0);
        boolean named = false;
        for (int i = 0; i < view.getChildCount(); i++) {
            named |= view.getChildAt(i) instanceof TextView
                    && ((TextView) view.getChildAt(i)).getText().toString().equals(about.getString(R.string.app_name));
        }
        assertTrue(named);
        // clickMenuItem returns true only if the activity handled the home item, and the parent
        // intent must lead back to MainActivity.
        assertTrue(shadowOf(about).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), about.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void anErrorOpensTheErrorScreen() {
        App.Companion.startErrorActivity("Paper jam");
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // The flag is needed because the error screen is started from the application context, not
        // from an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals("Paper jam", ((TextView) error.findViewById(R.id.tv_error)).getText().toString());
    }

    @Test
    public void aNoticeIsPostedAndOkClearsIt() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        String name = app().getString(R.string.app_name);
        // The channel, named after the app, already exists before any notice is posted.
        assertNotNull(manager.getNotificationChannel(name));
        App.Companion.showNotification("Printing");
        // The notice is posted under id 1, with the app name as title; the text "ok" cancels that
        // id instead of posting it.
        Notification notice = shadowOf(manager).getNotification(1);
        assertEquals(name, notice.getChannelId());
        assertEquals(name, shadowOf(notice).getContentTitle().toString());
        assertEquals("Printing", shadowOf(notice).getContentText().toString());
        App.Companion.showNotification("ok");
        assertNull(shadowOf(manager).getNotification(1));
    }
}
