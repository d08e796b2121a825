package com.fentavel.sdk.card;

/**
 * Contact card slots: the user card and the three SAM slots.
 */
public enum CardSlotNoEnum {
    SDK_ICC_USERCARD((byte) 0x00),
    SDK_ICC_SAM1((byte) 0x01),
    SDK_ICC_SAM2((byte) 0x02),
    SDK_ICC_SAM3((byte) 0x03);

    private final byte slotNo;

    CardSlotNoEnum(byte slotNo) {
        this.slotNo = slotNo;
    }

    public byte getSlotNo() {
        return slotNo;
    }
}
