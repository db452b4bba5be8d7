/*
 * A system print service that serialises work onto the main looper. onPrintJobQueued and
 * postProgress post messages 31 and 33 to a Handler, so handler must be set in onConnected before
 * they run. processJob reads each job's attributes, saves its color mode and media id to settings,
 * copies the document into a per-job spool file in the cache directory, and starts a PdfPrintTask
 * on the serial executor, which keeps tasks from running in parallel. On connect, leftover active
 * jobs are cancelled. A cancel request stops the current task and deletes its spool file when the
 * request targets that task's job.
 */
package com.mirizo.activity.printerperipage.printservice;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.peripage.PrinterSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Objects;

public class PrnService extends PrintService {
    /**
     * The lock guards only the creation of discovery sessions.
     */
    private static final Object lock = new Object();
    /**
     * Holds only the latest task; onRequestCancelPrintJob compares its job with the one being
     * cancelled.
     */
    private PdfPrintTask currentTask;
    private Handler handler;

    public void setJobProgress(float progress, PrintJob job) {
        // PrintJob.setProgress exists from API 24, so on older versions progress is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            job.setProgress(progress);
        }
    }

    public void processJob(PrintJob job) {
        // A job cancelled while its message waited is dropped here.
        if (job.isCancelled()) {
            return;
        }
        // Only a queued job is started; a job already started keeps its state.
        if (job.isQueued()) {
            job.start();
        }

        int copies;
        int color;
        String pageSize;

        try {
            PrinterSettings settings = new PrinterSettings(App.Companion.getInstance());
            copies = job.getInfo().getCopies();
            color = job.getInfo().getAttributes().getColorMode();
            // Color is stored as graphics mode 1 and every other mode as 0.
            settings.setGraphicsModePrn(color == PrintAttributes.COLOR_MODE_COLOR ? 1 : 0);
            File cacheDir = App.Companion.getInstance().getCacheDir();
            File spoolFile = new File(cacheDir, "spool_" + job.getId() + ".pdf");
            // This fallback is used only when the job has no media size, and it is not written to
            // settings.
            pageSize = "Paper Roll";
            try {
                Objects.requireNonNull(job.getInfo().getAttributes().getMediaSize());
                pageSize = job.getInfo().getAttributes().getMediaSize().getId();
                settings.setPageSize(pageSize);
            } catch (NullPointerException unused) {
            }
            // The 72 dpi fallback matches the only resolution PrinterDiscovery offers.
            int hDPI = 72;
            try {
                // This call's value is discarded; a missing resolution throws from requireNonNull
                // on the next line and leaves 72.
                job.getInfo().getAttributes().getResolution();
                hDPI = Objects.requireNonNull(job.getInfo().getAttributes().getResolution()).getHorizontalDpi();
            } catch (NullPointerException unused2) {

            }
            int vDPI =  72;
            try {
                Objects.requireNonNull(job.getInfo().getAttributes().getResolution());
                vDPI = job.getInfo().getAttributes().getResolution().getVerticalDpi();
            } catch (NullPointerException unused3) {

            }
            int lMargin;
            int rMargin;
            try {
                Objects.requireNonNull(job.getInfo().getAttributes().getMinMargins());
                lMargin = job.getInfo().getAttributes().getMinMargins().getLeftMils();
            } catch (NullPointerException unused4) {
                // Without margins from the job, not_cut sizes use 0 and all others 500 mils.
                lMargin = (pageSize.endsWith("not_cut") ? 0 : 500);
            }
            try {
                Objects.requireNonNull(job.getInfo().getAttributes().getMinMargins());
                rMargin = job.getInfo().getAttributes().getMinMargins().getRightMils();
            } catch (NullPointerException unused5) {
                rMargin = (pageSize.endsWith("not_cut") ? 0 : 500);
            }
            int tMargin;
            // An existing spool file for this job id is reused without copying again.
            if (spoolFile.exists()) {
                tMargin = lMargin;
            } else {
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(Objects.requireNonNull(job.getDocument().getData()).getFileDescriptor()));
                     BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(spoolFile))) {
                    byte[] buf = new byte[8192];
                    while (true) {
                        // The read count borrows lMargin, and tMargin restores it each pass. After
                        // the loop, tMargin holds the left margin, and lMargin ends as the -1 end
                        // marker.
                        tMargin = lMargin;
                        lMargin = bis.read(buf);
                        if (lMargin < 0) {
                            break;
                        }
                        bos.write(buf, 0, lMargin);
                        lMargin = tMargin;
                    }
                }
            }
            // tMargin is passed where the left margin value is needed.
            this.currentTask = new PdfPrintTask(spoolFile, job, copies, this, hDPI, vDPI, tMargin, rMargin, color, pageSize);
            this.currentTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (Exception e) {
            // Any failure, including an I/O error while spooling, fails the job with the
            // exception's message.
            job.fail(e.getMessage());
        }
    }

    public void postProgress(float progress, PrintJob job) {
        // A zero delay still routes the update through the main-looper handler, so setJobProgress
        // runs on the main thread.
        this.handler.sendMessageDelayed(this.handler.obtainMessage(33, new ProgressUpdate(job, progress)), 0);
    }


    @Override
    public void onConnected() {
        super.onConnected();
        // The handler is bound to the main looper, so processJob and progress updates all run on
        // one thread, in posting order.
        this.handler = new MessageHandler(getMainLooper());

        List<PrintJob> activeJobs = getActivePrintJobs();
        // Every job still reported as active when the service connects is cancelled rather than
        // resumed.
        for (int i = 0; i < activeJobs.size(); i++) {
            activeJobs.get(i).cancel();
        }
    }

    @Override
    public PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        PrinterDiscovery printerDiscovery;
        synchronized (lock) {
            printerDiscovery = new PrinterDiscovery(this);
        }
        return printerDiscovery;
    }

    @Override
    public void onPrintJobQueued(PrintJob job) {
        // The job is handled later by the handler instead of inside this callback.
        this.handler.sendMessageDelayed(this.handler.obtainMessage(31, job), 0);
    }

    @Override
    public void onRequestCancelPrintJob(PrintJob job) {
        job.cancel();
        // Only this job's task is cancelled; its pending message, if any, is dropped in
        // processJob, and the messages of other jobs stay.
        if (this.currentTask != null && this.currentTask.printJob.equals(job)) {
            this.currentTask.cancel(true);
            // The spool file is deleted only when this job's task exists; the name must match the
            // one built in processJob.
            File spoolFile = new File(App.Companion.getInstance().getCacheDir(), "spool_" + job.getId() + ".pdf");
            if (spoolFile.exists()) {
                spoolFile.delete();
            }
        }
    }

    private final class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // What 33 carries a ProgressUpdate and what 31 carries a PrintJob; any other code is
            // ignored.
            if (message.what == 33) {
                ProgressUpdate update = (ProgressUpdate) message.obj;

                PrnService.this.setJobProgress(update.progress, update.job);
                return;
            }
            if (message.what == 31) {
                PrnService.this.processJob((PrintJob) message.obj);
            }
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private final class ProgressUpdate {
        final PrintJob job;
        final float progress;

        ProgressUpdate(PrintJob job, float progress) {
            this.job = job;
            this.progress = progress;
        }
    }
}
