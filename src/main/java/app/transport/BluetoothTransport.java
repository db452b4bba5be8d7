/*
 * Sends one byte array to a Bluetooth printer over an RFCOMM serial socket. Callers set the MAC
 * with setAddress and the payload with setData, then call send, which runs the whole sequence:
 * switch the adapter on if needed, resolve the device, open a socket, connect, write, then close.
 * send returns "ok" or an error message and never throws.
 */
package app.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import com.mirizo.activity.printerperipage.R;
import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.peripage.PrintTask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.UUID;

public class BluetoothTransport implements Transport {

    // Serial Port Profile (SPP) UUID for Bluetooth serial communication
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private byte[] data;
    private String address;


    /**
     * Sleeps 1.4 s before flushing and closing, so every call that closes, whether after success
     * or failure, takes at least that long. All errors here are swallowed.
     */
    private static void closeQuietly(DataOutputStream os, BluetoothSocket sock ) {
        try {
            Thread.sleep(1400);
        } catch (Exception ignore) {
        }
        if (os != null) try {
            os.flush();
            os.close();
        } catch (Exception ignored) {
        }
        if (sock != null) try {
            sock.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Polls every 500 ms for at most 10 rounds, about 5 s, and stops early once the state is
     * STATE_ON. The caller checks the state again afterwards.
     */
    private void enableAdapter() {
        adapter.enable();
        int i = 0;
        int timeout = 5000; // how long will wait, ms

        do {
            SystemClock.sleep(500);
            i++;

            if (adapter.getState() == BluetoothAdapter.STATE_ON) break;

        } while (i < timeout / 500);


    }

    private String getAddress() {
        return address;
    }


    @Override
    public String send() {

        // getDefaultAdapter returns null on devices without Bluetooth.
        if (adapter == null) return Objects.requireNonNull(App.Companion.getContext()).getString(R.string.printer_error);


        if (adapter.getState() != BluetoothAdapter.STATE_ON) enableAdapter();


        if (adapter.getState() != BluetoothAdapter.STATE_ON) return Objects.requireNonNull(App.Companion.getContext()).getString(R.string.printer_error);

        BluetoothDevice printer;


        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
            // message becomes the return value.
            printer = adapter.getRemoteDevice(getAddress());

        } catch (Exception ex) {
            return ex.getMessage();
        }

        // Discovery is stopped before connecting, because scanning competes with the connection.
        adapter.cancelDiscovery();

        BluetoothSocket sock;
        // try a secure socket first, then an insecure one
        try {
            sock = printer.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (Exception e1) {
            try {
                sock = printer.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (Exception e2) {
                return Objects.requireNonNull(App.Companion.getContext()).getString(R.string.printer_error);
            }
        }


        try {
            sock.connect();
        } catch (IOException e) {

            // fall back to the hidden createRfcommSocket(int) on channel 1
            closeQuietly(null, sock);
            try {

                // If invoke fails, sock still refers to the socket already closed, and closing it
                // again is harmless.
                sock = (BluetoothSocket) printer.getClass().getMethod("createRfcommSocket", int.class).invoke(printer, 1);

                sock.connect();

            } catch (Exception e2) {
                closeQuietly(null, sock);
                return Objects.requireNonNull(App.Companion.getContext()).getString(R.string.printer_error);
            }
        }


        OutputStream os;

        // init stream
        DataOutputStream dos;
        try {
            os = sock.getOutputStream();
            dos = new DataOutputStream(os);
        } catch (Exception e2) {
            closeQuietly(null, sock);
            return Objects.requireNonNull(App.Companion.getContext()).getString(R.string.printer_error);
        }


        try {
            // A null payload makes write throw, which is reported as a printer error.
            dos.write(getData());
            dos.flush();
        } catch (Exception e1) {
            closeQuietly(dos, sock);
            return Objects.requireNonNull(App.Companion.getContext()).getString(R.string.printer_error);
        }

        closeQuietly(dos, sock);


        return "ok";
    }

    /**
     * Does nothing, so no progress callbacks reach the PrintTask.
     */
    @Override
    public void setListener(PrintTask taskLst) {
    }


    public void setAddress(String printer_id)
    {
        address = printer_id;
    }

    @Override
    public void setData(byte[] mdata) {
        data = mdata;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String getName() {
        return "BT-TRANSPORT";
    }
}
