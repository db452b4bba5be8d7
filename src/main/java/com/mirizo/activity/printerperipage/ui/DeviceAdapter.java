/*
 * Supplies rows of Bluetooth devices to a ListView. Callers change the list through add, clear or
 * setDevices and then call notifyDataSetChanged themselves. getView inflates a row or reuses one
 * and fills in the name, address and class icon. Devices that match the imaging mask or the name
 * prefix get the primary colour and a print icon, and others are gray with a question icon. The
 * row whose address equals the MAC saved in PrinterSettings when the adapter was built is then
 * recoloured dark primary.
 */
package com.mirizo.activity.printerperipage.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mirizo.activity.printerperipage.R;
import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.peripage.PrinterSettings;

import java.util.ArrayList;
import java.util.List;

class DeviceAdapter extends BaseAdapter {

    /**
     * setDevices assigns the caller's list object itself, so later changes the caller makes to
     * that list show in the adapter.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Read once in the constructor, so a MAC saved later is only highlighted by a new adapter.
     */
    private final String localAddress;

    DeviceAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.localAddress = new PrinterSettings(App.Companion.getInstance()).getConnectingMac();
    }

    public String addressAt(int i) {
        return this.devices.get(i).getAddress();
    }

    public void clear() {
        this.devices.clear();
    }

    public void add(BluetoothDevice bluetoothDevice) {
        this.devices.add(bluetoothDevice);
    }

    public void setDevices(List<BluetoothDevice> list) {
        this.devices = list;
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public BluetoothDevice getItem(int i) {
        return this.devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so they are not stable when the list is cleared or reordered.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        int icon;
        // Every branch below sets both text colours and the icon, so a reused row never keeps the
        // look of the device it showed before.
        if (view == null) {
            view = this.inflater.inflate(R.layout.device_item, viewGroup, false);
        }
        BluetoothDevice item = getItem(position);
        // 0x680 selects the imaging major class together with the printer bit
        int deviceClass = item.getBluetoothClass().getDeviceClass() & 0x680;
        TextView textView = view.findViewById(R.id.bt_name);
        String name = item.getName();
        if (name == null) {
            name = "Unknown name";
        }
        textView.setText(name);
        TextView textView2 = view.findViewById(R.id.bt_mac);
        String address = item.getAddress();
        textView2.setText(address);
        ImageView imageView = view.findViewById(R.id.bt_class);
        // Worked example: a class of 0x680 masks to 0x680 = 1664 and gets the print icon, while
        // 0x604 masks to 0x600 = 1536 and stays gray unless the name has the prefix.
        if (deviceClass == 1664 || name.startsWith("PeriPage")) {
            textView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.textColorPrimary));
            textView2.setTextColor(ContextCompat.getColor(view.getContext(), R.color.textColorPrimary));
            icon = R.drawable.ic_print;

        } else {
            textView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gray));
            textView2.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gray));
            icon = R.drawable.ic_question_sign;
        }
        imageView.setImageResource(icon);

        // Applied after the class colouring so that it overrides it, and both return paths give
        // back the same view.
        if (address.equals(this.localAddress)) {
            textView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimaryDark));
            textView2.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimaryDark));
            return view;
        }
        return view;
    }
}
