package com.fentavel.sdk.print;

public enum PrnSpeedTypeEnum {
    LOW_SPEED((byte) 0),
    MIDDLE_SPEED((byte) 1),
    HIGH_SPEED((byte) 2);

    private final byte type;

    PrnSpeedTypeEnum(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
