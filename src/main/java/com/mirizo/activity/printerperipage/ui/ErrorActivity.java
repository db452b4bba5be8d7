/*
 * Inflates activity_error and shows the launching intent's EXTRA_SUBJECT string in tv_error;
 * setContentView has to come before findViewById, which searches the inflated layout, and a
 * missing extra leaves the text empty.
 */
package com.mirizo.activity.printerperipage.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mirizo.activity.printerperipage.R;

/**
 * Shows the message that App.startErrorActivity passes in EXTRA_SUBJECT.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_error);
        ((TextView) this.findViewById(R.id.tv_error)).setText(this.getIntent().getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
