/*
 * Text editing screen. onCreate fills the input area from the launching intent: shared text, a
 * shared stream, or the data URI of a view action. The mic button starts speech recognition with
 * request 101, and onActivityResult inserts the first result at the cursor. The print button sends
 * the whole text, with a newline added, to PrintService as a text/plain ACTION_SEND intent.
 */
package com.mirizo.activity.printerperipage.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.image.StreamUtils;
import com.mirizo.activity.printerperipage.R;
import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.peripage.PrintService;

public class EditActivity extends AppCompatActivity {
    private EditText inputArea;

    private void startVoiceRecognition() {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        try {
            // Without an app that handles speech recognition, a toast explains what is needed
            // instead of crashing.
            this.startActivityForResult(intent, 101);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, this.getString(R.string.need_speach_engine), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * For text types sent by SEND or SENDTO, a stream extra wins over text, and the text is used
     * only if it is not blank. Other action and type pairs fall through to the view-action check.
     * Any failure while reading shows the printer error message.
     */
    private void loadSharedText() {
        final Intent intent = this.getIntent();
        try {
            final String action = intent.getAction();
            final String type = intent.getType();
            if (action != null && type != null) {
                // Worked example: a view action with type text/plain passes this test but not the
                // action test, so it skips to the view-action branch below and loads from its data
                // URI.
                if (type.startsWith("text/")) {
                    if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO)) {
                        final Bundle extras = intent.getExtras();
                        if (extras != null) {
                            final Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                            String text = extras.getString(Intent.EXTRA_TEXT);
                            // getString gives null when the extra is held as a non-String
                            // CharSequence, so the CharSequence form is read as a fallback.
                            if (text == null) {
                                final CharSequence charSequenceExtra = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                                if (charSequenceExtra != null) {
                                    text = charSequenceExtra.toString();
                                }
                            }
                            if (uri != null) {
                                this.inputArea.setText(StreamUtils.readText(this.getContentResolver().openInputStream(uri)));
                                return;
                            }
                            if (text != null && text.trim().length() > 0) {
                                this.inputArea.setText(text);
                            }
                        }
                        // A send action returns here even with no extras, so it never reaches the
                        // view-action branch.
                        return;
                    }
                }
                if (action.equals(Intent.ACTION_VIEW)) {
                    final Uri data = intent.getData();
                    if (data != null) {
                        this.inputArea.setText(StreamUtils.readText(this.getContentResolver().openInputStream(data)));
                    }
                }
            }
        } catch (Exception ex) {
            App.Companion.showMessage(this.getString(R.string.printer_error));
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // The first entry of the recognition results is used, and a space is appended so that
            // the next dictation does not run into it.
            final String result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
            this.inputArea.getText().insert(this.inputArea.getSelectionStart(), result + " ");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_edit);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        this.findViewById(R.id.ib_mic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                EditActivity.this.startVoiceRecognition();
            }
        });
        this.findViewById(R.id.ib_print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A newline is added after the user's text before it is handed to the print
                // service.
                final String text = EditActivity.this.inputArea.getText().toString() + "\n";
                final Intent intent = new Intent(EditActivity.this, PrintService.class);
                intent.setType("text/plain");
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                EditActivity.this.startService(intent);
            }
        });
        // Must be set before loadSharedText, which writes into it.
        this.inputArea = this.findViewById(R.id.inputarea);
        try {
            this.loadSharedText();
        } catch (Throwable t) {}
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
        }
        // Returns true for every item, so all menu items are treated as handled here.
        return true;
    }
}
