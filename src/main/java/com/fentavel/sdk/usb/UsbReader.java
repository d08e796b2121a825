package com.fentavel.sdk.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;

import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

/**
 * Reads the reader's IN endpoint on its own thread, one packet at a time, and hands each whole
 * reply to UsbHandler, where recv, getDataWithCipherCode and the APDU calls wait for it.
 */
class UsbReader implements Runnable {

    private final UsbHandler handler;
    private final UsbEndpoint epIn;
    private final UsbDeviceConnection connection;
    private volatile int timeout = 500;
    private volatile boolean running = false;
    private Thread thread;

    UsbReader(UsbHandler handler, UsbEndpoint epIn, UsbDeviceConnection connection) {
        this.handler = handler;
        this.epIn = epIn;
        this.connection = connection;
    }

    void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    void start() {
        running = true;
        thread = new Thread(this, "UsbReader");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, epIn)) {
            LogUtils.e("UsbReader", "can't read the IN endpoint");
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(epIn.getMaxPacketSize());
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        boolean queued = false;
        while (running) {
            if (!queued) {
                buffer.clear();
                queued = request.queue(buffer);
                if (!queued) {
                    SystemClock.sleep(10);
                    continue;
                }
            }
            try {
                if (connection.requestWait(timeout) == request) {
                    queued = false;
                    packets.write(buffer.array(), 0, buffer.position());
                    byte[] reply = packets.toByteArray();
                    // A reply with status 00 carries its data length in the next two bytes: its
                    // packets are joined up to 3 + that length and the rest is padding. Any other
                    // reply is one packet.
                    int whole = reply.length >= 3 && reply[0] == 0
                            ? 3 + ((reply[1] & 0xFF) << 8 | reply[2] & 0xFF) : reply.length;
                    if (reply.length < whole) {
                        continue;
                    }
                    packets.reset();
                    reply = Arrays.copyOf(reply, whole);
                    String hex = StringUtils.convertBytesToHex(reply);
                    LogUtils.d("UsbReader", "Usb recv <== " + hex);
                    handler.setRecvData(reply);
                    handler.setRecvString(hex);
                }
            } catch (TimeoutException e) {
                // still queued: wait for it again
            }
        }
        request.close();
    }
}
