/*
 * Exercises UsbHandler against a card reader simulated by Robolectric's USB shadows, plus
 * SmartPosJni's USB and bluetooth callbacks. Before each test a device is built, and connect adds
 * it with permission granted. The tests then act as the reader: sent reads each 64-byte packet
 * UsbHandler writes, and reply feeds answers in as padded 64-byte packets. awaitField and
 * recvWhile wait on UsbHandler's private fields or Robolectric's clock, so an answer is handed on
 * before recv looks. UsbHandler comes from getInstance and is closed after every test.
 */
package com.fentavel.sdk.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    private Application app;
    private UsbManager usbManager;
    private UsbDevice reader;
    private UsbHandler usb;

    /** The card reader: vendor 0x0801, product 0x0005, one interface with interrupt IN and OUT. */
    @Before
    public void plugInReader() {
        app = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbInterface hid = new UsbInterface(0, 0, "reader", 3, 0, 0);
        // Interface class 3 is HID. Endpoint 0x81 is IN endpoint 1 and 0x02 is OUT endpoint 2,
        // both interrupt with 64-byte packets.
        hid.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{hid});
        reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0801, 0x0005, 0, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        usb = UsbHandler.getInstance().setContext(app);
    }

    @After
    public void unplug() {
        usb.close();
    }

    private void connect() {
        // The second argument grants permission for the device, so connect gets past its
        // permission check.
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        assertEquals(USBConstants.USB_STATUS_OK, usb.connect());
    }

    private UsbDeviceConnection connection() {
        // Read by reflection from UsbHandler's private field; its shadow is where outgoing and
        // incoming data are exchanged.
        return ReflectionHelpers.getField(usb, "connection");
    }

    /** The next 64-byte packet written to the reader. */
    private byte[] sent() throws Exception {
        byte[] packet = new byte[64];
        // readFully takes exactly one 64-byte packet off the outgoing stream, so tests also call
        // sent just to discard packets they do not check.
        new DataInputStream(shadowOf(connection()).getOutgoingDataStream()).readFully(packet);
        return packet;
    }

    /** The reader answers in 64-byte packets, the last one padded, once UsbReader listens. */
    private void reply(String hex) throws InterruptedException {
        byte[] data = StringUtils.convertHexToBytes(hex);
        for (int offset = 0; offset < data.length; offset += 64) {
            // copyOfRange pads past the end with zeros: reply("a1b2") sends one packet of 0xa1,
            // 0xb2 and 62 zeros.
            byte[] packet = Arrays.copyOfRange(data, offset, offset + 64);
            for (int i = 0; ; i++) {
                try {
                    shadowOf(connection()).writeIncomingData(packet);
                    break;
                } catch (IllegalStateException notListening) {
                    assertTrue(i < 200);
                    Thread.sleep(10);
                }
            }
        }
    }

    /**
     * Robolectric's SystemClock.sleep does not wait, so recv's wait ends at once: the tests let
     * UsbReader hand the answer on before recv looks, and watch UsbHandler's fields for that.
     */
    private void awaitField(String field, Predicate<Object> done) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about five seconds, and fails with the field's
        // name.
        for (int i = 0; !done.test(ReflectionHelpers.getField(usb, field)); i++) {
            assertTrue(field, i < 500);
            Thread.sleep(10);
        }
    }

    /** recv, with the reader's side run at each step of its wait, which only moves Robolectric's clock. */
    private byte[] recvWhile(int overTime, Callable<?> readerSide) throws Exception {
        Class<?> type = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock$Listener");
        // The listener interface is not public, so a dynamic proxy implements it. equals answers
        // by identity so removeListener can find this instance, and every other call runs the
        // reader's side.
        Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : readerSide.call());
        ClassParameter<?> parameter = ClassParameter.from(type, listener);
        ReflectionHelpers.callStaticMethod(ShadowPausedSystemClock.class, "addListener", parameter);
        try {
            return usb.recv(overTime);
        } finally {
            ReflectionHelpers.callStaticMethod(ShadowPausedSystemClock.class, "removeListener", parameter);
        }
    }

    private static <T> CompletableFuture<T> inBackground(Supplier<T> call) {
        // supplyAsync runs the call on the common pool, so a blocking command waits there while
        // the test thread plays the reader.
        return CompletableFuture.supplyAsync(call);
    }

    @Test
    public void connectFindsTheReaderAndFollowsThePlug() throws Exception {
        // Three outcomes in turn: no device attached, attached without permission, and already
        // connected on a second connect.
        assertEquals(USBConstants.USB_NO_USB_DEVICE, usb.connect());
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, false);
        assertEquals(USBConstants.USB_NO_PERMISSION, usb.connect());
        assertFalse(usb.isConnected());
        connect();
        assertTrue(usb.isConnected());
        assertEquals(USBConstants.USB_HAS_CONNECTED, usb.connect());

        // After init the handler reacts to detach and attach broadcasts, which are delivered only
        // when the main looper is idled.
        usb.init();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(usb.isConnected());
        // without autoConn an attach opens nothing, so commands are not sent
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(usb.isConnected());
        usb.setAutoConn(true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        usb.setAutoConn(false);
        assertTrue(usb.isConnected());
        assertTrue(usb.send("01"));
        assertEquals(1, sent()[0]);

        usb.close();
        // After close, checkPermission and connect open the reader again, and send works as
        // before.
        usb.checkPermission();
        assertEquals(USBConstants.USB_STATUS_OK, usb.connect());
        assertTrue(usb.send("02"));
        assertEquals(2, sent()[0]);
    }

    @Test
    public void sendPadsAndRecvRetries() throws Exception {
        connect();
        assertTrue(usb.send(new byte[]{1, 2, 3}));
        assertArrayEquals(Arrays.copyOf(new byte[]{1, 2, 3}, 64), sent());
        reply("a1b2");
        awaitField("recvData", data -> data != null);
        byte[] answer = usb.recv(2000);
        assertEquals((byte) 0xa1, answer[0]);
        // recv returns the whole 64-byte packet, padding included, not just the two bytes the
        // reader sent.
        assertEquals(64, answer.length);

        // no answer: the command goes out again on each retry, then recv gives up
        assertTrue(usb.send("0c"));
        // Discards the first copy of 0x0c; the two asserts below read the copies recv sent again
        // on its retries within 100 ms.
        sent();
        assertNull(usb.recv(100));
        assertEquals(0x0c, sent()[0]);
        assertEquals(0x0c, sent()[0]);

        // the reader misses the first copy and answers the resend, within that attempt's wait
        assertTrue(usb.send("0d"));
        sent();
        // Checking available keeps the reader's side from blocking in sent on clock steps where no
        // resend has been written yet.
        InputStream link = shadowOf(connection()).getOutgoingDataStream();
        byte[] resent = recvWhile(100, () -> {
            if (link.available() > 0) {
                assertEquals(0x0d, sent()[0]);
                reply("9000");
                awaitField("recvData", data -> data != null);
            }
            return null;
        });
        assertEquals((byte) 0x90, resent[0]);
    }

    @Test
    public void framedCommandGetsTheReadersAnswer() throws Exception {
        connect();
        // The command blocks for the reader's answer, so it runs in the background while the test
        // reads the frame and replies.
        CompletableFuture<String> answer = inBackground(() -> usb.getDataWithCipherCode("01 02"));
        byte[] frame = sent();
        // 0x02, then a length of 0x0004 counting the hex digits of "01 02", then the bytes 01 02,
        // then 0x07, the XOR of 00, 04, 01 and 02.
        assertArrayEquals(new byte[]{0x02, 0x00, 0x04, 0x01, 0x02, 0x07, 0x00}, Arrays.copyOf(frame, 7));
        reply("020003aa55ff");
        // The answer is the whole received packet in hex, so the reader's six bytes are followed
        // by padding zeros.
        assertTrue(answer.get(5, TimeUnit.SECONDS).startsWith("020003aa55ff00"));
    }

    @Test
    public void apdusAreWrappedAndTheirAnswersUnwrapped() throws Exception {
        connect();
        // 1024 bytes the reader has not taken yet fill the link, so the APDU waits to go out
        // while the reader's answer arrives.
        usb.send(new byte[1024]);
        CompletableFuture<String> ic = inBackground(() -> usb.icExchangeAPDU("00b0000064"));
        // Waits until lastSent holds a 64-byte packet, the framed APDU, before the reader answers.
        awaitField("lastSent", packet -> ((byte[]) packet).length == 64);
        // READ BINARY of 100 bytes: status 00, length 0x0066, the data and 9000, in two packets
        String read = "5a".repeat(100) + "9000";
        // The reply is 3 + 102 = 105 bytes, so it arrives as one full packet and a second padded
        // with 23 zeros.
        reply("000066" + read);
        awaitField("recvData", data -> data != null);
        // Draining the 1024 filler bytes lets sent reach the APDU packet.
        new DataInputStream(shadowOf(connection()).getOutgoingDataStream()).readFully(new byte[1024]);
        // start, length 0x0014 (hex digits), 0154, slot 00, length 0005, the APDU, XOR
        assertEquals("0200140154000005" + "00b0000064" + "90", StringUtils.convertBytesToHex(Arrays.copyOf(sent(), 14)));
        // icExchangeAPDU drops the status and length and returns exactly the 102 bytes they
        // announce, without padding.
        assertEquals(read, ic.get(5, TimeUnit.SECONDS));

        usb.send(new byte[1024]);
        CompletableFuture<String> rf = inBackground(() -> usb.rfExchangeAPDU("0084000008"));
        awaitField("lastSent", packet -> ((byte[]) packet).length == 64);
        // A first byte of 01 where the status 00 stood makes rfExchangeAPDU return null.
        reply("01");
        awaitField("recvData", data -> data != null);
        new DataInputStream(shadowOf(connection()).getOutgoingDataStream()).readFully(new byte[1024]);
        // The same framing with 5004 and no slot byte: length 0x0012 counts the 18 hex digits
        // after it, and 0xcf is the XOR of every byte after the 0x02.
        assertEquals("02001250040005" + "0084000008" + "cf", StringUtils.convertBytesToHex(Arrays.copyOf(sent(), 13)));
        assertNull(rf.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void driverLibraryCallsBackOverUsbAndBluetooth() throws Exception {
        SmartPosJni jni = SmartPosJni.createClass();
        connect();
        // The bytes go out through UsbHandler, so they appear on the shadow connection.
        assertEquals(0, jni.sdkOnUsbSend(new byte[]{0x55, 0x66}));
        assertEquals(0x66, sent()[1]);
        reply("7788");
        awaitField("recvData", data -> data != null);
        assertEquals(0x77, jni.sdkOnUsbRecv(100)[0]);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice terminal = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Set.of(terminal));
        // The test expects the library's bluetooth send to come out of this socket's sink.
        BluetoothSocket socket = terminal.createRfcommSocketToServiceRecord(UUID.randomUUID());
        assertEquals(0, jni.sdkOnBluetoothSend(new byte[]{0x10, 0x20, 0x30}));
        byte[] received = new byte[3];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(received);
        assertArrayEquals(new byte[]{0x10, 0x20, 0x30}, received);
        // With nothing fed, receive gives null after its 50 ms wait. Once two bytes are fed it
        // returns exactly those two, unlike the 64-byte USB packets.
        assertNull(jni.sdkOnBluetoothRecv(50));
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{0x41, 0x42});
        assertArrayEquals(new byte[]{0x41, 0x42}, jni.sdkOnBluetoothRecv(1000));
    }
}
