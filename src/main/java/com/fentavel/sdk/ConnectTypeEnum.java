package com.fentavel.sdk;

/**
 * The link between Android and the terminal's secure processor; the type is the mode byte that
 * sdkSysInitialize takes.
 */
public enum ConnectTypeEnum {
    SPI((byte) 0),
    COM((byte) 1),
    USB((byte) 2),
    IIC((byte) 3),
    BLUETOOTH((byte) 4);

    private final byte type;

    ConnectTypeEnum(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
