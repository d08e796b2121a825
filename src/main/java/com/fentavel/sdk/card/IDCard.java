package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * ID card reader.
 */
public class IDCard {

    private static IDCard idCard;
    private static SmartPosJni smartPosJni;

    private IDCard() {
    }

    protected static IDCard getInstance(SmartPosJni jni) {
        smartPosJni = jni;
        if (idCard == null) {
            synchronized (IDCard.class) {
                if (idCard == null) {
                    idCard = new IDCard();
                }
            }
        }
        return idCard;
    }
}
