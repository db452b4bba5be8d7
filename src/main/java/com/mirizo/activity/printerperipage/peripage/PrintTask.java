/*
 * Sends one prebuilt byte buffer through the transport from TransportFactory and logs the outcome.
 * The calls run in AsyncTask order. onPreExecute registers the task as the transport's listener.
 * doInBackground sets the data, calls send and stores the returned text in result. onPostExecute
 * then logs that text as info or as an error.
 */
package com.mirizo.activity.printerperipage.peripage;

import android.content.Intent;
import android.os.AsyncTask;

import app.transport.Transport;
import app.transport.TransportFactory;

public class PrintTask extends AsyncTask<Void, Void, Void> {
    private String result = "unknown error";
    private byte[] data;
    private Intent intent = null;

    private Transport printer;

    PrintTask(byte[] data) {
        this.data = data;
        // A null transport is not an error here; doInBackground reports it as "Printer not
        // configured".
        printer = TransportFactory.createTransport();
    }

    @Override
    public synchronized Void doInBackground(Void... unused) {
        String res = "unknown error";

        if (printer == null) {
            res = "Printer not configured";
        } else if (data != null) {
            try {
                // Cancellation is checked once, before setData, so a cancel that arrives after
                // this check does not change the result text.
                if (!isCancelled()) {
                    printer.setData(data);
                    res = printer.send();
                } else {
                    res = "Task was cancelled";
                }
            } catch (Exception ex) {
                // Any failure becomes the result text; a message-less exception gives its class
                // name.
                res = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
        } else {
            res = "Nothing to print";
            if (intent != null) {
                res = intent.getAction() + " nothing print";
            }
        }
        // The field hands the text to onPostExecute, which runs on the main thread after this
        // method returns.
        result = res;
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        // Only these result strings are logged as info; any other goes to the error log.
        switch (result) {
            case "cancelled":
            case "perm":
            case "ok":
                App.Companion.info(result);
                break;
            default:
                App.Companion.error(result);
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        intent = null;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        if (printer != null) {
            printer.setListener(this);
            App.Companion.info(printer.getName() + " Printing ...");
        }
    }
}
