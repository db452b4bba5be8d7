/*
 * Handles each incoming intent on the service's worker thread: it builds a receipt buffer from a
 * wake-up header, the intent's content and two trailing line feeds, then starts a background
 * PrintTask with the joined bytes.
 */
package com.mirizo.activity.printerperipage.peripage;

import android.app.IntentService;
import android.content.Intent;

import app.image.IntentHandler;

public class PrintService extends IntentService {
  /**
   * Only the most recently started task is kept here; each print overwrites it.
   */
  static PrintTask currentTask;

  public PrintService() {
    super("PrinterPeriPageService");
  }

  @Override
  public void onHandleIntent(Intent intent) {
    if (intent!=null) startPrinting(intent);
  }

  private void startPrinting(Intent intent) {
    if (intent != null) {
      App.Companion.info("Creating driver...");
      ReceiptBuilder driver = new ReceiptBuilder();
      driver.addHeader();
      App.Companion.info("Driver initialize completed");
      // When printIntent returns false, nothing is sent and only a log line is written.
      if (IntentHandler.printIntent(driver, intent)) {
        driver.feedLines();
        App.Companion.info("Starting print task...");
        currentTask = new PrintTask(driver.toByteArray());
        currentTask.execute();
        return;
      }
      App.Companion.info("Printing data is empty. Return...");
    } else {
      App.Companion.info("Intent was empty...");
    }
  }
}
