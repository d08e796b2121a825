/*
 * Runs Sys, Printer and FingerprintManager with the model set to Z91 through ShadowBuild before
 * each test. Methods run in name order, a_ then b_ then c_, so the COM link and speed settled
 * first are what the print then uses. Results are checked through the files the terminal writes to
 * SMARTPOS_OUT.
 */
package com.fentavel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Layout;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.fingerprint.FingerprintManager;
import com.fentavel.sdk.fingerprint.FingerprintTest;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;

/**
 * The second stand-in terminal (pom.xml's z91-terminal run): a Z91 whose platform tag picks a COM
 * link, answering at 230400, with an 80mm printer and no finger on the sensor. In order: the
 * connect and update set the link up that the print then uses.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Z91TerminalTest {

    @Before
    public void z91() {
        // Set again before every test, because sdkInit() reads the model to choose COM.
        ShadowBuild.setModel("Z91");
    }

    @Test
    public void a_comLinkFindsTheSpeedAndTheUpdateSwitchesTo460800() throws Exception {
        Sys sys = DriverManager.getInstance().getBaseSysDevice();
        // The first sdkInit() fails, yet it has already picked COM from the model; an explicit COM
        // connect then succeeds at 230400.
        assertNotEquals(0, sys.sdkInit());
        assertEquals(ConnectTypeEnum.COM, Sys.getConnectType());
        assertEquals(0, sys.sdkInit(ConnectTypeEnum.COM));
        assertEquals(230400, sys.getCurSpeed());

        // the terminal moved to 460800: each update loads at 230400 and switches back
        assertEquals(0, sys.setDeviceBaudRate());
        for (int size : new int[]{4000, 1900}) {
            SysTest.Updates update = new SysTest.Updates();
            sys.updateFirmware(new ByteArrayInputStream(SysTest.image(size)), update);
            assertTrue(update.error, update.success);
            assertEquals(460800, sys.getCurSpeed());
            assertArrayEquals(SysTest.image(size), Files.readAllBytes(StandIn.out("firmware.bin").toPath()));
        }

        assertEquals(0, sys.sdkInit(ConnectTypeEnum.COM));
        // Reconnecting after the updates sets the static z91Firmware flag.
        assertTrue(Sys.z91Firmware);
    }

    @Test
    public void b_80mmPrinterTakesRowsOf72BytesAnd48In58mmMode() throws Exception {
        Printer printer = DriverManager.getInstance().getPrinter();
        assertTrue(printer.is80MMPrinter());
        assertTrue(printer.isSupport80mmPrinter());
        printer.setPrintAppendBitmap(PrinterTest.block(100, 30), Layout.Alignment.ALIGN_CENTER);
        assertEquals(0, printer.setPrintStart());
        boolean[][] page = StandIn.pbm("print.pbm");
        // 576 dots, 72 bytes a row, on the 80mm printer.
        assertEquals(576, page[0].length);
        // The centred 100-dot block starts at (576 - 100) / 2 = 238, so columns 238 to 337 hold
        // all 3000 dots and the page has none elsewhere.
        assertEquals(100 * 30, StandIn.dark(page, 238, 0, 338, 30));
        assertEquals(100 * 30, StandIn.dark(page, 0, 0, 576, page.length));

        // switched to 58mm: the terminal takes rows of 48 bytes
        printer.setPrinterWidthType(false);
        byte[] dots = new byte[48 * 2];
        // Bit 0x01 of the last byte of the second 48-byte row is x = 383 in row 1.
        dots[48 + 47] = 0x01;
        assertEquals(0, printer.setPrintBitmap(dots));
        page = StandIn.pbm("print.pbm");
        assertEquals(384, page[0].length);
        assertTrue(page[1][383]);
    }

    @Test
    public void c_captureWithoutAFingerFails() throws Exception {
        FingerprintManager fingerprint = FingerprintManager.getInstance(SmartPosJni.createClass());
        FingerprintTest.Events events = new FingerprintTest.Events();
        fingerprint.open();
        fingerprint.addListener(events);
        // With no finger the capture still reports one image event, carrying a non-zero code and
        // no image data.
        fingerprint.capture(10);
        Object[] image = events.next();
        assertEquals("image", image[0]);
        assertNotEquals(0, image[1]);
        assertNull(image[2]);
        // Clearing the listener leaves the manager without this test's Events.
        fingerprint.clearListener();
    }
}
