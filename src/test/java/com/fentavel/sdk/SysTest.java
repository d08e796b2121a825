/*
 * Exercises Sys against the terminal whose output lands in SMARTPOS_OUT: links and serial speed,
 * identity and keys, power, the external port, firmware and font updates, Android broadcasts and
 * service binds, and the customer display. Each test starts from a fresh sdkInit() on the default
 * link, so a test that moves to another link or speed leaves the undoing to the next @Before.
 * Updates turns listener callbacks into fields that the assertions read after the call returns.
 * image() gives repeatable data, so what the terminal stored can be compared with a second copy.
 */
package com.fentavel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.fentavel.customized.SilenceService;
import com.fentavel.sdk.util.LogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SysTest {

    /**
     * Fetched again and reconnected before every test.
     */
    private Sys sys;

    @Before
    public void connect() {
        sys = DriverManager.getInstance().getBaseSysDevice();
        // A non-zero status here fails every test, since all later calls need a live link.
        assertEquals(0, sys.sdkInit());
    }

    /** Records what an update reports. */
    static class Updates implements Sys.UpdateListener {
        final List<Long> progress = new ArrayList<>();
        long total;
        boolean success;
        /**
         * Only the last message is kept; errors counts every report, so a test can tell one
         * failure from several.
         */
        String error;
        int errors;

        public void onSuccess() { success = true; }

        public void onProgressChange(long progress, long total) {
            this.progress.add(progress);
            this.total = total;
        }

        public void onError(int error, String msg) {
            this.error = msg;
            errors++;
        }
    }

    /**
     * Seeding Random with the size makes image(n) the same bytes on every call, so expected data
     * is simply built again; e.g. image(2500) sent and image(2500) read back compare equal.
     */
    static byte[] image(int size) {
        byte[] image = new byte[size];
        new Random(size).nextBytes(image);
        return image;
    }

    @Test
    public void connectPicksTheLinkFromThePlatformTag() {
        // Before any explicit choice, the platform tag selects SPI.
        assertEquals(ConnectTypeEnum.SPI, Sys.getConnectType());
        assertEquals(0, sys.sdkInitialize(ConnectTypeEnum.USB));
        // getConnectType is static and follows the last connect, whether sdkInitialize or sdkInit
        // made it.
        assertEquals(ConnectTypeEnum.USB, Sys.getConnectType());
        assertEquals(0, sys.sdkInit(ConnectTypeEnum.SPI));
        // Ending on SPI keeps the link that the other tests expect.
        assertEquals(ConnectTypeEnum.SPI, Sys.getConnectType());
    }

    @Test
    public void serialSpeedMustMatchTheTerminalOnACom() {
        assertEquals(0, sys.setUartName("/dev/ttyS3"));
        assertEquals(0, sys.setUartSpeed(115200));
        // The speed reads back as set even before any COM connect.
        assertEquals(115200, sys.getCurSpeed());
        // At 115200 the terminal does not answer, so the COM connect fails; it succeeds only once
        // the speed is 460800.
        assertNotEquals(0, sys.sdkInitialize(ConnectTypeEnum.COM));
        assertEquals(0, sys.setUartSpeed(460800));
        assertEquals(0, sys.sdkInitialize(ConnectTypeEnum.COM));
        assertEquals(0, sys.setDeviceBaudRate());
        assertEquals(0, sys.sdkInit());
    }

    @Test
    public void uartPassThroughEchoes() {
        byte[] recv = new byte[32];
        int[] len = new int[1];
        // The terminal echoes the frame: len[0] gets 3 and recv holds the same bytes in order.
        assertEquals(0, sys.sdkSendAndRecv(new byte[]{0x02, 0x10, 0x20}, recv, len));
        assertEquals(3, len[0]);
        assertEquals(0x20, recv[2]);
    }

    @Test
    public void identityComesFromTheTerminal() {
        String[] value = new String[1];
        assertEquals(0, sys.getBaseSdkVer(value));
        assertEquals("B4.5.6", value[0]);
        assertEquals("V1.9.4_R250117", sys.getSdkVersion());
        assertEquals(0, sys.getPid(value));
        assertEquals("ABCDEFGH12345678", value[0]);
        assertEquals(0, sys.getSN(value));
        assertEquals("12345678", value[0]);
        assertEquals(0, sys.getDevName(value));
        assertEquals("Z70_POS GX03", value[0]);
        assertEquals(0, sys.getHardwareVer(value));
        assertEquals("KS3662-P0-V1.0", value[0]);
        // 36 characters go in and only the first 30 come back: "SHOP-0042-" plus the letters A to
        // T.
        assertEquals(0, sys.setCustomSn("SHOP-0042-ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        assertEquals(0, sys.getCustomSn(value));
        assertEquals("SHOP-0042-ABCDEFGHIJKLMNOPQRST", value[0]);
    }

    @Test
    public void randomBytesDiffer() {
        byte[] first = sys.getRandom((byte) 16);
        assertEquals(16, first.length);
        assertFalse(java.util.Arrays.equals(first, sys.getRandom((byte) 16)));
    }

    @Test
    public void keysAreKeptAndTheUnlockIsRefused() {
        byte[] key = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
                (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff};
        byte[] newKey = image(16);
        // These loaders accept any 16-byte key and answer 0; only the public key is read back
        // below.
        assertEquals(0, sys.sdkInitWithParam(image(16)));
        assertEquals(0, sys.DevInitWithParam(image(16)));
        assertEquals(0, sys.SetSCP03Key(image(16), image(16)));
        // The length travels in a one-element int array; readPubKey then sets len to 64 and fills
        // the first 64 bytes of the 256-byte buffer.
        assertEquals(0, sys.downloadPubKey(new int[]{64}, image(64)));
        int[] len = new int[1];
        byte[] pub = new byte[256];
        assertEquals(0, sys.readPubKey(len, pub));
        assertEquals(64, len[0]);
        assertArrayEquals(image(64), java.util.Arrays.copyOf(pub, 64));

        // The customer key starts as the bytes 00, 11 up to ff; any other key is refused.
        assertEquals(0, sys.verifyCustomerKey(key));
        assertNotEquals(0, sys.verifyCustomerKey(newKey));
        // modifyCustomerKey takes the current key first: with the arguments swapped it fails and
        // the key stays unchanged.
        assertNotEquals(0, sys.modifyCustomerKey(newKey, key));
        assertEquals(0, sys.modifyCustomerKey(key, newKey));
        assertEquals(0, sys.verifyCustomerKey(newKey));
        // Restoring the first key matters, because later verifies, here or in another test, check
        // against it.
        assertEquals(0, sys.modifyCustomerKey(newKey, key));

        byte[] challenge = new byte[8];
        // requestUnlock fills the 8-byte challenge, and handing that same challenge straight back
        // to unlock is refused.
        assertEquals(0, sys.requestUnlock(challenge));
        assertNotEquals(0, sys.unlock(8, challenge));
    }

    @Test
    public void statusInfoAndPower() {
        byte[] status = new byte[8];
        assertEquals(0, sys.getSpStatus(status));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, status);
        byte[] info = new byte[32];
        byte[] infoLen = new byte[1];
        assertEquals(0, sys.setDeviceInfo("POS-7".getBytes(), 5));
        // infoLen[0] returns the stored length, 5, so the text is rebuilt from exactly that many
        // bytes.
        assertEquals(0, sys.getDeviceInfo(info, infoLen));
        assertEquals("POS-7", new String(info, 0, infoLen[0]));
        byte[] printerInfo = new byte[4];
        assertEquals(0, sys.getPrinterInfo(printerInfo));
        assertArrayEquals(new byte[]{0, 1, 0, 0}, printerInfo);

        assertEquals(0, sys.sysPowerOff());
        // While powered off the terminal answers no query, so the firmware read fails until
        // sysPowerOn.
        assertNotEquals(0, sys.getFirmwareVer(new String[1]));
        assertEquals(0, sys.sysPowerOn());
        // Cutting Bluetooth power makes the firmware read fail the same way, and power must be
        // back before the next test connects.
        assertEquals(0, sys.bluetoothDeivcePoweroff());
        assertNotEquals(0, sys.getFirmwareVer(new String[1]));
        assertEquals(0, sys.sysPowerOn());
        assertEquals(0, sys.spiTest());
        sys.showLog(true);
        // showLog(true) turns the LogUtils debug switch on and showDetailLog(false) turns it off.
        assertTrue(LogUtils.isDebug());
        sys.debugHexMsg(new byte[0], new byte[]{1, 2}, 2);
        sys.showDetailLog(false);
        assertFalse(LogUtils.isDebug());
    }

    @Test
    public void externalPortSendsAndReceives() {
        byte[] portStatus = new byte[5];
        byte[] data = new byte[64];
        int[] len = new int[1];
        assertEquals(0, sys.setExternalPort((byte) 1, 115200, portStatus));
        // Data already waiting on the opened port is read first; after that, what is sent comes
        // back on the next receive.
        assertEquals(0, sys.externalPortRcv(len, data));
        assertEquals("Hello", new String(data, 0, len[0]));
        assertEquals(0, sys.externalPortSend(3, "abc".getBytes()));
        assertEquals(0, sys.externalPortRcv(len, data));
        assertEquals("abc", new String(data, 0, len[0]));
        // Port 0 at speed 0 closes the port again.
        assertEquals(0, sys.setExternalPort((byte) 0, 0, portStatus));
    }

    @Test
    public void firmwareUpdateArrivesWholeOrReportsTheFailedStep() throws IOException {
        Updates update = new Updates();
        sys.updateFirmware(new ByteArrayInputStream(image(2500)), update);
        assertTrue(update.error, update.success);
        // Progress comes once per 1024-byte block and once for the tail: 2500 bytes give 1024,
        // 2048, then 2500.
        assertEquals(List.of(1024L, 2048L, 2500L), update.progress);
        assertEquals(2500, update.total);
        assertArrayEquals(image(2500), Files.readAllBytes(StandIn.out("firmware.bin").toPath()));

        File file = StandIn.out("image.bin");
        // The File overload reads the image from disk; 700 bytes fit in one block.
        Files.write(file.toPath(), image(700));
        update = new Updates();
        sys.updateFirmware(file, update);
        assertTrue(update.success);
        assertArrayEquals(image(700), Files.readAllBytes(StandIn.out("firmware.bin").toPath()));

        update = new Updates();
        sys.updateFirmware(new ByteArrayInputStream(new byte[0]), update);
        // An empty stream is refused before any transfer, with this message.
        assertEquals("File does not exist", update.error);

        // A stream that breaks after its first 1024 bytes: the update ends with that one error.
        update = new Updates();
        sys.updateFirmware(new FilterInputStream(new ByteArrayInputStream(image(2000))) {
            boolean readOnce;

            @Override
            public int read(byte[] b) throws IOException {
                // FilterInputStream.read(byte[]) goes through read(b, 0, b.length), so only this
                // override counts calls, and the second read throws.
                if (readOnce) throw new IOException("read failed");
                readOnce = true;
                return super.read(b);
            }
        }, update);
        assertEquals("read failed", update.error);
        // A read failure ends the update with exactly one onError and no onSuccess.
        assertEquals(1, update.errors);
        assertFalse(update.success);

        // A stream that announces more than it holds: the terminal's data check refuses it.
        update = new Updates();
        sys.updateFirmware(new FilterInputStream(new ByteArrayInputStream(image(100))) {
            @Override
            public int available() {
                // available() claims 200 bytes while 100 follow, and the mismatch shows up as the
                // terminal's CheckData error rather than as a read error.
                return 200;
            }
        }, update);
        assertEquals("CheckData", update.error);

        // A terminal that does not answer: the boot jump fails before and after the power cycle.
        sys.setUartSpeed(115200);
        sys.sdkInitialize(ConnectTypeEnum.COM);
        update = new Updates();
        sys.updateFirmware(new ByteArrayInputStream(image(10)), update);
        assertEquals("JumpBoot", update.error);
        sys.setUartSpeed(460800);
    }

    @Test
    public void bluetoothTerminalUpdateChecksTheImage() throws IOException {
        Updates update = new Updates();
        sys.bluetoothDeviceUpdateFirmware(new ByteArrayInputStream(image(1500)), update);
        assertTrue(update.success);
        // Same block rule: 1500 bytes give 1024, then 1500.
        assertEquals(List.of(1024L, 1500L), update.progress);
        assertArrayEquals(image(1500), Files.readAllBytes(StandIn.out("firmware.bin").toPath()));
    }

    @Test
    public void fontLibraryUpdateLoadsTheFontImage() throws IOException {
        Updates update = new Updates();
        sys.updateFontLib(new ByteArrayInputStream(image(3000)), update);
        assertTrue(update.success);
        // Only the last report is checked, and it must equal the full 3000 bytes.
        assertEquals(3000L, (long) update.progress.get(update.progress.size() - 1));
        assertArrayEquals(image(3000), Files.readAllBytes(StandIn.out("fontlib.bin").toPath()));
    }

    @Test
    public void systemBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        sys.setSystemClock(app, "20261216");
        sys.installApp2(app, "/sdcard/a.apk");
        sys.installApp2NoAuth(app, "/sdcard/b.apk");
        sys.uninstallApp2(app, "com.shop.app");
        sys.resetSettingsPin(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly five broadcasts, one per call, in call order.
        assertEquals(5, sent.size());
        assertEquals("com.android.action.SYSTEMTIME", sent.get(0).getAction());
        assertEquals("20261216", sent.get(0).getStringExtra("systemtime"));
        assertEquals("com.android.action.SILENCE_INSTALL", sent.get(1).getAction());
        assertEquals("/sdcard/a.apk", sent.get(1).getStringExtra("installpath"));
        // installApp2 sends no installauth extra; installApp2NoAuth adds it.
        assertFalse(sent.get(1).hasExtra("installauth"));
        assertEquals("silenceinstall", sent.get(2).getStringExtra("installauth"));
        assertEquals("com.shop.app", sent.get(3).getStringExtra("packagename"));
        assertEquals("com.android.settings.pin", sent.get(4).getAction());
    }

    /** installApp blocks until the service connects, which happens on the main looper. */
    private int offMainThread(java.util.function.IntSupplier call) throws InterruptedException {
        // MIN_VALUE stays if the call throws on the worker thread, which then fails the caller's
        // assertEquals.
        AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        Thread thread = new Thread(() -> result.set(call.getAsInt()));
        thread.start();
        while (thread.isAlive()) {
            // The test thread owns the main looper, so it must keep idling it in 10 ms slices
            // while the worker waits; a plain join would hang both.
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        return result.get();
    }

    /**
     * The timeout bounds a bind that never connects.
     */
    @Test(timeout = 30000)
    public void silentInstallGoesThroughTheSilenceService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering the component lets bindService connect to a real SilenceService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.fentavel.customized", "com.fentavel.customized.SilenceService"),
                new SilenceService(app));
        File apk = StandIn.out("shop.apk");
        // The file only has to exist: this path installs with 0, while a missing path gives
        // NOT_FOUND.
        Files.write(apk.toPath(), new byte[]{0x50, 0x4b});

        assertEquals(0, offMainThread(() -> sys.installApp(app, apk.getPath())));
        assertEquals(SilenceService.NOT_FOUND, offMainThread(() -> sys.installApp(app, "/no/such.apk")));
        // Uninstalling the app's own package succeeds; an unknown package gives NOT_FOUND.
        assertEquals(0, offMainThread(() -> sys.uninstallApp(app, app.getPackageName())));
        assertEquals(SilenceService.NOT_FOUND, offMainThread(() -> sys.uninstallApp(app, "com.not.installed")));

        // the service drops; on the main thread, where its connection comes, the call binds again
        // without waiting and answers -1, and the next call goes through
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        long start = System.nanoTime();
        assertEquals(-1, sys.installApp(app, apk.getPath()));
        // The 10 s bound fails the test if the main-thread call waited for the connection.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
        // Idling delivers the new connection, after which the same call succeeds.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sys.installApp(app, apk.getPath()));
    }

    @Test
    public void customerDisplayShowsBitmapsAndText() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(128, 16, Bitmap.Config.ARGB_8888);
        // A 128 by 16 white bitmap with an 8 by 8 black square in the top left corner.
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        assertEquals(0, sys.showBitmapOnLcd(bitmap, false));
        boolean[][] lcd = StandIn.pbm("lcd.pbm");
        assertEquals(16, lcd.length);
        assertEquals(64, StandIn.dark(lcd, 0, 0, 8, 8));
        // All 64 dark dots lie in the square: with dithering off, white gives no dot at all.
        assertEquals(64, StandIn.dark(lcd, 0, 0, 128, 16));

        // orange of mid gray level (130), with no blue
        bitmap.eraseColor(Color.rgb(200, 120, 0));
        // With the flag true the colour is dithered; a plain threshold would make the screen all
        // black or all white.
        assertEquals(0, sys.showBitmapOnLcd(bitmap, true));
        int dots = StandIn.dark(StandIn.pbm("lcd.pbm"), 0, 0, 128, 16);
        // The bounds are a quarter and three quarters of the 2048 dots, that is 512 and 1536.
        assertTrue("dithered orange is part black, part white: " + dots, dots > 128 * 16 / 4 && dots < 128 * 16 * 3 / 4);

        assertEquals(0, sys.showStringOnLcd(1, 2, "Total 3.50", true));
        // lcd.txt holds the two position arguments, comma-separated, then the text and a newline.
        assertEquals("1,2 Total 3.50\n", StandIn.text("lcd.txt"));
        assertEquals(0, sys.showLcdMainScreen());
        // The main screen call replaces lcd.txt rather than appending to it.
        assertEquals("main screen\n", StandIn.text("lcd.txt"));
    }
}
