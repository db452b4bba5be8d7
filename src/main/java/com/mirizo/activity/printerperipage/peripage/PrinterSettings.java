/*
 * Typed getters and setters over one private SharedPreferences file, shared by both print paths.
 * It stores dots per line, the two graphics modes, the page size, and the connecting device's
 * address and name. Each setter writes with apply(), so later reads in the same process see the
 * new value at once while the write to disk happens asynchronously. Each getter returns a fixed
 * default when its key is absent.
 */
package com.mirizo.activity.printerperipage.peripage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

@SuppressWarnings("unused")
public final class PrinterSettings {
    private final String prefsName = "peripage_settings";
    private final String graphicsModeBmpKey = "APP_GRAPHICS_MODE_BMP";
    private final String graphicsModePrnKey = "APP_GRAPHICS_MODE_PRN";
    private final String pageSizeKey = "APP_PAGE_SIZE";
    private final String dotsPerLineKey = "DOTS_PER_LINE";
    private final String connectingMacKey = "TRANSPORT_CONNECTING_MAC";
    private final String connectingNameKey = "TRANSPORT_CONNECTING_NAME";
    private SharedPreferences prefs;

    public PrinterSettings(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public final int getDotsPerLine() {
        // The 384 default feeds PrinterDiscovery, which raises anything below 144 to 144 before
        // deriving media widths.
        return prefs.getInt(dotsPerLineKey, 384);
    }

    public final void setGraphicsModeBmp(int value) {
        prefs.edit().putInt(graphicsModeBmpKey, value).apply();
    }

    public final void setPageSize(String value) {
        prefs.edit().putString(pageSizeKey, value).apply();
    }

    public final int getGraphicsModeBmp() {
        return prefs.getInt(graphicsModeBmpKey, 1);
    }

    public final void setGraphicsModePrn(int value) {
        prefs.edit().putInt(graphicsModePrnKey, value).apply();
    }

    public final void setConnectingMac(String value) {
        prefs.edit().putString(connectingMacKey, value).apply();
    }

    /**
     * PrnService stores 1 for a color job and 0 otherwise; PrinterDiscovery makes color the
     * default mode only when this returns 1.
     */
    public final int getGraphicsModePrn() {
        return prefs.getInt(graphicsModePrnKey, 1);
    }

    public final String getPageSize() {
        // The default "58mm_Roll" matches none of the ids PrinterDiscovery checks, so there it
        // counts as a custom size and Paper_Roll becomes the default media.
        return Objects.requireNonNull(prefs.getString(pageSizeKey, "58mm_Roll"));
    }

    public final void setConnectingName(String value) {
        prefs.edit().putString(connectingNameKey, value).apply();
    }

    public final String getConnectingMac() {
        return Objects.requireNonNull(prefs.getString(connectingMacKey, "00:00:00:00:00:00"));
    }

    public final String getConnectingName() {
        return Objects.requireNonNull(prefs.getString(connectingNameKey, "Printer PeriPage"));
    }
}
