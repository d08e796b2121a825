package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * Contactless card reader.
 */
public class RfCard {

    /**
     * What detectCard answers when the search did not enable this reader; it touches no native.
     */
    private static final int SEARCH_DISABLED = -1301;

    private static RfCard rfCard;
    private static SmartPosJni smartPosJni;
    private boolean searchEnabled = false;

    private RfCard() {
    }

    protected static RfCard getInstance(SmartPosJni jni) {
        smartPosJni = jni;
        if (rfCard == null) {
            synchronized (RfCard.class) {
                if (rfCard == null) {
                    rfCard = new RfCard();
                }
            }
        }
        return rfCard;
    }

    public void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
    }

    /**
     * Looks for a card of the given types in the field.
     *
     * @return 0: found, with cardType[0], uid and its length, atr and its length filled;
     * -1303: no card; -1304: reader error
     */
    public int detectCard(byte rfCardType, byte[] cardType, byte[] uidLen, byte[] uid, byte[] atrLen, byte[] atr) {
        if (!searchEnabled) {
            return SEARCH_DISABLED;
        }
        return smartPosJni.sdkRfSearchCard(rfCardType, cardType, uid, uidLen, atr, atrLen);
    }

    public int rfCardPowerDown() {
        return smartPosJni.sdkRfPowerDown();
    }
}
