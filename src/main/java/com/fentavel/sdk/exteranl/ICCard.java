package com.fentavel.sdk.exteranl;

import com.fentavel.base.SmartPosJni;

/**
 * The external card reader's contact slots.
 */
public class ICCard {

    /**
     * What getIcCardStatus answers before setCardType(true); it touches no native.
     */
    private static final int SEARCH_DISABLED = -1201;

    private static ICCard icCard;
    private static SmartPosJni smartPosJni;
    private boolean searchEnabled = false;

    private ICCard() {
    }

    protected static ICCard getInstance(SmartPosJni jni) {
        smartPosJni = jni;
        if (icCard == null) {
            synchronized (ICCard.class) {
                if (icCard == null) {
                    icCard = new ICCard();
                }
            }
        }
        return icCard;
    }

    /**
     * Enables or disables reading from the external reader.
     */
    public void setCardType(boolean enabled) {
        searchEnabled = enabled;
    }

    /**
     * @return 0: card present; -1203: no card
     */
    public int getIcCardStatus(byte slot) {
        if (!searchEnabled) {
            return SEARCH_DISABLED;
        }
        return smartPosJni.sdkIccGetStatusT(slot);
    }

    public int icCardPowerDown(byte slot) {
        return smartPosJni.sdkIccPowerDownT(slot);
    }
}
