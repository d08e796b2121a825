package com.fentavel.sdk.print;

import android.content.res.AssetManager;
import android.text.Layout;

/**
 * How Printer lays out appended text. The defaults print plain, left-aligned text.
 */
public class PrnStrFormat {
    private int textSize = 24;
    private boolean underline = false;
    private float textScaleX = 1.0f;
    private PrnTextFont font = PrnTextFont.DEFAULT;
    private PrnTextStyle style = PrnTextStyle.NORMAL;
    private AssetManager am;
    private String path;
    private float letterSpacing = 0f;
    private float lineSpacing = 1.0f;
    private Layout.Alignment ali = Layout.Alignment.ALIGN_NORMAL;

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public float getTextScaleX() {
        return textScaleX;
    }

    public void setTextScaleX(float textScaleX) {
        this.textScaleX = textScaleX;
    }

    public PrnTextFont getFont() {
        return font;
    }

    public void setFont(PrnTextFont font) {
        this.font = font;
    }

    public PrnTextStyle getStyle() {
        return style;
    }

    public void setStyle(PrnTextStyle style) {
        this.style = style;
    }

    public AssetManager getAm() {
        return am;
    }

    public void setAm(AssetManager am) {
        this.am = am;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public Layout.Alignment getAli() {
        return ali;
    }

    public void setAli(Layout.Alignment ali) {
        this.ali = ali;
    }
}
