/*
 * On each discovery start it reads the stored settings and reports one printer under a fixed local
 * id. Its capabilities are media sizes derived from dots per line, a single 72 dpi resolution,
 * both color modes and 500-mil minimum margins. The stored page size decides which media is marked
 * default, and an unrecognised size falls back to Paper_Roll. The stored graphics mode picks the
 * default color mode. The other session callbacks do nothing.
 */
package com.mirizo.activity.printerperipage.printservice;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.peripage.PrinterSettings;

import java.util.ArrayList;
import java.util.List;

class PrinterDiscovery extends PrinterDiscoverySession {
    private final PrintService service;

    PrinterDiscovery(PrintService service) {
        this.service = service;
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityPrinters) {
        PrinterSettings settings = new PrinterSettings(App.Companion.getInstance());
        int gMode = settings.getGraphicsModePrn();
        String gSize = settings.getPageSize();
        // Multiplying by 8 and dividing by 8 leaves the value unchanged in integer arithmetic; the
        // floor keeps widths positive for small or zero settings.
        int dpl = settings.getDotsPerLine()*8/8;
        if (dpl < 144) dpl = 144;
        int margins = 13;

        final double testDPI = 72.0;
        // At 72 dpi one dot is 1/72 inch, so dots times 1000 over 72 gives mils, plus a 13-mil
        // allowance. For example, 384 dots gives 384000 / 72.0 = 5333.33, plus 13 = 5346.33.
        double widthDPI = dpl*1000/testDPI + margins;
        double heightDPI = widthDPI;

        ArrayList<PrinterInfo> printers = new ArrayList();
        // A constant local id means every session reports the same printer.
        PrinterId printerId = this.service.generatePrinterId("Printerperipage");
        PrinterInfo.Builder printerInfo = new PrinterInfo.Builder(printerId, "printer-peripage", PrinterInfo.STATUS_IDLE);
        PrinterCapabilitiesInfo.Builder capabilities = new PrinterCapabilitiesInfo.Builder(printerId);

        // The result is true only when the stored size equals none of these strings, for example
        // the PrinterSettings default "58mm_Roll".
        Boolean isCustomMediaSize = !(gSize.equals("Paper_Roll"))
                                                                && !(gSize.equals("Paper_Roll_Long"))
                                                                && !(gSize.equals("Paper_Roll_not_cut"))
                                                                && !(gSize.equals("for_A4"))
                                                                && !(gSize.equals("for_LETTER"))
                                                                && !(gSize.equals("for_LEGAL"))
                                                                && !(gSize.equals("for_ROC_16K"))
                                                                && !(gSize.equals("for_JIS_B4"))
                                                                && !(gSize.equals("for_photos"))
                                                                && !(gSize.equals("for_photos_not_cut"))
                                                                && !(gSize.equals("for_square"))
                                                                && !(gSize.equals("58mm Roll"))
                                                                && !(gSize.equals("80mm Roll"))
                                                                && !(gSize.equals("110mm Roll"))
                                                                && !(gSize.equals("for_square_not_cut"));

        // Cut sizes add 1000 mils to the width. With 384 dots this is (int) 6346.33 = 6346, and
        // the height is fixed at 12488.
        int width = (int)(widthDPI + 1000);
        int height = 12488;
        PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize("Paper_Roll", "Paper 4 Roll", width, height);
        // This size is the default when it is selected or when the stored size is unrecognised.
        capabilities.addMediaSize(mediaSize, gSize.equals("Paper_Roll") || isCustomMediaSize);

        width = (int)(widthDPI + 1000);
        // The height is four widths plus 1000. With 384 dots that is 5346.33 * 4 + 1000 = 22385.
        height = (int)(heightDPI*4 + 1000);
        mediaSize = new PrintAttributes.MediaSize("Paper_Roll_Long", "Paper 4 Roll Long", width, height);
        capabilities.addMediaSize(mediaSize, gSize.equals("Paper_Roll_Long"));

        // The not_cut variants omit the extra 1000 mils. PrnService also falls back to zero
        // margins for ids ending in "not_cut".
        width = (int)(widthDPI);
        height = 11488;
        mediaSize = new PrintAttributes.MediaSize("Paper_Roll_not_cut", "Paper Roll not cut", width, height);
        capabilities.addMediaSize(mediaSize, gSize.equals("Paper_Roll_not_cut"));

        width = (int)(widthDPI + 1000);
        // The height follows the A4 ratio 297:210. With 384 dots that is 5346.33 * 297 / 210 =
        // 7561.2, plus 1000 = 8561.
        height = (int)(heightDPI*297.0/210.0 + 1000);
        mediaSize = new PrintAttributes.MediaSize("for_A4", "for A4", width, height);
        capabilities.addMediaSize(mediaSize, gSize.equals("for_A4"));

        width = (int)(widthDPI + 1000);
        // heightDPI is a double, so 4/3 is not truncated. With 384 dots the height is 7128.4 +
        // 1000 = 8128.
        height = (int)(heightDPI*4/3 + 1000);
        mediaSize = new PrintAttributes.MediaSize("for_photos", "for photos", width, height);
        capabilities.addMediaSize(mediaSize, gSize.equals("for_photos"));

        width = (int)(widthDPI);
        height = (int)(heightDPI*4/3);
        mediaSize = new PrintAttributes.MediaSize("for_photos_not_cut", "for photos not cut", width, height);
        capabilities.addMediaSize(mediaSize, gSize.equals("for_photos_not_cut"));

        width = (int)(widthDPI + 1000);
        height = (int)(widthDPI + 1000);
        mediaSize = new PrintAttributes.MediaSize("for_square", "for square", width, height);
        capabilities.addMediaSize(mediaSize, gSize.equals("for_square"));

        width = (int)(widthDPI);
        height = (int)(widthDPI);
        mediaSize = new PrintAttributes.MediaSize("for_square_not_cut", "for square not cut", width, height);
        capabilities.addMediaSize(mediaSize, gSize.equals("for_square_not_cut"));

        // These three roll sizes are fixed in mils and do not depend on dots per line.
        mediaSize = new PrintAttributes.MediaSize("58mm Roll", "Paper 1 Roll", 3000, 6000);
        capabilities.addMediaSize(mediaSize, gSize.equals("58mm Roll"));

        mediaSize = new PrintAttributes.MediaSize("80mm Roll", "Paper 2 Roll", 4000, 12000);
        capabilities.addMediaSize(mediaSize, gSize.equals("80mm Roll"));

        mediaSize = new PrintAttributes.MediaSize("110mm Roll", "Paper 3 Roll", 5000, 12000);
        capabilities.addMediaSize(mediaSize, gSize.equals("110mm Roll"));

        width = (int)(testDPI);
        height = (int)(testDPI);
        // A 72 dpi resolution makes one PDF point map to one printer dot, which matches the 72
        // used in the width formula.
        PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("Default", "72dpi: 1pt=1dot", width, height);
        capabilities.addResolution(resolution, true);

        int colorMode = PrintAttributes.COLOR_MODE_MONOCHROME;
        if (gMode == 1) {
            colorMode = PrintAttributes.COLOR_MODE_COLOR;
        }
        // Both modes are offered; color is the default only when graphics mode is 1.
        capabilities.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR, colorMode);
        // Half an inch on every side. Left and right together equal the 1000 mils added to the cut
        // widths.
        capabilities.setMinMargins(new PrintAttributes.Margins(500, 500, 500, 500));
        printerInfo.setCapabilities(capabilities.build());
        printers.add(printerInfo.build());
        this.addPrinters(printers);
    }

    /**
     * Printer state is not tracked, and validation requests are ignored.
     */
    @Override
    public void onStopPrinterDiscovery() {
    }

    @Override
    public void onValidatePrinters(List<PrinterId> list) {
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId){}

    @Override
    public void onDestroy() {}
}
