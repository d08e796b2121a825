package com.fentavel.sdk.print;

public enum PrnFontSizeTypeEnum {
    SMALL(16),
    MIDDLE(24),
    LARGE(32);

    private final int type;

    PrnFontSizeTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
