/*
 * Connects to a BluetoothDevice as a serial client and returns the connected socket, or throws
 * IOException. The first attempt looks up the service by UUID. If it fails, that socket is closed
 * before the optional reflective fallback runs, so at most one socket stays open.
 */
package com.solrinex.tucsy.obd.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Opens the RFCOMM connection to the OBD-II adapter through the Serial Port Profile.
 */
public class BluetoothConnector {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static BluetoothSocket connect(BluetoothDevice device) throws IOException {
        // Shorthand that always allows the channel fallback.
        return connect(device, true);
    }

    /**
     * Connects to the SPP service record. When that fails and fallback is set, it tries channel 1
     * through the hidden createRfcommSocket(int), which some adapters need. Throws when no socket
     * could be connected.
     */
    public static BluetoothSocket connect(BluetoothDevice device, boolean fallback) throws IOException {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return socket;
        } catch (IOException e) {
            if (socket != null) {
                try {
                    // Close errors are dropped, so the connect failure alone decides what happens
                    // next.
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            if (!fallback) {
                throw e;
            }
            BluetoothSocket fallbackSocket = null;
            try {
                // Lookup failures, errors thrown by the invoked method and connect errors all
                // reach the catch below. They are rethrown as one IOException whose cause is the
                // last error, and the first attempt's error is not kept.
                Method createRfcommSocket = device.getClass().getMethod("createRfcommSocket", int.class);
                fallbackSocket = (BluetoothSocket) createRfcommSocket.invoke(device, 1);
                fallbackSocket.connect();
                return fallbackSocket;
            } catch (Exception e2) {
                if (fallbackSocket != null) {
                    try {
                        fallbackSocket.close();
                    } catch (IOException ignored) {
                    }
                }
                throw new IOException("Could not connect to " + device.getAddress(), e2);
            }
        }
    }
}
