/*
 * Drives the editor screens: text typed into EditActivity and printed, dictation inserted at the
 * cursor, and text loaded from a picked file or a share. Printing goes through TestPrinter's fake
 * printer. Where nothing reaches the printer, log lines captured by Robolectric are the check.
 */
package com.mirizo.activity.printerperipage;

import static com.mirizo.activity.printerperipage.TestPrinter.app;
import static com.mirizo.activity.printerperipage.TestPrinter.darkDots;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.mirizo.activity.printerperipage.ui.EditActivity;
import com.mirizo.activity.printerperipage.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TextPrintTest {

    private static EditActivity edit(Intent intent) {
        // setup runs create, start and resume and makes the window visible, so views can be found
        // and clicked.
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    private static String text(EditActivity activity) {
        return ((EditText) activity.findViewById(R.id.inputarea)).getText().toString();
    }

    static boolean logged(String message) {
        // Exact match on messages logged under the tag App; SharePrintTest uses it too.
        return ShadowLog.getLogsForTag("App").stream().anyMatch(item -> message.equals(item.msg));
    }

    private static void print(String text) {
        // A null intent opens an empty editor.
        EditActivity activity = edit(null);
        ((EditText) activity.findViewById(R.id.inputarea)).setText(text);
        activity.findViewById(R.id.ib_print).performClick();
        // The click only queues a PrintService intent, which runPrintService then runs; the socket
        // send itself runs on another thread, as TestPrinter.read expects.
        TestPrinter.runPrintService();
    }

    @Test
    public void typedTextIsPrinted() throws Exception {
        TestPrinter.choose();
        print("HELLO");
        byte[] bytes = TestPrinter.read();
        assertTrue(darkDots(bytes) > 100);
        // The bytes are a 7-byte header, then rows of 56 (an 8-byte prefix whose bytes 4 and 5
        // give a width of 0x30 = 48, plus 48 bytes of dots), then two line feeds. So the length is
        // 9 + rows * 56, and the next assert holds only if nothing else is sent.
        int rows = (bytes.length - 9) / 56;
        assertTrue(rows > 20);
        assertEquals(9 + rows * 56, bytes.length);
        byte[] row = {0x1D, 0x76, 0x30, 0x00, 0x30, 0x00, 0x01, 0x00};
        // Arrays.toString makes a mismatch print both rows readably.
        assertEquals(Arrays.toString(row), Arrays.toString(Arrays.copyOfRange(bytes, 7, 15)));
        assertEquals(Arrays.toString(new byte[]{10, 10}), Arrays.toString(Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length)));
        // The ok log comes from the sending thread, so the main looper is run until it appears.
        TestPrinter.waitFor(() -> logged("ok"));
    }

    @Test
    public void nothingIsSentForAnEmptyEditorOrWithoutAPrinter() throws Exception {
        TestPrinter.choose();
        // Text of only spaces and a newline counts as empty.
        print(" \n ");
        assertTrue(logged("Printing data is empty. Return..."));

        // The saved MAC no longer matches the paired printer, so the service logs Printer not
        // configured and no socket is ever created.
        new com.mirizo.activity.printerperipage.peripage.PrinterSettings(app()).setConnectingMac("00:00:00:00:00:00");
        print("HELLO");
        TestPrinter.waitFor(() -> logged("Printer not configured"));
        assertTrue(SocketPerConnect.sockets.isEmpty());
    }

    @Test
    public void dictationIsInsertedAtTheCursor() {
        EditActivity activity = edit(null);
        EditText input = activity.findViewById(R.id.inputarea);
        input.setText("ab");
        input.setSelection(1);
        // The mic button asks for speech recognition with request code 101.
        activity.findViewById(R.id.ib_mic).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.speech.action.RECOGNIZE_SPEECH", started.intent.getAction());
        assertEquals(101, started.requestCode);
        Intent result = new Intent().putStringArrayListExtra("android.speech.extra.RESULTS",
                new ArrayList<>(Arrays.asList("hello", "yellow")));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        // Only the first result is used, inserted at cursor 1 with a space after it: "a" + "hello
        // " + "b" gives "ahello b", and "yellow" is dropped.
        assertEquals("ahello b", input.getText().toString());

        // With checkActivities on, Robolectric throws when no activity resolves the intent, as on
        // a device without a speech engine, and the editor shows need_speach_engine instead.
        shadowOf(app()).checkActivities(true);
        activity.findViewById(R.id.ib_mic).performClick();
        assertEquals(activity.getString(R.string.need_speach_engine), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textFromAFileOrAShareFillsTheEditor() throws Exception {
        File file = new File(app().getFilesDir(), "note.txt");
        Files.write(file.toPath(), "first\r\nsecond".getBytes());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onClickTxt(null);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The file is read line by line with each line ending in \n, the last one too, so
        // "first\r\nsecond" becomes "first\nsecond\n".
        assertEquals("first\nsecond\n", text(edit(shadowOf(main).getNextStartedActivity())));

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        assertTrue(TestPrinter.takes(share, EditActivity.class));
        assertEquals("shared", text(edit(new Intent(share).putExtra(Intent.EXTRA_TEXT, "shared"))));
        // A shared stream is read the same way as a picked file.
        assertEquals("first\nsecond\n", text(edit(new Intent(share).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))));
    }
}
