/*
 * Robolectric tests of the Bluetooth device picker. Devices are planted with TestPrinter.pair and
 * device, the picker is opened as DeviceListActivity, and the tests check how paired and
 * discovered devices are listed and drawn, that a pick is saved in PrinterSettings and reaches the
 * main screen and TransportFactory, how a scan waits for the location permission, and what happens
 * with Bluetooth off or absent. Helpers find rows by MAC address rather than by index, so the
 * tests do not depend on list order.
 */
package com.mirizo.activity.printerperipage;

import static com.mirizo.activity.printerperipage.TestPrinter.MAC;
import static com.mirizo.activity.printerperipage.TestPrinter.PRINTER_CLASS;
import static com.mirizo.activity.printerperipage.TestPrinter.app;
import static com.mirizo.activity.printerperipage.TestPrinter.device;
import static com.mirizo.activity.printerperipage.TestPrinter.pair;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirizo.activity.printerperipage.peripage.PrinterSettings;
import com.mirizo.activity.printerperipage.ui.DeviceListActivity;
import com.mirizo.activity.printerperipage.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import app.transport.Transport;
import app.transport.TransportFactory;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * A second address, used for the non-printer or newly discovered device in each test.
     */
    private static final String OTHER = "0A:0B:0C:0D:0E:0F";

    private static DeviceListActivity open() {
        // setup runs create, start and resume, so the lists are filled before a test reads them.
        return Robolectric.buildActivity(DeviceListActivity.class).setup().get();
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate and bind a fresh row, so the row's views
        // show the item at i.
        return list.getAdapter().getView(i, null, list);
    }

    private static int position(ListView list, String mac) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((BluetoothDevice) list.getItemAtPosition(i)).getAddress().equals(mac)) return i;
        }
        // Failing with the address puts an unlisted device in the test report instead of returning
        // a bad index.
        throw new AssertionError(mac + " not listed");
    }

    private static int color(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void aPickedPrinterIsShownAndPrintedTo() throws Exception {
        pair(device(MAC, "PeriPage_A6", PRINTER_CLASS), device(OTHER, "Phone", 0x20C));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // No transport can be made before a printer is picked.
        assertNull(TransportFactory.createTransport());
        main.get().findViewById(R.id.ib_settings).performClick();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ListView paired = list.findViewById(R.id.lv_paired_devices);
        assertEquals(2, paired.getCount());
        int i = position(paired, MAC);
        // Clicking the printer row must finish the picker; the later checks show the choice was
        // saved.
        paired.performItemClick(row(paired, i), i, i);
        assertTrue(list.isFinishing());

        // Pausing and resuming makes the main screen read the saved printer again, which is how it
        // shows the new choice.
        main.pause().resume();
        assertEquals("PeriPage_A6", ((TextView) main.get().findViewById(R.id.tv_printer_name)).getText().toString());
        assertEquals(MAC, ((TextView) main.get().findViewById(R.id.tv_printer_mac)).getText().toString());
        Transport transport = TransportFactory.createTransport();
        transport.setData(new byte[]{1, 2, 3});
        // send runs on another thread because TestPrinter.read on this thread waits for the bytes;
        // the three bytes and the socket's remote address show that the transport used the picked
        // MAC.
        new Thread(transport::send).start();
        assertArrayEquals(new byte[]{1, 2, 3}, TestPrinter.read());
        assertEquals(MAC, TestPrinter.socket.getRemoteDevice().getAddress());
    }

    @Test
    public void printersOthersAndTheSavedOneAreDrawnApart() {
        pair(device(MAC, "Printer", PRINTER_CLASS), device(OTHER, "PeriPage_A6", 0x20C),
                device("11:22:33:44:55:66", null, 0x20C));
        // OTHER is saved as the current printer before the picker opens.
        new PrinterSettings(app()).setConnectingMac(OTHER);
        DeviceListActivity activity = open();
        ListView paired = activity.findViewById(R.id.lv_paired_devices);
        View printer = row(paired, position(paired, MAC));
        View namedPrinter = row(paired, position(paired, OTHER));
        View other = row(paired, position(paired, "11:22:33:44:55:66"));
        // A device of PRINTER_CLASS gets the primary text color and the print icon.
        assertEquals(activity.getColor(R.color.textColorPrimary), color(printer, R.id.bt_name));
        assertEquals(R.drawable.ic_print, shadowOf(((ImageView) printer.findViewById(R.id.bt_class)).getDrawable()).getCreatedFromResId());
        // OTHER has a class other than PRINTER_CLASS but a PeriPage name and still gets the print
        // icon; as the saved device, its MAC is drawn in colorPrimaryDark.
        assertEquals(R.drawable.ic_print, shadowOf(((ImageView) namedPrinter.findViewById(R.id.bt_class)).getDrawable()).getCreatedFromResId());
        assertEquals(activity.getColor(R.color.colorPrimaryDark), color(namedPrinter, R.id.bt_mac));
        // A device with a null name is shown as "Unknown name" in gray with the question-mark
        // icon.
        assertEquals("Unknown name", ((TextView) other.findViewById(R.id.bt_name)).getText().toString());
        assertEquals(activity.getColor(R.color.gray), color(other, R.id.bt_name));
        assertEquals(R.drawable.ic_question_sign, shadowOf(((ImageView) other.findViewById(R.id.bt_class)).getDrawable()).getCreatedFromResId());

        int i = position(paired, "11:22:33:44:55:66");
        // Picking the unnamed device stores the app name as the connecting name.
        paired.performItemClick(other, i, i);
        assertEquals(app().getString(R.string.app_name), new PrinterSettings(app()).getConnectingName());
    }

    @Test
    public void aScanListsEachNewDeviceOnce() {
        BluetoothDevice paired = device(MAC, "PeriPage_A6", PRINTER_CLASS);
        pair(paired);
        // With the location permission already granted, the scan hint is hidden and a click starts
        // discovery at once.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceListActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_scan_hint).getVisibility());
        activity.findViewById(R.id.button_scan).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_scan).getVisibility());
        // While scanning, the progress bar replaces the scan button and the title reads scanning.
        assertEquals(activity.getString(R.string.scanning), activity.getTitle().toString());

        BluetoothDevice found = device(OTHER, "PeriPage_B", PRINTER_CLASS);
        // Only the found device is marked unbonded; the paired one, sent in the same burst, must
        // not appear among new devices.
        shadowOf(found).setBondState(BluetoothDevice.BOND_NONE);
        // found is broadcast twice and the paired device once, yet the new list gets exactly one
        // entry, so duplicates and paired devices are both dropped.
        for (BluetoothDevice device : new BluetoothDevice[]{found, found, paired}) {
            app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Broadcasts are delivered on the main looper, so it is idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView newDevices = activity.findViewById(R.id.lv_new_devices);
        assertEquals(View.VISIBLE, newDevices.getVisibility());
        assertEquals(1, newDevices.getCount());
        assertEquals(OTHER, ((BluetoothDevice) newDevices.getItemAtPosition(0)).getAddress());

        // The end of discovery brings back the scan button and the select title.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_scan).getVisibility());
        assertEquals(activity.getString(R.string.select_device), activity.getTitle().toString());

        // A new scan clears the results of the previous one.
        activity.findViewById(R.id.button_scan).performClick();
        assertEquals(0, newDevices.getCount());
    }

    @Test
    public void aScanWaitsForTheLocationPermission() {
        pair();
        DeviceListActivity activity = open();
        // No location permission is granted here, so the hint shows and a scan click only requests
        // the permission, with code 888.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_scan_hint).getVisibility());
        activity.findViewById(R.id.button_scan).performClick();
        assertEquals(888, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // A denial shows the location toast and leaves discovery off and the controls idle.
        activity.onRequestPermissionsResult(888, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.none_ACCESS_COARSE_LOCATION), ShadowToast.getTextOfLatestToast());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_scan).getVisibility());
        assertEquals(activity.getString(R.string.select_device), activity.getTitle().toString());

        // Granting the same request hides the hint and starts the scan that was waiting.
        activity.onRequestPermissionsResult(888, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, activity.findViewById(R.id.tv_scan_hint).getVisibility());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void bluetoothOffOrMissing() {
        pair(device(MAC, "PeriPage_A6", PRINTER_CLASS));
        // With Bluetooth off, the paired list stays empty and the picker asks for
        // ACTION_REQUEST_ENABLE for a result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceListActivity activity = open();
        ListView paired = activity.findViewById(R.id.lv_paired_devices);
        assertEquals(0, paired.getCount());
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // An OK result fills the list with the one paired printer.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(1, paired.getCount());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        // Without Bluetooth support, the picker finishes right after opening and shows the
        // not-available toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = open();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_bluetooth_not_avaible), ShadowToast.getTextOfLatestToast());
    }
}
