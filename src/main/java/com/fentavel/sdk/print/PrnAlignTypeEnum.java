package com.fentavel.sdk.print;

public enum PrnAlignTypeEnum {
    LEFT((byte) 0),
    CENTER((byte) 1),
    RIGHT((byte) 2);

    private final byte type;

    PrnAlignTypeEnum(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
