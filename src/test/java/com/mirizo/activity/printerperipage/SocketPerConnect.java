/*
 * Robolectric shadows for BluetoothDevice and BluetoothSocket that act as a printer. Every RFCOMM
 * socket the app creates is a new shadow socket added to a static queue. TestPrinter.read takes
 * the next connection from that queue, waiting up to 30 seconds because sending runs on another
 * thread. refusedConnects makes a set number of the next connects fail. The resetter clears this
 * static state between tests.
 */
package com.mirizo.activity.printerperipage;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh socket per connect, as a printer does, and queues it for the test to read. */
@Implements(BluetoothDevice.class)
public class SocketPerConnect extends ShadowBluetoothDevice {
    static final BlockingQueue<BluetoothSocket> sockets = new LinkedBlockingQueue<>();
    /** How many of the next connects the printer refuses, as when it is off. */
    static final AtomicInteger refusedConnects = new AtomicInteger();
    @RealObject private BluetoothDevice device;

    @Resetter
    public static void reset() {
        // Clears the base shadow's state as well as this class's queue and refusal count.
        ShadowBluetoothDevice.reset();
        sockets.clear();
        refusedConnects.set(0);
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // Made through ShadowBluetoothSocket's static create by reflection and bound to the real
        // device, so each connect attempt gets its own socket and output sink.
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device));
        sockets.add(socket);
        return socket;
    }

    /** The hidden fixed-channel socket, the transport's fallback. */
    @Implementation
    public BluetoothSocket createRfcommSocket(int channel) {
        // The channel is ignored, and the fallback socket is made and queued the same way.
        return createRfcommSocketToServiceRecord(null);
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            // Example: with the counter set to 1, the first connect reads 1 and throws, and the
            // second reads 0 and connects. Later connects drive the counter below zero, which
            // still never throws, since only a value above zero refuses.
            if (refusedConnects.getAndDecrement() > 0) throw new IOException("printer off");
            super.connect();
        }
    }

    static boolean closed(BluetoothSocket socket) {
        // Reads the shadow's private state field by reflection and compares its text with CLOSED.
        return ReflectionHelpers.getField(Shadow.extract(socket), "state").toString().equals("CLOSED");
    }
}
