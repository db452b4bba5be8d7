package com.mirizo.activity.printerperipage;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Hands out a fresh socket per connect, as a printer does, and queues it for the test to read. */
@Implements(BluetoothDevice.class)
public class SocketPerConnect extends ShadowBluetoothDevice {
    static final BlockingQueue<BluetoothSocket> sockets = new LinkedBlockingQueue<>();
    @RealObject private BluetoothDevice device;

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
        sockets.clear();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device));
        sockets.add(socket);
        return socket;
    }
}
