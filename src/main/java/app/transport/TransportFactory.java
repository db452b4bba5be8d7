/*
 * Builds a Bluetooth transport aimed at the printer MAC stored in settings, or returns null when
 * the stored value equals the all-zero address, so callers must check for null before sending.
 */
package app.transport;

import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.peripage.PrinterSettings;

public class TransportFactory {
    public static Transport createTransport()
    {
        PrinterSettings ps = new PrinterSettings(App.Companion.getContext());
        String mac = ps.getConnectingMac();
        if(    "00:00:00:00:00:00".equals(mac))
        {
            return null;
        }

        BluetoothTransport transport = new BluetoothTransport();
        transport.setAddress(mac);
        return transport;
    }
}
