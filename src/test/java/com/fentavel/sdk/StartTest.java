/*
 * Checks that DriverManager and the per-device getInstance(jni) factories hand back the same
 * objects on every call, and that a Sys fetched this way already talks to the terminal: it returns
 * 0 and fills its one-slot array with the firmware version.
 */
package com.fentavel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.card.CardReaderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void driverManagerHandsOutTheDevicesOnOneJni() {
        DriverManager manager = DriverManager.getInstance();
        Sys sys = manager.getBaseSysDevice();
        Printer printer = manager.getPrinter();
        SmartPosJni jni = SmartPosJni.createClass();

        assertSame(manager, DriverManager.getInstance());
        assertSame(sys, Sys.getInstance(jni));
        assertSame(printer, Printer.getInstance(jni));
        assertSame(CardReaderManager.getInstance(jni).getICCard(), CardReaderManager.getInstance(jni).getICCard());
        // The value comes back through a one-element array, while the int return is the status, 0
        // on success.
        String[] version = new String[1];
        assertEquals(0, sys.getFirmwareVer(version));
        assertEquals("F1.2.3", version[0]);
    }
}
