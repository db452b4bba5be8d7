package com.mirizo.activity.printerperipage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.mirizo.activity.printerperipage.peripage.PrintService;
import com.mirizo.activity.printerperipage.peripage.PrinterSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The phone's Bluetooth with paired devices, and the printer end of the socket. */
public final class TestPrinter {
    public static final String MAC = "01:23:45:67:89:AB";
    /**
     * Imaging major class 0x600 with the printer bit 0x80.
     */
    public static final int PRINTER_CLASS = 0x680;
    /** The connection that read() took. */
    public static BluetoothSocket socket;
    /**
     * darkDots checks that every print begins with these bytes, then skips exactly this many.
     */
    static final byte[] HEADER = {0x10, (byte) 0xFF, (byte) 0xFE, 0x01, 0x1B, 0x40, 0x00};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothDevice device(String mac, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** Bluetooth on with these devices paired, and the permissions the Bluetooth shadows check. */
    public static void pair(BluetoothDevice... devices) {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /** Whether the manifest lets the activity take the intent from other apps. */
    public static boolean takes(Intent intent, Class<?> activity) {
        return app().getPackageManager().queryIntentActivities(intent, 0).stream()
                .anyMatch(info -> info.activityInfo.name.equals(activity.getName()));
    }

    /** A paired printer, saved as the chosen one. */
    public static void choose() {
        pair(device(MAC, "PeriPage_A6", PRINTER_CLASS));
        // Saved through the app's own PrinterSettings, so PrintService reads the same stored
        // choice.
        PrinterSettings settings = new PrinterSettings(app());
        settings.setConnectingMac(MAC);
        settings.setConnectingName("PeriPage_A6");
    }

    /** Runs the intent that was last handed to PrintService, as the system delivers it. */
    public static void runPrintService() {
        // Taking the intent consumes it, so each call needs a new start of the service.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("nothing was sent to PrintService", intent);
        // Runs onHandleIntent on the test thread; the bytes go to the printer from another thread.
        Robolectric.buildService(PrintService.class, intent).create().get().onHandleIntent(intent);
    }

    /** What the printer receives over the next connection; the send runs on another thread. */
    public static byte[] read() throws Exception {
        // Waits up to 30 seconds for the service's thread to connect.
        socket = SocketPerConnect.sockets.poll(30, TimeUnit.SECONDS);
        assertNotNull("no connection to the printer", socket);
        return shadowOf(socket).getOutputStreamSink().readAllBytes();
    }

    /** Runs the main looper until the work of other threads makes the condition true. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 seconds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Lets callbacks that other threads posted to the main thread run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Checks the wake-up header and returns the dots set in the raster rows that follow it. */
    public static int darkDots(byte[] bytes) {
        assertArrayEquals(HEADER, Arrays.copyOf(bytes, HEADER.length));
        int dots = 0;
        int i = HEADER.length;
        // Stops at the first byte that does not start a row, such as the closing line feeds.
        while (i < bytes.length && bytes[i] == 0x1D) {
            // Width in bytes, low byte first: 0x30, 0x00 gives 48 bytes, which is 384 dots.
            int width = (bytes[i + 4] & 0xFF) + 256 * (bytes[i + 5] & 0xFF);
            for (int j = i + 8; j < i + 8 + width; j++) dots += Integer.bitCount(bytes[j] & 0xFF);
            // A row is 8 bytes of header plus its width, so 56 bytes for 48.
            i += 8 + width;
        }
        return dots;
    }
}
