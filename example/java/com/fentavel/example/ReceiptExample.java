package com.fentavel.example;

import android.text.Layout;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the SDK: connect, read the terminal's identity, print a receipt with a QR
 * code and look for a card. Robolectric's runner is the Android host that starts it (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

    @Test
    public void run() throws InterruptedException {
        DriverManager driverManager = DriverManager.getInstance();
        Sys sys = driverManager.getBaseSysDevice();
        System.out.println("connect: " + sys.sdkInit());

        String[] firmware = new String[1];
        String[] sn = new String[1];
        sys.getFirmwareVer(firmware);
        sys.getSN(sn);
        System.out.println("firmware: " + firmware[0]);
        System.out.println("SN: " + sn[0]);

        Printer printer = driverManager.getPrinter();
        PrnStrFormat format = new PrnStrFormat();
        format.setTextSize(28);
        printer.setPrintAppendString("Coffee            3.50", format);
        printer.setPrintAppendString("Total             3.50", format);
        printer.setPrintAppendQRCode("ORDER 0001 TOTAL 3.50", 240, 240, Layout.Alignment.ALIGN_CENTER);
        System.out.println("print: " + printer.setPrintStart());

        final CountDownLatch done = new CountDownLatch(1);
        CardReaderManager cards = CardReaderManager.getInstance(SmartPosJni.createClass());
        cards.searchCard(CardReaderTypeEnum.MAG_IC_RF_CARD, 3000, new OnSearchCardListener() {
            @Override
            public void onCardInfo(CardInfoEntity card) {
                System.out.println("card: " + card.getCardExistslot()
                        + (card.getRFuid() == null ? "" : " UID " + StringUtils.convertBytesToHex(card.getRFuid())
                        + " ATR " + StringUtils.convertBytesToHex(card.getAtr())));
                done.countDown();
            }

            @Override
            public void onError(int error) {
                System.out.println("card search: " + error);
                done.countDown();
            }

            @Override
            public void onNoCard(CardReaderTypeEnum type, boolean noCard) {
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }
}
