package com.fentavel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Layout;

import com.fentavel.sdk.print.PrnSpeedTypeEnum;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextStyle;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    private Printer printer;

    @Before
    public void start() {
        printer = DriverManager.getInstance().getPrinter();
        // cut whatever an earlier test printed, so print.pbm holds this test's print alone
        printer.openPrnCutter((byte) 0);
    }

    static String decode(boolean[][] dots, BarcodeFormat format) throws NotFoundException {
        int height = dots.length;
        int width = dots[0].length;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = dots[y][x] ? Color.BLACK : Color.WHITE;
            }
        }
        return decode(pixels, width, height, format);
    }

    static String decode(Bitmap bitmap, BarcodeFormat format) throws NotFoundException {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return decode(pixels, bitmap.getWidth(), bitmap.getHeight(), format);
    }

    static String decode(int[] pixels, int width, int height, BarcodeFormat format) throws NotFoundException {
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = Map.of(DecodeHintType.POSSIBLE_FORMATS, List.of(format),
                DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return new MultiFormatReader().decode(image, hints).getText();
    }

    static Bitmap block(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    @Test
    public void controlAndStatusReachThePrinter() throws IOException {
        byte[] cover = new byte[1];
        assertEquals(0, printer.getPrinterStatus());
        assertEquals(0, printer.GetPrinterCoverStatus(cover));
        assertEquals(1, cover[0]);
        assertEquals(0, printer.setPrintSpeed(PrnSpeedTypeEnum.HIGH_SPEED));
        assertEquals(0, printer.setPrintGray((byte) 3));
        assertEquals(0, printer.setPrintFontLib((byte) 1));
        assertEquals(0, printer.setPrintType((byte) 0));
        assertEquals(0, printer.setPrintLabelLength(240));
        assertEquals(0, printer.setPrintLine(30));
        assertEquals(30, StandIn.pbm("print.pbm").length);
        assertEquals(0, printer.openBox());
        assertEquals(0, printer.setZ107PrintId((byte) 1));
        assertEquals(0, printer.setZ107PrintId((byte) 0));
        assertEquals(0, printer.openPrnCutter((byte) 1));
        assertTrue(StandIn.text("printer.log").endsWith("feed 30\nbox 1\nprinter 1\nprinter 0\ncut 1\n"));
    }

    @Test
    public void rawStringIsPrintedAsText() throws IOException {
        assertEquals(0, printer.setPrintString("Thank you".getBytes()));
        assertTrue(StandIn.text("print.txt").endsWith("Thank you\n"));
    }

    @Test
    public void composedReceiptPrintsAsDotRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrnStrFormat plain = new PrnStrFormat();
        PrnStrFormat bold = new PrnStrFormat();
        bold.setTextSize(32);
        bold.setStyle(PrnTextStyle.BOLD);
        bold.setAli(Layout.Alignment.ALIGN_CENTER);
        printer.setPrintAppendStrings(new String[]{"1", "2", "3"}, new int[]{1, 2, 1},
                new PrnStrFormat[]{plain, plain, plain});
        printer.setPrintAppendString("RECEIPT", bold);
        printer.setPrintAppendString("Coffee 3.50", plain);
        printer.setPrintAppendQRCode("ORDER-0001", 200, 200, Layout.Alignment.ALIGN_CENTER);
        printer.setPrintAppendBarCode(context, "12345678", 300, 120, true, Layout.Alignment.ALIGN_CENTER,
                BarcodeFormat.CODE_128);
        printer.setPrintAppendBitmap(block(40, 20), Layout.Alignment.ALIGN_OPPOSITE);
        assertEquals(0, printer.setPrintStart());

        boolean[][] page = StandIn.pbm("print.pbm");
        int height = page.length;
        assertEquals(384, page[0].length);
        assertEquals("ORDER-0001", decode(page, BarcodeFormat.QR_CODE));
        assertEquals("12345678", decode(page, BarcodeFormat.CODE_128));
        // The columns start at 0, 96 and 288 (ratios 1:2:1 of 384): a digit each, white between.
        assertTrue(StandIn.dark(page, 0, 0, 30, 30) > 20);
        assertEquals(0, StandIn.dark(page, 30, 0, 96, 30));
        assertTrue(StandIn.dark(page, 96, 0, 126, 30) > 20);
        assertEquals(0, StandIn.dark(page, 126, 0, 288, 30));
        assertTrue(StandIn.dark(page, 288, 0, 318, 30) > 20);
        // The bitmap sits at the right edge of the last 20 rows.
        assertEquals(40 * 20, StandIn.dark(page, 344, height - 20, 384, height));
        assertEquals(0, StandIn.dark(page, 0, height - 20, 344, height));

        // The same receipt reversed, and sent in chunks of 1000 bytes, which split rows: white dots
        // turn black.
        printer.openPrnCutter((byte) 0);
        printer.maxChunkSize = 1000;
        printer.setPrintAppendStrings(new String[]{"1", "2", "3"}, new int[]{1, 2, 1},
                new PrnStrFormat[]{plain, plain, plain});
        assertEquals(0, printer.setPrintStart(true));
        printer.maxChunkSize = 49152;
        boolean[][] reversed = StandIn.pbm("print.pbm");
        assertEquals(30 * 66, StandIn.dark(reversed, 30, 0, 96, 30));
        assertEquals(30 * 30 - StandIn.dark(page, 0, 0, 30, 30), StandIn.dark(reversed, 0, 0, 30, 30));
    }

    @Test
    public void rawDotsAndTheZ107Printer() throws IOException {
        byte[] dots = new byte[48 * 2];
        dots[0] = (byte) 0x80;
        dots[48 + 47] = 0x01;
        assertEquals(0, printer.setPrintBitmap(dots));
        boolean[][] page = StandIn.pbm("print.pbm");
        assertTrue(page[0][0]);
        assertTrue(page[1][383]);
        assertEquals(2, StandIn.dark(page, 0, 0, 384, 2));

        printer.setZ107PrintId((byte) 1);
        assertEquals(0, printer.setZ107PrintStart(block(100, 50)));
        printer.setZ107PrintId((byte) 0);
        page = StandIn.pbm("print.pbm");
        assertEquals(192, page[0].length);
        assertEquals(50, page.length);
        assertEquals(100 * 50, StandIn.dark(page, 0, 0, 192, 50));
    }

    @Test
    public void labelsPrintAtTheLabelSize() throws IOException {
        printer.setPrintAppendBitmap(block(100, 60), Layout.Alignment.ALIGN_NORMAL, 360);
        assertEquals(0, printer.setLabelPrintStart(360, 240));
        boolean[][] label = StandIn.pbm("label.pbm");
        assertEquals(240, label.length);
        assertEquals(360, label[0].length);
        assertEquals(100 * 60, StandIn.dark(label, 0, 0, 360, 240));

        assertEquals(0, printer.labelPrintLocationFeed());
        assertEquals(0, printer.labelPrintForwardFeed());
        assertEquals(0, printer.labelPrintBackFeed(12));
        assertTrue(StandIn.text("printer.log").endsWith("label forward 3\nlabel back 12\n"));

        assertEquals(0, printer.printLabel(block(384, 40)));
        assertEquals(384 * 40, StandIn.dark(StandIn.pbm("print.pbm"), 0, 0, 384, 40));
    }

    @Test
    public void codesDecodeToTheirContent() throws Exception {
        Bitmap qr = Printer.createQRCode("https-free text 42", 200, 200);
        assertEquals("https-free text 42", decode(qr, BarcodeFormat.QR_CODE));
        Bitmap large = Printer.createQRCode("LARGE", 300, 300, true);
        assertEquals(300, large.getWidth());
        assertEquals("LARGE", decode(large, BarcodeFormat.QR_CODE));
        Context context = RuntimeEnvironment.getApplication();
        Bitmap withText = printer.createBarcode(context, "ABC-123", 300, 120, true, BarcodeFormat.CODE_128);
        assertEquals(120, withText.getHeight());
        assertEquals("ABC-123", decode(withText, BarcodeFormat.CODE_128));
        Bitmap plain = printer.createBarcode(context, "ABC-123", 300, 80, false, BarcodeFormat.CODE_128);
        assertEquals(80, plain.getHeight());
        assertEquals("ABC-123", decode(plain, BarcodeFormat.CODE_128));
    }

    @Test
    public void printerDetectionReadsThePrinterInfo() throws IOException {
        byte[] info = new byte[4];
        assertEquals(0, printer.getPrnInfo(info));
        assertArrayEquals(new byte[]{0, 1, 0, 0}, info);
        assertTrue(printer.isSuppoerCutter());
        assertFalse(printer.is80MMPrinter());
        assertFalse(printer.isSupport80mmPrinter());
        printer.setPrinterWidthType(true);
        printer.setPrinterWidthType(false);
        printer.setPrintAppendBitmap(block(10, 10), Layout.Alignment.ALIGN_NORMAL);
        printer.setPrintStart();
        assertEquals(384, StandIn.pbm("print.pbm")[0].length);
    }

    @Test
    public void escPosPassesThroughAndArraysJoin() throws IOException {
        byte[] escPos = {0x1b, 0x40, 0x41, 0x0a};
        assertEquals(0, printer.printEpson(escPos));
        byte[] sent = Files.readAllBytes(StandIn.out("escpos.bin").toPath());
        assertArrayEquals(escPos, Arrays.copyOfRange(sent, sent.length - 4, sent.length));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Printer.sysCopy(List.of(new byte[]{1, 2}, new byte[]{3, 4, 5})));
    }
}
