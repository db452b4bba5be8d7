/*
 * Robolectric tests of PrnService, the Android print service: the service is created and
 * connected, a discovery session must offer exactly one printer, and jobs built from PDFs made
 * with PDFBox are queued through a dynamic proxy implementing IPrintServiceClient. The proxy
 * serves the document bytes and records the progress values and the last state message in fields,
 * while the tests read the printer output page by page from TestPrinter. The main looper is idled
 * after queuing so the service starts the job before the test waits on its bytes.
 */
package com.mirizo.activity.printerperipage;

import static com.mirizo.activity.printerperipage.TestPrinter.app;
import static com.mirizo.activity.printerperipage.TestPrinter.darkDots;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;

import com.mirizo.activity.printerperipage.peripage.PrinterSettings;
import com.mirizo.activity.printerperipage.printservice.PrnService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {
    /**
     * Every progress value the service reports, in order, across all jobs of a test.
     */
    private final List<Float> progress = new ArrayList<>();
    /**
     * The message passed with the latest state change; it is set on every state call, not only on
     * failures.
     */
    private String failure;

    private static PrnService connect() {
        PrnService service = Robolectric.buildService(PrnService.class).create().get();
        // onConnected is called by hand, as the system would call it after binding.
        service.onConnected();
        return service;
    }

    private static PrinterCapabilitiesInfo discover(PrnService service) {
        PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
        session.onStartPrinterDiscovery(new ArrayList<>());
        // Exactly one printer is discovered; its capabilities carry the media sizes, resolutions
        // and defaults.
        assertEquals(1, session.getPrinters().size());
        return session.getPrinters().get(0).getCapabilities();
    }

    /** A PDF of two pages, 457 x 300 points, each with a black square in the middle. */
    private static byte[] pdf() throws Exception {
        // The square spans 180 to 280 by 100 to 200 points, about the middle of the 457 x 300
        // page.
        return pdf(new int[]{457, 300, 180, 100, 100, 100}, new int[]{457, 300, 180, 100, 100, 100});
    }

    /** A PDF page per array: width and height in points, then x, y, width, height of black boxes. */
    private static byte[] pdf(int[]... pages) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int[] box : pages) {
                PDPage page = new PDPage(new PDRectangle(box[0], box[1]));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // Box values start at index 2 and take four each; fill paints every rectangle
                    // added before it.
                    for (int i = 2; i < box.length; i += 4) content.addRect(box[i], box[i + 1], box[i + 2], box[i + 3]);
                    content.fill();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** A queued job as the print spooler hands it to the service. */
    private PrintJob job(PrintAttributes attributes, byte[] document) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(1);
        // One copy, the queued state and the given attributes, as a freshly queued job has.
        info.setAttributes(attributes);
        IPrintServiceClient spooler = (IPrintServiceClient) Proxy.newProxyInstance(IPrintServiceClient.class.getClassLoader(),
                new Class<?>[]{IPrintServiceClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setPrintJobState":
                            // args[2] is the message of the state change; returning true reports
                            // the change as accepted, so the job's own state follows it.
                            failure = (String) args[2];
                            return true;
                        case "setProgress":
                            progress.add((Float) args[1]);
                            return null;
                        case "writePrintJobData":
                            // Streams the document into the descriptor the service passes and
                            // closes it, so the service's reading end sees the end of the data.
                            try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream((ParcelFileDescriptor) args[0])) {
                                out.write(document);
                            }
                            return null;
                        default:
                            // Other spooler calls do nothing; boolean ones answer false, because a
                            // null could not be unboxed to boolean.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(android.content.Context.class, app()),
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(IPrintServiceClient.class, spooler));
    }

    /** The job as the spooler hands it again with a request: a new PrintJob of the same id. */
    private static PrintJob again(PrintJob job) {
        // Sharing the info and the spooler client but not the object checks that the service
        // matches jobs by id.
        return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(android.content.Context.class, app()),
                ClassParameter.from(PrintJobInfo.class, job.getInfo()),
                ClassParameter.from(IPrintServiceClient.class, ReflectionHelpers.getField(job, "mPrintServiceClient")));
    }

    @Test
    public void aQueuedPdfIsPrintedPageByPage() throws Exception {
        TestPrinter.choose();
        PrnService service = connect();
        PrintAttributes attributes = discover(service).getDefaults();
        // The default media is the Paper_Roll size.
        assertEquals("Paper_Roll", attributes.getMediaSize().getId());
        PrintJob job = job(attributes, pdf());
        service.onPrintJobQueued(job);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(job.isStarted());
        // The PDF is spooled to the cache directory under the job id while the job prints.
        File spool = new File(app().getCacheDir(), "spool_" + job.getId() + ".pdf");
        assertTrue(spool.exists());

        // Each page arrives as its own read; both pages carry the same square, so their dot counts
        // match, and a closing {10, 10} read follows.
        byte[] first = TestPrinter.read();
        byte[] second = TestPrinter.read();
        assertTrue(darkDots(first) > 2000);
        assertEquals(darkDots(first), darkDots(second));
        assertArrayEquals(new byte[]{10, 10}, TestPrinter.read());
        TestPrinter.waitFor(job::isCompleted);
        // On completion the spool file is deleted and an ok toast is shown.
        assertFalse(spool.exists());
        assertEquals("ok", ShadowToast.getTextOfLatestToast());
        // Progress is reported many times, and the last value stays below 1.
        assertTrue(progress.size() > 10 && progress.get(progress.size() - 1) < 1);
        // The color mode stays at the discovered default, COLOR_MODE_COLOR.
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, job.getInfo().getAttributes().getColorMode());
    }

    @Test
    public void cancellingAWaitingJobLeavesTheOthers() throws Exception {
        TestPrinter.choose();
        PrnService service = connect();
        PrintAttributes attributes = discover(service).getDefaults();
        PrintJob running = job(attributes, pdf());
        PrintJob waiting = job(attributes, pdf());
        PrintJob next = job(attributes, pdf());
        service.onPrintJobQueued(running);
        // Idling lets running start before the other two are queued behind it.
        shadowOf(Looper.getMainLooper()).idle();
        service.onPrintJobQueued(waiting);
        service.onPrintJobQueued(next);
        // The cancel request arrives as a new PrintJob object carrying waiting's id.
        service.onRequestCancelPrintJob(again(waiting));
        shadowOf(Looper.getMainLooper()).idle();
        // Six reads drain two pages plus the closing read for each of running and next; waiting
        // prints nothing.
        for (int i = 0; i < 6; i++) TestPrinter.read();
        TestPrinter.waitFor(() -> running.isCompleted() && next.isCompleted());
        assertTrue(waiting.isCancelled());
        // A cancelled job's spool file is removed as well.
        assertFalse(new File(app().getCacheDir(), "spool_" + waiting.getId() + ".pdf").exists());
    }

    @Test
    public void pagesAreTrimmedToTheirInkedColumns() throws Exception {
        TestPrinter.choose();
        PrnService service = connect();
        // Three pages: 50 x 100 with no boxes, 120 x 60 with boxes at (30, 40) and (10, 10), and
        // 120 x 60 with only the box at (30, 40), each box 10 x 10 points.
        PrintJob job = job(discover(service).getDefaults(), pdf(new int[]{50, 100},
                new int[]{120, 60, 30, 40, 10, 10, 10, 10, 10, 10}, new int[]{120, 60, 30, 40, 10, 10}));
        service.onPrintJobQueued(job);
        shadowOf(Looper.getMainLooper()).idle();
        // The output for the blank first page does not begin with TestPrinter.HEADER.
        byte[] errorReceipt = TestPrinter.read();
        assertFalse(Arrays.equals(TestPrinter.HEADER, Arrays.copyOf(errorReceipt, TestPrinter.HEADER.length)));
        int bothBoxes = darkDots(TestPrinter.read());
        int upperBox = darkDots(TestPrinter.read());
        // Two equal boxes should give about twice the dots of one; requiring more than 1.5 times
        // leaves room for rounding.
        assertTrue(bothBoxes > upperBox * 3 / 2);
        // Drains the closing read before waiting for completion.
        TestPrinter.read();
        TestPrinter.waitFor(job::isCompleted);
    }

    @Test
    public void aFailedSendFailsTheJob() throws Exception {
        TestPrinter.choose();
        PrnService service = connect();
        // The next two connects are refused; both sockets the service opened are polled, and after
        // the closing {10, 10} read the job must fail with printer_error and both sockets must be
        // closed.
        SocketPerConnect.refusedConnects.set(2);
        PrintJob job = job(discover(service).getDefaults(), pdf());
        service.onPrintJobQueued(job);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothSocket refused = SocketPerConnect.sockets.poll(30, TimeUnit.SECONDS);
        BluetoothSocket fallback = SocketPerConnect.sockets.poll(30, TimeUnit.SECONDS);
        assertArrayEquals(new byte[]{10, 10}, TestPrinter.read());
        TestPrinter.waitFor(job::isFailed);
        assertEquals(app().getString(R.string.printer_error), failure);
        assertTrue(SocketPerConnect.closed(refused) && SocketPerConnect.closed(fallback));

        // With Bluetooth unsupported, a new job fails with the same message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        job = job(discover(service).getDefaults(), pdf());
        service.onPrintJobQueued(job);
        shadowOf(Looper.getMainLooper()).idle();
        TestPrinter.waitFor(job::isFailed);
        assertEquals(app().getString(R.string.printer_error), failure);
    }

    @Test
    public void mediaSizesFollowTheDotsPerLine() {
        PrnService service = connect();
        PrinterCapabilitiesInfo capabilities = discover(service);
        // With the default settings, eleven media sizes are offered at 72 dpi horizontally, the
        // first one 6346 mils wide.
        assertEquals(11, capabilities.getMediaSizes().size());
        assertEquals(6346, capabilities.getMediaSizes().get(0).getWidthMils());
        assertEquals(72, capabilities.getResolutions().get(0).getHorizontalDpi());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, capabilities.getDefaults().getColorMode());

        new PrinterSettings(app()).setPageSize("for_A4");
        // After DOTS_PER_LINE in the peripage_settings preferences is changed, the next discovery
        // makes the first width 3013 mils and the saved page size the default.
        app().getSharedPreferences("peripage_settings", 0).edit().putInt("DOTS_PER_LINE", 100).commit();
        capabilities = discover(service);
        assertEquals("for_A4", capabilities.getDefaults().getMediaSize().getId());
        assertEquals(3013, capabilities.getMediaSizes().get(0).getWidthMils());
    }
}
