/*
 * Lets the user choose a Bluetooth printer. onCreate fills the paired list with bonded devices,
 * asking to enable Bluetooth first if it is off. The scan button calls startDiscovery, which first
 * asks for fine location where that is needed. The receiver adds each unbonded device it finds
 * once to the second list and restores the idle title and button when discovery ends. Tapping a
 * device in either list stops discovery, saves its address and name to PrinterSettings and
 * finishes. The receiver is registered in onCreate and unregistered in onDestroy, even when
 * onCreate finished early.
 */
package com.mirizo.activity.printerperipage.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.mirizo.activity.printerperipage.R;
import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.peripage.PrinterSettings;

import java.util.ArrayList;

public class DeviceListActivity extends AppCompatActivity {
    public BluetoothAdapter bluetoothAdapter;
    public DeviceAdapter newDevicesAdapter;
    private DeviceAdapter pairedAdapter;
    private ImageButton scanButton;

    /**
     * Shared by both lists, so a bonded device and a newly found one are saved the same way.
     */
    private final AdapterView.OnItemClickListener onDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            String name;
            DeviceListActivity.this.bluetoothAdapter.cancelDiscovery();
            BluetoothDevice bluetoothDevice = (BluetoothDevice) adapterView.getItemAtPosition(position);
            PrinterSettings printerSettings = new PrinterSettings(App.Companion.getInstance());
            printerSettings.setConnectingMac(bluetoothDevice.getAddress());
            // A device with no name is saved under the app name, so the stored name is never null.
            if (bluetoothDevice.getName() == null) {
                name = DeviceListActivity.this.getString(R.string.app_name);
            } else {
                name = bluetoothDevice.getName();
            }
            printerSettings.setConnectingName(name);
            DeviceListActivity.this.finish();
        }
    };

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices already show in the paired list, so they are left out here.
                if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    String address = bluetoothDevice.getAddress();
                    boolean alreadyListed = false;
                    int i = 0;
                    // A device can be reported more than once during one scan, so its address is
                    // checked against every row and repeats are dropped.
                    while (i < DeviceListActivity.this.newDevicesAdapter.getCount()) {
                        if (address.equals(DeviceListActivity.this.newDevicesAdapter.addressAt(i))) {
                            alreadyListed = true;
                        }
                        i++;
                    }
                    if (!alreadyListed) {
                        DeviceListActivity.this.newDevicesAdapter.add(bluetoothDevice);
                        DeviceListActivity.this.newDevicesAdapter.notifyDataSetChanged();
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                DeviceListActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
                DeviceListActivity.this.setTitle(R.string.select_device);
                DeviceListActivity.this.scanButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private void loadBondedDevices() {
        // The bonded set is copied into a new list because the adapter reads by index. Its order
        // is whatever order the set iterates in.
        this.pairedAdapter.setDevices(new ArrayList<BluetoothDevice>(this.bluetoothAdapter.getBondedDevices()));
        this.pairedAdapter.notifyDataSetChanged();
    }

    public void startDiscovery() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        findViewById(R.id.lv_new_devices).setVisibility(View.VISIBLE);
        // A scan already running is cancelled and the list cleared, so each press starts from an
        // empty list.
        if (this.bluetoothAdapter.isDiscovering()) {
            this.bluetoothAdapter.cancelDiscovery();
        }
        this.newDevicesAdapter.clear();
        this.newDevicesAdapter.notifyDataSetChanged();
        // On API 23 and up without fine location, the scan is deferred. onRequestPermissionsResult
        // with code 888 starts it once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 888);
        } else {
            this.bluetoothAdapter.startDiscovery();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 123 is the enable-Bluetooth request from onCreate. If the user declines, the paired
        // list stays empty.
        if (resultCode == RESULT_OK && 123 == requestCode) {
            loadBondedDevices();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle(R.string.select_device);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.scanButton = findViewById(R.id.button_scan);
        this.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceListActivity.this.startDiscovery();
                // The button hides itself until discovery finishes or the permission is refused.
                view.setVisibility(View.GONE);
            }
        });
        this.pairedAdapter = new DeviceAdapter(this);
        this.newDevicesAdapter = new DeviceAdapter(this);
        ListView listView = findViewById(R.id.lv_paired_devices);
        listView.setAdapter(this.pairedAdapter);
        listView.setOnItemClickListener(this.onDeviceClickListener);
        ListView listView2 = findViewById(R.id.lv_new_devices);
        listView2.setAdapter(this.newDevicesAdapter);
        listView2.setOnItemClickListener(this.onDeviceClickListener);
        // Both registrations use the same receiver, so found devices and the end of discovery
        // reach one onReceive.
        registerReceiver(this.discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registerReceiver(this.discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the activity finishes and the rest of the set-up is skipped.
        if (this.bluetoothAdapter == null) {
            App.Companion.showMessage(getResources().getString(R.string.error_bluetooth_not_avaible));
            finish();
            return;
        }
        // Bonded devices are only loaded when Bluetooth is already on, and otherwise after a
        // RESULT_OK for request 123.
        try {
            if (!this.bluetoothAdapter.isEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 123);
            } else {
                loadBondedDevices();
            }
        } catch (NullPointerException unused) {
            App.Companion.showMessage(getResources().getString(R.string.error_bluetooth_not_avaible));
            finish();
        }
        // The hint stays visible until location is granted in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            findViewById(R.id.tv_scan_hint).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.bluetoothAdapter != null) {
            this.bluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(this.discoveryReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            if (this.bluetoothAdapter != null) {
                this.bluetoothAdapter.cancelDiscovery();
            }
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request made by startDiscovery is handled, and other codes are ignored.
        if (requestCode == 888) {
            // An empty result array means the request was cancelled, treated the same as a denial;
            // the screen goes back to its state before the scan so the user can try again.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                App.Companion.showMessage(getResources().getText(R.string.none_ACCESS_COARSE_LOCATION).toString());
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                setTitle(R.string.select_device);
                this.scanButton.setVisibility(View.VISIBLE);
                return;
            }
            findViewById(R.id.tv_scan_hint).setVisibility(View.GONE);
            this.bluetoothAdapter.startDiscovery();
        }
    }
}
