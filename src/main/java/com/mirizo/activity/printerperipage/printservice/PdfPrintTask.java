/*
 * Prints a PDF on a receipt printer as a background task. Each page is rendered to a bitmap,
 * rotated for landscape media, trimmed of blank side margins (and, on roll paper, blank top and
 * bottom rows), then wrapped in ReceiptBuilder commands and sent through a Transport, one send per
 * page plus a paper feed after each copy. A single status string is shared by the loops: it starts
 * as "ok", any other value stops the loops, and onPostExecute later completes or fails the print
 * job from it. Progress is posted to the service as a fraction of copies times pages.
 */
package com.mirizo.activity.printerperipage.printservice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.printservice.PrintJob;

import app.transport.Transport;
import app.transport.TransportFactory;

import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.peripage.ReceiptBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * The String result is the final status: "ok" on success, otherwise the text passed to
 * PrintJob.fail.
 */
class PdfPrintTask extends AsyncTask<Void, Void, String>
{
    private final File pdfFile;
    final PrintJob printJob;
    private final int copyCount;
    private final int printMode;
    private final int horizontalDpi;
    private final int verticalDpi;
    private final boolean portrait;
    private final Transport sender;
    private final String paperType;
    /**
     * Held weakly so a running task does not keep the print service alive.
     */
    private final WeakReference<PrnService> serviceRef;
    /**
     * Any value other than "ok" ends both print loops and makes onPostExecute fail the job.
     */
    private String status = "ok";


    PdfPrintTask(File pdfFile, PrintJob printJob, int copyCount, PrnService service, int horizontalDpi, int verticalDpi, int leftMargin, int rightMargin, int printMode, String paperType)
    {
        this.printMode = printMode;
        this.serviceRef = new WeakReference<>(service);
        this.pdfFile = pdfFile;
        this.printJob = printJob;
        this.copyCount = copyCount;
        this.horizontalDpi = horizontalDpi;
        this.verticalDpi = verticalDpi;
        // One transport per task, reused for every page send and every feed send.
        this.sender = TransportFactory.createTransport();

        PrintAttributes.MediaSize mediaSize = printJob.getInfo().getAttributes().getMediaSize();
        // A job without a media size is treated as portrait.
        this.portrait = mediaSize == null || mediaSize.isPortrait();

        this.paperType = paperType;
    }


    @Override
    public String doInBackground(Void... params)
    {
        PdfRenderer renderer = null;
        try {
            PrnService service = this.serviceRef.get();

            renderer = new PdfRenderer(ParcelFileDescriptor.open(this.pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));

            int pagesCount = renderer.getPageCount();
            // Denominator for progress. Example: 2 copies of a 3-page PDF give 6, so the fourth
            // page after rendering reports (3 + 0.3) / 6 = 0.55.
            int totalPagesCount = this.copyCount * pagesCount;
            int copyIteration;
            int printedPagesCount = 0;
            int pageIteration;
            // Scale factor is 3 only at 72 dpi, else 1; it multiplies both page size
            // and the trim step.
            int mult = this.horizontalDpi != 72 ? 1 : 3;
            // Width of the left margin scanned for content; zero for paper types ending in
            // "not_cut", so no side trim happens there. Example: 72 dpi gives 36 * 3 = 108
            // pixels.
            int x = this.paperType.endsWith("not_cut") ? 0 : (36 * mult);

            ReceiptBuilder builder = new ReceiptBuilder();

            // Loops run only while status is "ok" and the task is not cancelled, so a failed send
            // stops every later page and copy.
            for (copyIteration = 0; (copyIteration < this.copyCount) && this.status.equals("ok") && !isCancelled(); copyIteration++) {
                for (pageIteration = 0; (pageIteration < pagesCount) && this.status.equals("ok") && !isCancelled(); pageIteration++) {
                    if (isCancelled() || !this.status.equals("ok")) {
                        break;
                    }

                    // The builder is reused for each page, so it is cleared and given a fresh
                    // header before each send.
                    builder.clear();
                    builder.addHeader();

                    if (isCancelled()) {
                        break;
                    }

                    service.postProgress((float) ((printedPagesCount + 0.0) / totalPagesCount), this.printJob);

                    PdfRenderer.Page page = null;
                    try {
                        int width;
                        int height;

                        try {
                            page = renderer.openPage(pageIteration);
                            // Page width is in points (1/72 inch); 72 dpi with mult 3 and a
                            // 200-point page gives 72 * 200 * 3 / 72 = 600 pixels.
                            width = (this.horizontalDpi * page.getWidth() * mult / 72);
                            // Height stays multiplied by 72 here and is divided once when the
                            // bitmap is made. Example: 72 dpi, mult 3, 300-point page gives 64800,
                            // then 900 rows.
                            height = (this.verticalDpi * page.getHeight() * mult);
                        }
                        catch (Exception error) {
                            // a page that cannot be opened restarts the progress count
                            printedPagesCount = 0;
                            throw error;
                        }

                        Bitmap bitmap = Bitmap.createBitmap(width, height / 72, Bitmap.Config.ARGB_8888);

                        if (isCancelled()) {
                            // A break inside this try still runs the finally that closes the page,
                            // then leaves the page loop without sending this page.
                            break;
                        }

                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint();

                        paint.setColor(Color.WHITE);
                        // Fills white first because the PDF render leaves unpainted areas
                        // transparent, which the opaque white checks below would treat as
                        // content.
                        canvas.drawRect(0.0f, 0.0f, width, ((float) page.getHeight() * this.verticalDpi * mult / 72.0f), paint);

                        if (isCancelled()) {
                            break;
                        }

                        service.postProgress((float) ((printedPagesCount + 0.05) / totalPagesCount), this.printJob);

                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

                        if (isCancelled()) {
                            break;
                        }

                        service.postProgress((float) ((printedPagesCount + 0.3) / totalPagesCount), this.printJob);

                        if (!this.portrait) {
                            Matrix matrix = new Matrix();

                            if (this.paperType.contains("square") || this.paperType.contains("photo")) {
                                matrix.postRotate(270);
                            }
                            else {
                                matrix.postRotate(90);
                            }

                            // The rotated copy swaps width and height, so all trimming below works
                            // on the rotated image.
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }

                        if (isCancelled()) {
                            break;
                        }

                        service.postProgress((float) ((printedPagesCount + 0.35) / totalPagesCount), this.printJob);

                        // -2 marks that no ink was found in the scanned left margin.
                        int startTrimX = -2;

                        for (int iterateHeight = 0; iterateHeight <= bitmap.getHeight() - 1; iterateHeight++) {
                            // Steps by mult, so the found column is a multiple of the scale
                            // factor; the leftmost inked column over all rows is kept.
                            for (int iterateWidth = 0; iterateWidth < x; iterateWidth += mult) {
                                if ((startTrimX == -2 || iterateWidth < startTrimX) && bitmap.getPixel(iterateWidth, iterateHeight) != Color.WHITE) {
                                    startTrimX = iterateWidth;
                                    break;
                                }
                            }
                        }

                        service.postProgress((float) ((printedPagesCount + 0.4) / totalPagesCount), this.printJob);

                        // Backs off one step so a column of white is kept left of the content.
                        if (startTrimX > mult) {
                            startTrimX -= mult;
                        }

                        // No ink in the margin means the whole margin width is trimmed; with x of
                        // 0 this stays 0 and nothing is cut.
                        if (startTrimX == -2) {
                            startTrimX = x;
                        }

                        // The same width is removed from both sides. Example: mult 3, x 108, first
                        // ink at column 30 gives startTrimX 27, so 54 columns go and columns 27 to
                        // width minus 28 remain.
                        int removeWidth = startTrimX + startTrimX;

                        service.postProgress((float) ((printedPagesCount + 0.5) / totalPagesCount), this.printJob);

                        Bitmap trimmedBitmap = Bitmap.createBitmap(bitmap, startTrimX, 0, (bitmap.getWidth() - removeWidth), bitmap.getHeight());

                        bitmap.recycle();
                        bitmap = trimmedBitmap;

                        if (isCancelled()) {
                            break;
                        }

                        service.postProgress((float) ((printedPagesCount + 0.6) / totalPagesCount), this.printJob);

                        // First row kept; stays 0 on non-roll paper, where the full height is
                        // sent.
                        int pixelOffset = 0;

                        int iterateMax = bitmap.getHeight();
                        int iterateHeight = 0;
                        int iterateWidth;

                        // Find start and end rows of the content
                        if (this.paperType.contains("Roll")) {
                            int endOffset = 0;

                            // Checks every 8th row, from the top and mirrored from the bottom at
                            // once, and stops when both edges are found.
                            for (; iterateHeight <= iterateMax - 1; iterateHeight += 8) {
                                for (iterateWidth = 0; iterateWidth < bitmap.getWidth(); iterateWidth++) {
                                    if (pixelOffset == 0 && bitmap.getPixel(iterateWidth, iterateHeight) != Color.WHITE) {
                                        pixelOffset = iterateHeight;
                                        break;
                                    }
                                    if (endOffset == 0 && bitmap.getPixel(iterateWidth, iterateMax - iterateHeight - 1) != Color.WHITE) {
                                        endOffset = iterateMax - iterateHeight - 1;
                                        break;
                                    }
                                    else if (pixelOffset > 0 && endOffset > 0) {
                                        break;
                                    }
                                }

                                if (pixelOffset > 0 && endOffset > 0) {
                                    break;
                                }
                            }

                            // Backs off one step of 8 rows so blank space stays above the content.
                            if (pixelOffset > 8) {
                                pixelOffset -= 8;
                            }

                            // Adds 8 rows below the last inked row, kept only if it still fits in
                            // the bitmap.
                            if (endOffset > 0) {
                                endOffset += 8;
                            }

                            // If no bottom ink was found, endOffset is 0, so iterateMax becomes 0
                            // and imageH is not positive: a blank roll page adds no image.
                            if (endOffset <= iterateMax) {
                                iterateMax = endOffset;
                            }
                        }

                        service.postProgress((float) ((printedPagesCount + 0.7) / totalPagesCount), this.printJob);

                        // Example: 1000-row bitmap, top ink at row 96 and bottom ink at row 903
                        // give pixelOffset 88, iterateMax 911 and imageH 823.
                        int imageH = (iterateMax - pixelOffset);

                        // Strips of 4 rows or fewer are skipped, so only the header is sent for
                        // that page.
                        if (imageH > 4) {
                            // mode 2 sends the image as raster
                            if (this.printMode == 2) {
                                builder.addBitmapRaster(Bitmap.createBitmap(bitmap, 0, pixelOffset, bitmap.getWidth(), imageH));
                            }
                            else {
                                builder.addBitmap(Bitmap.createBitmap(bitmap, 0, pixelOffset, bitmap.getWidth(), imageH));
                            }

                            bitmap.recycle();

                            if (!this.portrait) {
                                builder.addText("\n");
                            }

                            // The last page always ends with two newlines: landscape already added
                            // one above.
                            if (pageIteration == pagesCount - 1) {
                                if (this.portrait) {
                                    builder.addText("\n\n");
                                }
                                else {
                                    builder.addText("\n");
                                }
                            }
                        }
                    }
                    catch (Exception error) {
                        // The printout gets the error text in place of the page; status stays
                        // "ok", so the next page still prints.
                        builder.clear();
                        builder.addText("ERROR\n\n" + error.getMessage() + "\n\n");
                    }
                    finally {
                        // Closed on every path, as the renderer opens only one page at a time.
                        if (page != null) {
                            page.close();
                        }
                    }

                    if (isCancelled()) {
                        break;
                    }

                    service.postProgress((float) ((printedPagesCount + 0.75) / totalPagesCount), this.printJob);

                    try {
                        this.sender.setData(builder.toByteArray());
                        // The transport's reply becomes the status, so any reply other than "ok"
                        // stops the loops.
                        this.status = this.sender.send();
                    }
                    catch (Exception error) {
                        this.status = error.getMessage();
                    }

                    // Incremented even for skipped or error pages, keeping progress moving.
                    printedPagesCount++;
                }

                // Feeds paper after each copy; this send runs even if the copy stopped early and
                // is outside the page catch, so its failure is caught by the outer handler. An
                // earlier error status is kept.
                builder.clear();
                builder.feedLines();

                this.sender.setData(builder.toByteArray());
                String feedStatus = this.sender.send();
                if (this.status.equals("ok")) {
                    this.status = feedStatus;
                }
            }
        }
        catch (Exception error) {
            // Any exception escaping the loops, including a failed feed send, ends the job with
            // its message as status.
            this.status = error.getMessage();
        }
        catch (OutOfMemoryError error) {
            // Large rendered bitmaps can exhaust memory; this is reported as a failure rather than
            // crashing the task.
            this.status = error.getMessage();
        }
        finally {
            // Closed on every path, also when a send or a page throws out of the loops.
            if (renderer != null) {
                renderer.close();
            }
        }

        return this.status;
    }


    /**
     * Runs on the main thread after doInBackground; AsyncTask calls onCancelled instead when the
     * task was cancelled.
     */
    @Override
    public void onPostExecute(String result)
    {
        super.onPostExecute(result);

        try {
            // A job that is not started is left untouched.
            if (this.printJob.isStarted()) {
                if (this.status.equals("ok")) {
                    this.printJob.complete();

                    // The spooled copy of the PDF in the app cache is deleted only after a
                    // successful print.
                    File tempFile = new File(Objects.requireNonNull(App.Companion.getInstance()).getCacheDir(), "spool_" + this.printJob.getId() + ".pdf");

                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    // On this path the shown message is always "ok".
                    App.Companion.showMessage(this.status);
                }
                else {
                    this.printJob.fail(this.status);
                }
            }
        }
        catch (Exception error) {
            // Errors from completing, failing or deleting are shown to the user only when they
            // carry a message.
            String errorMessage = error.getMessage();

            if (errorMessage != null) {
                App.Companion.showMessage(errorMessage);
            }
        }
    }
}
