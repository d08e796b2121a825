package com.fentavel.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.print.PrnAlignTypeEnum;
import com.fentavel.sdk.print.PrnFontSizeTypeEnum;
import com.fentavel.sdk.print.PrnSpeedTypeEnum;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextFont;
import com.fentavel.sdk.print.PrnTextStyle;
import com.fentavel.sdk.util.BitmapUtils;
import com.fentavel.sdk.util.PowerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Smartpossdk Printer operation class
 * Call the relevant printer methods through this class
 *
 */
public class Printer {

    private static Printer instance;
    private static SmartPosJni jni;

    /** Print width, default 384 pixels */
    private int paperWidth = 384;
    /** Print height, initialization 273 pixels */
    private int paperHeight = 273;
    private final static int defaultMargin = 50;

    /** Maximum number of bytes sent to the jni layer in one call */
    public int maxChunkSize = 49152;

    private boolean is80mm = false;

    private final List<Bitmap> pendingBitmaps = new ArrayList<Bitmap>();
    private boolean busy = false;

    /**
     * The default constructor
     */
    private Printer() {

        //Drop anything still pending
        if(pendingBitmaps!=null){
            pendingBitmaps.clear();
        }

        //Detect an 80mm printer and adjust the width
        byte[] pInfo = new byte[4];
        // Queries once and, after sdkSysInit, retries once. If both attempts fail, the 58mm
        // defaults stay.
        int iRet = jni.sdkPrnGetInfo(pInfo);
        if(iRet != 0){
            jni.sdkSysInit();
            iRet = jni.sdkPrnGetInfo(pInfo);
        }

        if(iRet == 0) {
            // A non-zero low nibble in byte 0 means an 80mm printer, as documented on getPrnInfo.
            if ((pInfo[0] & 0x0F) != 0) {
                is80mm = true;
                paperWidth = 576;
                paperHeight = 720;
                maxChunkSize = 49152 + 6144; // max data per time
            }
        }

        // After a failed query the buffer is still all zeros, and that is what gets logged.
        Log.d("Debug", "info = "+pInfo[0]+", "+pInfo[1]+", "+pInfo[2]+", "+pInfo[3]);
        Log.d("Debug", "new printer width = "+paperWidth);
    }

    /**
     * Get printer utility class instance
     * @param smartPosJni sdk jni layer instance
     * @return printer utility class instance
     */
    protected static Printer getInstance(SmartPosJni smartPosJni) {
        // jni must be assigned before the instance is built, because the constructor calls into
        // it. It is replaced on every call, even when the instance already exists.
        jni = smartPosJni;
        if(instance == null){
            synchronized (Printer.class){
                if(instance == null){
                    instance = new Printer();
                }
            }
        }
        return instance;
    }

    /**
     * Get print status
     * @return printer status code
     */
    public int getPrinterStatus(){
        return jni.sdkPrnStatus();
    }

    /**
     * Set print speed
     * @param prnSpeed print speed {@link PrnSpeedTypeEnum}
     * @return 0 is successful other error code see
     */
    public int setPrintSpeed(PrnSpeedTypeEnum prnSpeed){
        return jni.sdkPrnSetSpeed(prnSpeed.getType());
    }

    /**
     * Set print gray
     * @param gray gray level
     * @return 0 is successful other error code see
     */
    public int setPrintGray(byte gray){
        return jni.sdkPrnSetGray(gray);
    }

    /**
     * Obtaining printer cover status
     * @param status status buffer
     * @return 0 is successful other error code see
     */
    public int GetPrinterCoverStatus(byte[] status) {
        return jni.sdkPrnGetCoverStatus(status);
    }

    /**
     * Paper forward
     * @param step number of lines to feed
     * @return 0 is successful other error code see
     */
    public int setPrintLine(int step) {
        return jni.sdkPrnPaperForward(step);
    }

    /**
     * Setup font size
     * @param type {@link PrnFontSizeTypeEnum}
     * @return 0 is successful other error code see
     */
    private int setFontSize(PrnFontSizeTypeEnum type) {
        return jni.sdkPrnSetFontSize(type.getType());
    }

    /**
     * Set line spacing
     * @param line Line spacing
     * @return 0 is successful other error code see
     */
    private int setRowGap(int line) {
        return jni.sdkPrnSetRowGap(line);
    }

    /**
     * Setting the type of alignment
     * @param type {@link PrnAlignTypeEnum}
     * @return 0 is successful other error code see
     */
    private int setAlign(PrnAlignTypeEnum type) {
        return jni.sdkPrnSetAlign(type.getType());
    }

    /**
     * Printed text
     * @param str non-empty, a terminating \0 is appended
     * @return 0 is successful other error code see
     */
    public int setPrintString(byte[] str) {
        int size = str.length;
        // Arrays.copyOf pads with 0, so the copy is the input plus one zero byte. An empty array
        // sends only the terminator, and a null array throws NullPointerException.
        byte[] string = Arrays.copyOf(str, size + 1);
        return jni.sdkPrnStr(string);
    }

    /**
     * Additional string print format type
     * Wait until called after setPrintStart print
     */
    public void setPrintAppendString(String str, PrnStrFormat format, int limitWidth){
        StaticLayout staticLayout = createTextLayout(str, format, limitWidth);
        Bitmap bitmap = layoutToBitmap(staticLayout);
        //Waiting for printing
        pendingBitmaps.add(bitmap);
    }

    //Use default
    public void setPrintAppendString(String str, PrnStrFormat format){
        setPrintAppendString(str, format, paperWidth);
    }

    public void setPrintAppendStrings(String[] str, int[] colsWidthAttr, PrnStrFormat[] format){
        setPrintAppendStrings(str, colsWidthAttr, format, paperWidth);
    }

    /**
     * Additional strings formatting types +
     * Wait until called after setPrintStart print
     * @param str Texts of the columns
     * @param colsWidthAttr Scale ratio
     * @param format Text settings
     * @param limitWidth Columns can occupy the total width
     */
    public void setPrintAppendStrings(String[] str, int[] colsWidthAttr, PrnStrFormat[] format, int limitWidth){
        //Determine the size of the array is the same
        int strLen = str.length;
        int widthAttrLen = colsWidthAttr.length;
        int fontParamLen = format.length;

        //length equal execution after otherwise reported an error
        if (strLen != widthAttrLen || strLen != fontParamLen) {
            Log.e("Debug", "Error, Arrays'size is not the same");
            return;
        }

        //The total width of the array
        int totalParts = 0;
        // If every ratio is 0, each share is 0f/0 (NaN), which casts to a width of 0.
        for (int i = 0; i < strLen; i++) {
            totalParts += colsWidthAttr[i];
        }

        //The width of each column according to its share of the total ratio
        int[] widthArr = new int[strLen];
        for (int i = 0; i < strLen; i++) {
            float scale = (float)colsWidthAttr[i] / totalParts;
            // The cast truncates. Ratios {1,2,1} over 384 give 96, 192 and 96; ratios {1,2} over
            // 100 give 33 and 66, leaving one pixel unused at the right.
            widthArr[i] = (int)(scale * limitWidth);
        }

        //Lay out each column with its own width and format
        StaticLayout[] staticLayouts = new StaticLayout[strLen];
        for (int i = 0; i < strLen; i++) {
            staticLayouts[i] = createTextLayout(str[i], format[i], widthArr[i]);
        }

        //Converted into bitmap
        Bitmap[] bmps = new Bitmap[strLen];
        for (int i = 0; i < strLen; i++){
            bmps[i] = layoutToBitmap(staticLayouts[i]);
        }

        //Bitmap merged into a new
        Bitmap result = joinHorizontally(bmps);
        //Waiting for printing
        pendingBitmaps.add(result);
    }

    /**
     * Splicing array of bitmap into a new
     * @param bmps bitmap array
     * @return New bitmap
     */
    private Bitmap joinHorizontally(Bitmap[] bmps){
        int width = 0;
        int height = 0;
        int len = bmps.length;

        for (int i = 0; i < len; i++){
            width += bmps[i].getWidth();
            height = Math.max(height, bmps[i].getHeight());
        }

        // As tall as the tallest column. Shorter columns leave transparent space below them.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // bmps[0] is read unconditionally, so empty arrays pass the length check in the caller and
        // then throw ArrayIndexOutOfBoundsException here.
        canvas.drawBitmap(bmps[0], 0, 0, null);

        int temp = 0;
        // Each column starts at the summed widths of the columns before it: widths 96, 192 and 96
        // land at x 0, 96 and 288.
        for (int i = 1; i < len; i++){
            temp += bmps[i-1].getWidth();
            canvas.drawBitmap(bmps[i], temp, 0, null);
        }

        return result;
    }

    /**
     * StaticLayout转Bitmap
     * @param staticLayout StaticLayout
     * @return bitmap
     */
    private Bitmap layoutToBitmap(StaticLayout staticLayout) {
        int width = staticLayout.getWidth();
        int height = staticLayout.getHeight();
        // Adds two blank rows at the bottom. The translate shifts the text right by one pixel
        // without widening the bitmap, so the rightmost pixel column of the layout falls outside
        // it. drawColor ignores the translate and fills the whole bitmap.
        Bitmap result = Bitmap.createBitmap(width, height + 2, Bitmap.Config.ARGB_8888); //Create a new drawing area
        Canvas canvas = new Canvas(result); //New canvas
        canvas.translate(1, 0); //Shift the drawing one pixel to the right
        canvas.drawColor(Color.WHITE); //Background color changed white
        staticLayout.draw(canvas); //Plot
        return result;
    }

    /**
     * Set the format and create StaticLayout
     * @param text string to be printed
     * @param format PrnStrFormat
     * @param limitWidth Maximum width
     * @return StaticLayout
     */
    private StaticLayout createTextLayout(String text, PrnStrFormat format, int limitWidth){
        //Set font format
        TextPaint feildPaint = new TextPaint();
        feildPaint.setColor(Color.BLACK);
        feildPaint.setTextSize(format.getTextSize());
        feildPaint.setUnderlineText(format.isUnderline());
        feildPaint.setTextScaleX(format.getTextScaleX());

        String tempFont = format.getFont().toString();
        // The PrnTextStyle ordinal is passed as the Typeface style, so that enum's order must
        // match Typeface's NORMAL 0, BOLD 1, ITALIC 2 and BOLD_ITALIC 3. A font that matches no
        // branch and has no path keeps the paint's default typeface.
        if(tempFont.equals(PrnTextFont.DEFAULT.toString()))
            feildPaint.setTypeface(Typeface.create(Typeface.DEFAULT, format.getStyle().ordinal()));
        else if(tempFont.equals(PrnTextFont.DEFAULT_BOLD.toString()))
            feildPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, format.getStyle().ordinal()));
        else if(tempFont.equals(PrnTextFont.MONOSPACE.toString()))
            feildPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, format.getStyle().ordinal()));
        else if(tempFont.equals(PrnTextFont.SANS_SERIF.toString()))
            feildPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, format.getStyle().ordinal()));
        else if(tempFont.equals(PrnTextFont.SERIF.toString()))
            feildPaint.setTypeface(Typeface.create(Typeface.SERIF, format.getStyle().ordinal()));
        else if(format.getAm() != null && !TextUtils.isEmpty(format.getPath())) {
            // An AssetManager with a path takes precedence over a file path. Asset fonts ignore
            // the style.
            feildPaint.setTypeface(Typeface.createFromAsset(format.getAm(), format.getPath()));
        }
        else if(!TextUtils.isEmpty(format.getPath())){
            // A font loaded from a file gets only fake bold; other styles have no effect.
            feildPaint.setTypeface(Typeface.createFromFile(format.getPath()));
            if(format.getStyle() == PrnTextStyle.BOLD) {
                feildPaint.setFakeBoldText(true);
            }
        }

        feildPaint.setLetterSpacing(format.getLetterSpacing());

        //Set the line spacing
        float lineSpacingMultiplier = format.getLineSpacing();

        //set StaticLayout
        return new StaticLayout(text, feildPaint, limitWidth, format.getAli(), lineSpacingMultiplier, 0, false);
    }

    /**
     * Printed QR code
     * Wait until called after setPrintStart print
     * @param str qr core data string
     * @param width QR code width (pixel size)
     * @param height QR code height (pixel size)
     * @param type alignment type { Layout.Alignment.ALIGN_CENTER }
     * @param limitWidth
     */
    public void setPrintAppendQRCode(String str, int width, int height, Layout.Alignment type, int limitWidth){
        Bitmap bmp = createQRCode(str, width, height);
        setPrintAppendBitmap(bmp, type, limitWidth);
    }

    //Use the default
    public void setPrintAppendQRCode(String str, int width, int height, Layout.Alignment type){
        setPrintAppendQRCode(str, width, height, type, paperWidth);
    }

    /**
     * Printed QR code, optionally as a large QR code
     * Wait until called after setPrintStart print
     * @param str qr core data string
     * @param width QR code width (pixel size)
     * @param height QR code height (pixel size)
     * @param isQRCodePage Whether large QR code
     * @param type alignment type { Layout.Alignment.ALIGN_CENTER }
     * @param limitWidth
     */
    public void setPrintAppendQRCode(String str, int width, int height, Layout.Alignment type, int limitWidth,boolean isQRCodePage){
        Bitmap bmp = createQRCode(str, width, height,isQRCodePage);
        setPrintAppendBitmap(bmp, type, limitWidth);
    }

    /**
     * Additional bar code to print
     * Wait until called after setPrintStart print
     * @param contents bar code string
     * @param desiredWidth Bar Code Width
     * @param desiredHeight Bar code length
     * @param displayCode whether text
     * @param alignment alignment type { Layout.Alignment.ALIGN_CENTER }
     * @param format barcode format
     * @param limitWidth
     */
    public void setPrintAppendBarCode(Context context, String contents, int desiredWidth, int desiredHeight, boolean displayCode, Layout.Alignment alignment, BarcodeFormat format, int limitWidth){
        Bitmap bmp = createBarcode(context, contents, desiredWidth, desiredHeight, displayCode, format);
        setPrintAppendBitmap(bmp, alignment, limitWidth);
    }

    //默认
    public void setPrintAppendBarCode(Context context, String contents, int desiredWidth, int desiredHeight, boolean displayCode, Layout.Alignment alignment, BarcodeFormat format){
        setPrintAppendBarCode(context, contents, desiredWidth, desiredHeight, displayCode, alignment, format, paperWidth);
    }

    /**
     * Additional bitmap printed
     * Wait until called after setPrintStart print
     * @param bmp not empty null
     * @param type alignment type { Layout.Alignment.ALIGN_CENTER }
     * @param limitWidth
     */
    public void setPrintAppendBitmap(Bitmap bmp, Layout.Alignment type, int limitWidth) {
        // Generators return null on failure, e.g. for empty QR content, and that failure surfaces
        // here as an exception.
        if(bmp == null){
            throw new RuntimeException("Can't append null bitmap");
        }
        // Wider bitmaps are scaled down to limitWidth. Narrower ones keep their size and are
        // padded with white.
        if(bmp.getWidth() > limitWidth){
            //Scale the bitmap
            bmp = BitmapUtils.scaleBitmap(bmp, limitWidth);
        }

        // The queued strip is always exactly limitWidth wide and as tall as the possibly scaled
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(limitWidth, bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas  = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        if(type == Layout.Alignment.ALIGN_NORMAL){
            canvas.drawBitmap(bmp, 0, 0, null);
        }
        else if(type == Layout.Alignment.ALIGN_CENTER){
            // Example: limitWidth 384 and a 200 px bitmap give 92 px of white on each side.
            int xSpace = (limitWidth - bmp.getWidth()) / 2;
            float x = xSpace > 0 ? xSpace : 0;
            canvas.drawBitmap(bmp, x, 0, null);
        }
        else{
            // Any alignment other than NORMAL or CENTER is flush right: 384 and 200 put the bitmap
            // at x 184.
            float x = (limitWidth - bmp.getWidth()) > 0 ? (limitWidth - bmp.getWidth()) : 0;
            canvas.drawBitmap(bmp, x, 0, null);
        }

        pendingBitmaps.add(bitmap);
    }

    //Use default
    public void setPrintAppendBitmap(Bitmap bmp, Layout.Alignment type){
        setPrintAppendBitmap(bmp, type, paperWidth);
    }

    /**
     * Set printing pixel data
     * @param pixels monochrome dot matrix data
     * @return 0 is successful other error code see
     */
    public int setPrintBitmap(byte[] pixels) {
        return jni.sdkPrnBitmap(pixels, pixels.length);
    }

    /**
     * Print pending print
     * @param limitWidth The width of the print
     * @param reverseColor Reverse black and white, { false }
     * @return 0 is successful other error code see
     */
    public int setPrintStart(int limitWidth, boolean reverseColor) {
        //Consolidated pending printing
        Bitmap totalBitmap = joinPendingBitmaps(limitWidth);

        int iRet;
        // The voltage is off only while sending and is switched back on before returning.
        // setLabelPrintStart repeats the same pairing.
        if (PowerHelper.isZ91()) {
            jni.sdkZ91mVoltsOff(); //Off voltage
        }
        // With this flag set, the whole page goes in one sdkPrnBitmap2 call with mode 0 instead of
        // in chunks. The label path uses mode 1.
        if(Sys.z91Firmware){
            iRet = sendLabelBitmap(totalBitmap, (byte)0, reverseColor);
        } else {
            iRet = sendBitmapChunks(totalBitmap, reverseColor);
        }
        if (PowerHelper.isZ91()) {
            jni.sdkZ91mVoltsOn(); //Open voltage
        }

        //After printing all print pending
        pendingBitmaps.clear();
        return iRet;
    }

    public int setPrintStart(int limitWidth) {
        return setPrintStart(limitWidth, false);
    }

    public int setPrintStart(boolean reverseColor) {
        return setPrintStart(paperWidth, reverseColor);
    }

    public int setPrintStart() {
        return setPrintStart(false);
    }

    // Consolidated pending printing
    private Bitmap joinPendingBitmaps(int limitWidth){
        int width = 0;
        int height = 0;
        for(int i=0; i<pendingBitmaps.size(); i++){
            width = pendingBitmaps.get(i).getWidth();
            height += pendingBitmaps.get(i).getHeight();
        }

        // With nothing queued the height is 0 and Bitmap.createBitmap throws
        // IllegalArgumentException, so at least one append must come before setPrintStart. Items
        // are stacked top to bottom at the left edge, and anything wider than limitWidth is cut
        // off on the right.
        Bitmap total = Bitmap.createBitmap(limitWidth, height, Bitmap.Config.ARGB_8888);
        float x = 0;
        float y = 0;

        Canvas canvas = new Canvas(total);
        // The white fill turns transparent areas, such as those under shorter columns from
        // joinHorizontally, into paper colour before thresholding.
        canvas.drawColor(Color.WHITE);

        for(int i=0; i<pendingBitmaps.size(); i++) {
            canvas.drawBitmap(pendingBitmaps.get(i), x, y, null);
            y += pendingBitmaps.get(i).getHeight();
        }

        return total;
    }

    private Bitmap composePage(int labelWidth, int labelHeight) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // If nothing is queued, the result is a plain white page of the requested size.
        Bitmap pageBitmap = Bitmap.createBitmap(labelWidth, labelHeight, conf);
        Canvas canvas = new Canvas(pageBitmap);
        canvas.drawColor(Color.WHITE);

        float y = 0;
        for (int i = 0; i < pendingBitmaps.size(); ++i) {
            Bitmap bmp = pendingBitmaps.get(i);
            canvas.drawBitmap(bmp, 0, y, null);
            y += bmp.getHeight();
            // The page is exactly labelHeight rows tall, so a bitmap that starts inside it is
            // drawn only in part. The loop stops once the running height passes the label; later
            // queued bitmaps are not drawn, yet the caller still clears them.
            if (y > labelHeight) {
                break;
            }
        }
        return pageBitmap;
    }

    /**
     * Send bitmap (if greater than the maximum value issued in accordance with the most valued)
     * @param bitmap image resource
     * @param reverseColor Reverse black and white
     * @return 0 is successful other error code see
     */
    private int sendBitmapChunks(Bitmap bitmap, boolean reverseColor) {
        int iRet = 0;
        byte[] pixels = toMonochromeBytes(bitmap, reverseColor);
        int length = pixels.length;

        //Upper limit beyond to send piecemeal
        if(length > maxChunkSize){
            //The number of pieces
            int parts = (length - 1) / maxChunkSize + 1;
            for(int i=0; i<parts; i++){
                //The length of the remaining portions
                int size = (i >= parts - 1) ? (length - i * maxChunkSize) : maxChunkSize;
                byte[] chunk = new byte[size];
                System.arraycopy(pixels, i*maxChunkSize, chunk, 0, size);
                // Stops at the first failing chunk and returns its code. Chunks already sent stay
                // sent.
                iRet = setPrintBitmap(chunk);
                if(iRet != 0){
                    return iRet;
                }
            }
            return iRet;
        }
        else{
            return setPrintBitmap(pixels);
        }
    }

    private byte[] toMonochromeBytes(Bitmap bitmap, boolean reverseColor) {
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Bytes per row, rounded up: 384 px gives 48, 576 px gives 72, and 385 px gives 49.
        int column = (width - 1) / 8 + 1;
        byte[] pixels = new byte[column * height];

        int[] rgbPixels = new int[width * height];
        bitmap.getPixels(rgbPixels, 0, width, 0, 0, width, height);

        int argb;
        int red;
        int green;
        int blue;
        byte bit;

        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                // This holds the whole packed ARGB value. Only the RGB bytes are
                // read, so a transparent pixel is judged by its colour bits alone. That is why
                // every canvas that reaches the printer is filled white first.
                argb  = rgbPixels[width * row + col];
                red   = (argb >> 16) & 0xFF;
                green = (argb >> 8)  & 0xFF;
                blue  = argb         & 0xFF;
                bit = pixelToBit(red, green, blue, false, reverseColor);
                // Packs eight pixels per byte with the leftmost pixel in the high bit: column 0
                // sets 0x80, column 7 sets 0x01, and column 8 starts the next byte. Rows never
                // share a byte, so the spare bits at the end of a row whose width is not a
                // multiple of 8 stay 0 (no dot).
                pixels[column * row + col / 8] |= bit << (7 - col % 8);
            }
        }
        return pixels;
    }

    /**
     * Both short overloads pass reverseColor as true, so they always apply the inverted test.
     */
    private byte pixelToBit(int red, int green, int blue, boolean isCut) {
        return pixelToBit(red, green, blue, isCut, true);
    }

    private byte pixelToBit(int red, int green, int blue) {
        return pixelToBit(red, green, blue, false, true);
    }

    private byte pixelToBit(int red, int green, int blue, boolean isCut, boolean reverseColor) {
        // isCut lowers the threshold, so only darker pixels (gray under 95) become dots.
        int baseline = isCut ? 95 : 200;
        double gray = red * 0.299 + green * 0.587 + blue * 0.114;
        // Luminance-weighted gray in the range 0 to 255. Normally a pixel prints a dot when gray
        // is below the baseline: with a baseline of 200, white (255) prints nothing and mid gray
        // (128) prints a dot. reverseColor flips the test to gray above the baseline. Gray exactly
        // equal to the baseline never prints in either mode.
        return (reverseColor ? (int)gray > baseline : (int)gray < baseline) ? (byte)0x01 : (byte)0x00;
    }

    /**
     * Connection byte array
     * @param byte_append Array collection
     * @return Consolidated byte array
     */
    public static byte[] sysCopy(List<byte[]> byte_append) {
        int byte_length = 0;

        for(byte[] bytes : byte_append) {
            // Arrays are joined in list order: lengths 3 and 5 give 8 bytes, with the second array
            // at offset 3. A null element throws NullPointerException.
            byte_length += bytes.length;
        }

        byte[] pic_data = new byte[byte_length];
        int desPosStart = 0;
        for(byte[] bytes : byte_append) {
            System.arraycopy(bytes, 0, pic_data, desPosStart, bytes.length);
            desPosStart += bytes.length;
        }
        return pic_data;
    }

    /**
     * Switch printer Id
     * @param printerId
     * @return 0 is successful other error code see
     */
    public int setZ107PrintId(byte printerId) {
        return jni.sdkSelectPrnId(printerId);
    }

    /**
     * Printed bitmap, default size 192 * 320
     * @param bitmap printer bitmap
     * @return Print status code
     */
    public int setZ107PrintStart(Bitmap bitmap){
        return setZ107PrintStart(bitmap, 192, 320);
    }

    /**
     * Printed bitmap
     * @param bitmap printer bitmap
     * @param limitWidth Limiting width
     * @param limitHeight limit height
     * @return Print status code
     */
    public int setZ107PrintStart(Bitmap bitmap, int limitWidth, int limitHeight) {
        if (bitmap == null) {
            throw new RuntimeException("Can't append null bitmap");
        }

        // Scaled only if it exceeds either limit. The result is drawn at the top left of a white
        // strip that is limitWidth wide.
        if(bitmap.getWidth() > limitWidth || bitmap.getHeight() > limitHeight){
            //Scale the bitmap
            bitmap = BitmapUtils.scaleBitmap(bitmap, limitWidth, limitHeight);
        }

        //Set the background color white
        Bitmap dstBmp = Bitmap.createBitmap(limitWidth, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas  = new Canvas(dstBmp);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);

        // Sent in chunks and never reversed.
        return sendBitmapChunks(dstBmp, false);
    }

    /**
     * Printed label paper (default label size is 360 * 240 pixel width and height)
     * @return print status
     */
    public int setLabelPrintStart() {
        return setLabelPrintStart(360, 240, false);
    }

    /**
     * Printed label paper
     * @param labelWidth
     * @param labelHeight
     * @return print status
     */
    public int setLabelPrintStart(int labelWidth, int labelHeight){
        return setLabelPrintStart(labelWidth, labelHeight, false);
    }

    /**
     * Printed label paper
     * @param labelWidth
     * @param labelHeight
     * @param reverseColor Reverse black and white
     * @return print status
     */
    public int setLabelPrintStart(int labelWidth, int labelHeight, boolean reverseColor) {
        Bitmap bitmap = composePage(labelWidth, labelHeight);
        int iRet;
        if (PowerHelper.isZ91()) {
            jni.sdkZ91mVoltsOff(); //Off voltage
        }
        iRet = sendLabelBitmap(bitmap, (byte)1, reverseColor);
        if (PowerHelper.isZ91()) {
            jni.sdkZ91mVoltsOn(); //Open voltage
        }
        //After printing all print pending
        pendingBitmaps.clear();
        return iRet;
    }

    /**
     * Send a whole bitmap in one call with its line width and height
     * @param bitmap
     * @param mode print mode passed to the jni layer
     * @param reverseColor Reverse black and white
     * @return print status
     */
    private int sendLabelBitmap(Bitmap bitmap, byte mode, boolean reverseColor){
        byte[] pixels = toMonochromeBytes(bitmap, reverseColor);
        int height = bitmap.getHeight();
        // Bytes per row, e.g. 45 for a 360 px wide label. The jni call gets the row width and
        // height instead of a flat length, and the whole image goes in one call without chunking.
        int lineWidth = pixels.length / height;
        return jni.sdkPrnBitmap2(mode, pixels, lineWidth, height, 1000);
    }

    /**
     * Label paper feed point feed
     * @return print status
     */
    public int labelPrintLocationFeed(){
        return jni.sdkLocationkFeed();
    }

    /**
     * Label paper sent forward a distance
     * @param lable forward length
     * @return print status
     */
    public int labelPrintForwardFeed(int lable) {
        return jni.sdkForwardFeed(lable);
    }

    /**
     * Label paper sent forward a distance (default 3)
     * @return print status
     */
    public int labelPrintForwardFeed() {
        return jni.sdkForwardFeed(3);
    }

    /**
     * Label paper backward feeding a distance
     * @param lable Backward feeding distance
     * @return print status
     */
    public int labelPrintBackFeed(int lable) {
        return jni.sdkBackFeed(lable);
    }

    /**
     * Label paper backward feeding a distance (default 10)
     * @return print status
     */
    public int labelPrintBackFeed() {
        return jni.sdkBackFeed(10);
    }
    /**
     * Set print type
     * @param type print type (0x80 and above for the 80mm printer)
     * @return 0 is successful other error code see
     */
    public int setPrintType(byte type) {

        return jni.sdkSetPrnType(type);
    }

    /**
     * Set label length
     * @param height label length
     * @return 0 is successful other error code see
     */
    public int setPrintLabelLength(int height) {
        return jni.sdkSetLabelLength(height);
    }

    /**
     * Print Label (setPrintType((byte)1) setPrintStart() etc.)
     * @param label label bitmap
     * @return status code
     */
    public int printLabel(Bitmap label) {

        // 80mm printers use 0x81 for labels and 0x80 for normal mode; others use 1 and 0. The
        // normal type is restored afterwards whatever the print returned.
        if(is80mm){
            setPrintType((byte)0x81);
        }else {
            setPrintType((byte)1);
        }
        // Appended at full paper width, so anything already queued prints together with the label.
        setPrintAppendBitmap(label, Layout.Alignment.ALIGN_NORMAL, paperWidth);
        int iRet = setPrintStart();
        // Polls at most four times, one second apart, and stops early once the status is no longer
        // -1406. The returned value is setPrintStart's result, not the last status.
        for(int i=0; i<4; i++){ //Wait up to four seconds while the status is -1406
            try {
                Thread.sleep(1000);
            } catch (Exception e){
                e.printStackTrace();
            }

            if(getPrinterStatus() != -1406){
                break;
            }
        }

        if(is80mm){
            setPrintType((byte)0x80);
        }else {
            setPrintType((byte)0); //Reset normal printing mode
        }
        return iRet;
    }

    /**
     * Scale bitmap
     * @param raw original bitmap
     * @param dstWidth target width
     * @param dstHigh target height
     * @return The bitmap after scaling
     */
    private Bitmap scaleTo(Bitmap raw, int dstWidth, int dstHigh) {
        if(raw == null){
            return null;
        }
        int height = raw.getHeight();
        int width = raw.getWidth();
        // Each axis is scaled independently: 200x100 to 400x100 gives factors 2.0 and 1.0, so the
        // aspect ratio is not kept.
        float scaleWidth = (float)dstWidth / (float)width;
        float scaleHeight = (float)dstHigh / (float)height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bitmap = Bitmap.createBitmap(raw, 0, 0, width, height, matrix, false);
        // The input is recycled, so callers must not use the bitmap they passed in afterwards.
        if (!raw.isRecycled()) {
            raw.recycle();
        }
        return bitmap;
    }

    /**
     * Select font library
     * @param fontLib font library
     * @return 0 is successful other error code see
     */
    public int setPrintFontLib(byte fontLib){
        return jni.sdkPrnSetFontLib(fontLib);
    }

    /**
     * Open box
     * @return 0 is successful other error code see
     */
    public int openBox() {
        return jni.sdkOpenBox();
    }

    /**
     * Generating QR codes
     * @param content The content string to encode
     * @param widthPix width of the QR code (pixels)
     * @param heightPix height of the QR code (pixels)
     * @return Bitmap of QR code image
     */
    public static Bitmap createQRCode(String content, int widthPix, int heightPix){
        return createQRCode(content, widthPix, heightPix, false);
    }

    /***
     * Generating QR codes; a large QR code gets a 5 pixel white border and is scaled to widthPix
     * @param content
     * @param widthPix
     * @param heightPix
     * @return
     */
    public static Bitmap createQRCode(String content, int widthPix, int heightPix,boolean isQRCodePage){
        try {
            // Judging empty
            if (content == null || "".equals(content)) {
                return null;
            }

            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // Set the encoding of the string
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Error correction level
            if(isQRCodePage) {
                // Large codes use level Q; otherwise H, the highest recovery level.
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
            }else {
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            }
            // A quiet zone of one module. On the large code path padMatrix replaces it with its
            // own border.
            hints.put(EncodeHintType.MARGIN, 1);

            Bitmap bitMap = null;
            BitMatrix bitMatrix = new QRCodeWriter().encode(content,
            BarcodeFormat.QR_CODE, widthPix, heightPix, hints);

            if(isQRCodePage){
                bitMatrix = padMatrix(bitMatrix,5);
            }
            int[] pixels = new int[bitMatrix.getWidth()  * bitMatrix.getHeight()];
            for (int y = 0; y < bitMatrix.getHeight(); ++y) {
                for (int x = 0; x < bitMatrix.getWidth(); ++x) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * bitMatrix.getWidth() + x] = 0xFF000000;
                    } else {
                        pixels[y * bitMatrix.getWidth() + x] = 0xFFFFFFFF;
                    }
                }
            }
            bitMap = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(),Bitmap.Config.ARGB_8888);
            bitMap.setPixels(pixels, 0, bitMatrix.getWidth(), 0, 0, bitMatrix.getWidth(), bitMatrix.getHeight());

            if (isQRCodePage) {
                // After padding, the large code is scaled to widthPix; heightPix only affects the
                // encoding.
                bitMap = BitmapUtils.scaleBitmap(bitMap, widthPix);
            }

            return bitMap;
        } catch(WriterException e){
            // Encoding failures surface as IllegalArgumentException with the cause attached.
            throw new IllegalArgumentException("CreateQRCode failed", e);
        }
    }

    private static BitMatrix trimMatrix(BitMatrix matrix) {
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }

    //Crop to the code and surround it with a white margin of pad_width
    private static BitMatrix padMatrix(BitMatrix matrix, int pad_width){

        // rec holds left, top, width and height. A 300x300 code with a pad of 5 becomes 310x310
        // with the code starting at 5,5.
        int resize_value = pad_width*2;
        int[] rec = matrix.getEnclosingRectangle();

        int resWidth = rec[2] + resize_value;
        int resHeight = rec[3] + resize_value;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        // Only the interior is copied, so the pad border stays unset and renders white.
        for (int i = pad_width; i < resWidth - pad_width; i++) {
            for (int j = pad_width; j < resHeight - pad_width; j++) {
                if (matrix.get(i - pad_width + rec[0], j - pad_width + rec[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }

    /**
     * A bar or barcode pattern
     *
     * @param context The activity context
     * @param contents contents to encode in the barcode
     * @param desiredWidth desired width
     * @param desiredHeight desired height
     * @param displayCode Whether to display the contents below the barcode
     * @return bitmap
     */
    public Bitmap createBarcode(Context context, String contents, int desiredWidth, int desiredHeight, boolean displayCode, BarcodeFormat format) {

        Bitmap resultBitmap = null;
        if (displayCode) {
            Bitmap barcodeBitmap = null;
            Bitmap codeBitmap = createTextBitmap(contents, desiredWidth, desiredHeight, context);
            try {
                // The barcode gets whatever height is left after the text strip. If encoding
                // fails, barcodeBitmap stays null and stackVertically returns null.
                barcodeBitmap = encodeBarcode(contents,
                        format, desiredWidth, desiredHeight - codeBitmap.getHeight());
            } catch (WriterException e) {
                e.printStackTrace();
            }
            // The barcode generated by the custom method and code into a picture
            resultBitmap = stackVertically(barcodeBitmap, codeBitmap);
        } else {
            try {
                resultBitmap = encodeBarcode(contents, format, desiredWidth,
                        desiredHeight);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        return resultBitmap;
    }

    /**
     * Open the cutter
     * @param type cutter mode
     * @return 0 is successful other error code see
     */
    public int openPrnCutter(byte type){
        return jni.sdkPrnCutter(type);
    }

    /**
     * Get Printer information
     * @param prnInfo byte array[4]
     * 	Byte[0]:bit[0-3] non-zero: 80mm printer
     * 	Byte[1]:bit[0-3] non-zero: support cutter
     * @return 0 is successful other error code see
     */
    public int getPrnInfo(byte[] prnInfo){
        return jni.sdkPrnGetInfo(prnInfo);
    }

    /**
     * Determine whether the printer automatic cutting machine
     */
    public boolean isSuppoerCutter(){
        boolean isCut = false;
        byte[] prnInfo = new byte[4];
        int iRet = getPrnInfo(prnInfo);
        if(iRet != 0){
            jni.sdkSysInit();
            iRet = getPrnInfo(prnInfo);
        }
        // If both queries fail, the buffer stays zero and this reports no cutter.
        if((prnInfo[1] & 0x0F) != 0){
            isCut = true;
        }
        return isCut;
    }

    /**
     * Determine whether the printer is an 80mm or a 58mm printer
     * @return
     */
    public boolean is80MMPrinter(){
        byte[] prnInfo = new byte[4];
        // No retry here, and a failed query also resets the fields to the 58mm values.
        int iRet = jni.sdkPrnGetInfo(prnInfo);
        if(iRet == 0 && ((prnInfo[0] & 0x0F) != 0)){
            is80mm = true;
            paperWidth = 576;
            paperHeight = 720;
            maxChunkSize = 49152 + 6144; // max data per time
        }
        else{
            is80mm = false;
            paperWidth = 384;
            paperHeight = 273;
            maxChunkSize = 49152;
        }
        return is80mm;
    }

    /**
     * Determine whether the device supports an 80mm printer
     * @return
     */
    public boolean isSupport80mmPrinter() {
        boolean isSupport = false;

        byte[] pInfo = new byte[4];
        int iRet = jni.sdkPrnGetInfo(pInfo);
        if(iRet != 0){
            jni.sdkSysInit(); //Initialize and try once more
            iRet = jni.sdkPrnGetInfo(pInfo);
        }
        if(iRet == 0) {
            if ((pInfo[0] & 0x0F) != 0) {
                isSupport = true;
            }
        }

        // Probes by switching to type 0x80 and reading the info again. Type 0 is restored only if
        // the switch itself succeeded.
        if(!isSupport) {
            int result = setPrintType((byte)0x80);
            if (result == 0) {
                iRet = jni.sdkPrnGetInfo(pInfo);
                if(iRet == 0 && ((pInfo[0] & 0x0F) != 0)) {
                    isSupport = true;
                } else {
                    isSupport = false;
                }
                setPrintType((byte)0); //Reset normal printer
            } else {
                isSupport = false;
            }
        }

        return isSupport;
    }

    public void setPrinterWidthType(boolean is80mm) {
        if(is80mm) {
            byte[] pInfo = new byte[4];
            setPrintType((byte)0x80);
            int iRet = jni.sdkPrnGetInfo(pInfo);
            // If the info does not confirm 80mm after the switch, the type stays 0x80 and the
            // width fields keep their previous values.
            if(iRet == 0 && ((pInfo[0] & 0x0F) != 0)){
                this.is80mm = true;
                paperWidth = 576;
                paperHeight = 720;
                maxChunkSize = 49152 + 6144; // max data per time
            }
        } else {
            setPrintType((byte)0);
            this.is80mm = false;
            paperWidth = 384;
            paperHeight = 273;
            maxChunkSize = 49152;
        }
    }

    /**
     * Text is converted bitmap
     *
     * @param contents Barcode content string
     * @param width Specifies the bitmap pixel width
     * @param high Specifies the bitmap pixel height
     * @param context
     * @return
     */
    @SuppressLint("WrongConstant")
    private Bitmap createTextBitmap(String contents, int width, int high, Context
            context) {

        TextView tv = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                width, high);
        tv.setLayoutParams(layoutParams);
        tv.setText(contents);
        tv.setHeight(48);//Set the height of the element
        tv.setTextSize(18f);//Set the text size
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setWidth(width);
        tv.setDrawingCacheEnabled(true);
        tv.setTextColor(Color.BLACK);
        tv.setBackgroundColor(Color.WHITE);
        // The UNSPECIFIED specs let the view take the size fixed by setWidth and setHeight, so the
        // strip is width px wide and 48 px high.
        tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        tv.buildDrawingCache();
        // The returned bitmap is the view's drawing cache.
        return tv.getDrawingCache();
    }



    /**
     * Generate a code bitmap
     *
     * @param options content to encode
     * @param w Specifies the bitmap pixel width
     * @param h Specifies the bitmap pixel height
     * @param code 1 for CODE_128, 2 for QR_CODE
     * @return
     */
    private static Bitmap createCodeBitmap(String options, int w, int h,
                                           int code) {
        BarcodeFormat format = BarcodeFormat.CODE_128;
        // Any code other than 2 encodes as CODE_128. Encoding errors return null.
        if (code == 1)
            format = BarcodeFormat.CODE_128;
        else if (code == 2)
            format = BarcodeFormat.QR_CODE;
        Bitmap codeBitmap = null;
        try {
            codeBitmap = encodeBarcode(options, format, w, h);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return codeBitmap;
    }

    // Barcode pieces splicing
    private static Bitmap stackVertically(Bitmap top, Bitmap bottom) {
        Bitmap b = null;
        if (top != null && bottom != null) {
            // The result is as wide as the top bitmap, so a wider bottom bitmap is cut off. It
            // uses ARGB_4444.
            b = Bitmap.createBitmap(top.getWidth(), top.getHeight()
                    + bottom.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas ref = new Canvas(b);
            ref.drawBitmap(top, 0, 0, null);
            ref.drawBitmap(bottom, 0, top.getHeight(), null);
        }
        return b;
    }

    /**
     * The barcode content string encoded into bitmap,
     *
     * @param contents Barcode content string
     * @param format Encoding
     * @param desiredWidth Desired bar code bitmap width
     * @param desiredHeight Desired bar code bitmap height
     * @return
     */
    private static Bitmap encodeBarcode(String contents, BarcodeFormat format,
                                        int desiredWidth, int desiredHeight) throws WriterException
    {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // Set the encoding of the string
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

        //margin
        hints.put(EncodeHintType.MARGIN, 25);
        final int WHITE = 0xFFFFFFFF;
        final int BLACK = 0xFF000000;
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = writer.encode(contents, format, desiredWidth, desiredHeight,  hints);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    //To determine the string encoding
    private static String detectCharset(CharSequence str) {
        // Returns "UTF-8" if any char is above 255; otherwise returns null, including for empty
        // input.
        for (int i = 0; i < str.length(); i++)
            if (str.charAt(i) > 255)
                return "UTF-8";
        return null;
    }

    public int printEpson(byte[] data){
        return jni.sdkBluePri(data.length, data);
    }
}
