package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The driver library's Bluetooth transport: an RFCOMM (serial port profile) socket to the paired
 * reader, carrying hex text both ways.
 */
public class BluetoothManager {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BluetoothManager instance;
    private BluetoothSocket socket;

    private BluetoothManager() {
    }

    public static synchronized BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    /**
     * Connects to the first paired device, if not connected yet.
     */
    private synchronized BluetoothSocket connect() throws IOException {
        if (socket == null || !socket.isConnected()) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || adapter.getBondedDevices().isEmpty()) {
                throw new IOException("no paired Bluetooth reader");
            }
            BluetoothDevice device = adapter.getBondedDevices().iterator().next();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
        }
        return socket;
    }

    /**
     * Sends the bytes that the hex text spells.
     */
    public boolean send(String hex) {
        try {
            OutputStream out = connect().getOutputStream();
            out.write(StringUtils.convertHexToBytes(hex));
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtils.e("BluetoothManager", "send: " + e.getMessage());
            return false;
        }
    }

    /**
     * Waits up to timeoutMs for a reply and returns it as hex, or null when none came.
     */
    public String recv(int timeoutMs) {
        try {
            InputStream in = connect().getInputStream();
            for (int time = 0; in.available() <= 0; time += 10) {
                if (time >= timeoutMs) {
                    return null;
                }
                SystemClock.sleep(10);
            }
            byte[] buffer = new byte[in.available()];
            int len = in.read(buffer);
            return StringUtils.convertBytesToHex(Arrays.copyOf(buffer, Math.max(len, 0)));
        } catch (IOException e) {
            LogUtils.e("BluetoothManager", "recv: " + e.getMessage());
            return null;
        }
    }
}
