/*
 * Forwards its launching intent to PrintService and shows no UI. It retargets the intent to the
 * service, passes it through IntentHandler.resolveIntent, starts the service, shows the printer
 * error on any exception and finishes in every case.
 */
package com.mirizo.activity.printerperipage.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.image.IntentHandler;
import com.mirizo.activity.printerperipage.R;
import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.peripage.PrintService;

public class PrintActivity extends Activity {

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        App.Companion.logMessage("PrintActivity called");
        try {
            final Intent intent = this.getIntent();
            // Only the target component changes. The action, type, data and extras of the incoming
            // intent are kept.
            intent.setClass(this, PrintService.class);
            this.startService(IntentHandler.resolveIntent(intent));
        }
        catch (Exception ex) {
            App.Companion.showMessage(this.getString(R.string.printer_error));
        }
        this.finish();
    }
}
