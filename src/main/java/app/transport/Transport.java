package app.transport;

import com.mirizo.activity.printerperipage.peripage.PrintTask;

/**
 * Printer connection contract; BluetoothTransport.send returns "ok" on success.
 */
public interface Transport {
    String send();
    void setListener(PrintTask listener);
    void setData(byte[] data);
    String getName();
}
