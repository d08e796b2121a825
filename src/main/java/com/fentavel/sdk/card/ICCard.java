package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * Contact card reader: the user card slot and the SAM slots (PSIM1 to PSIM3).
 */
public class ICCard {

    /**
     * What a detect answers for a slot that the search did not enable; it touches no native.
     */
    private static final int SEARCH_DISABLED = -1201;

    private static ICCard icCard;
    private static SmartPosJni smartPosJni;
    private boolean searchEnabled = false;
    private boolean psim1SearchEnabled = false;
    private boolean psim2SearchEnabled = false;
    private boolean psim3SearchEnabled = false;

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

    public void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
    }

    public void setPsim1SearchEnabled(boolean enabled) {
        psim1SearchEnabled = enabled;
    }

    public void setPsim2SearchEnabled(boolean enabled) {
        psim2SearchEnabled = enabled;
    }

    public void setPsim3SearchEnabled(boolean enabled) {
        psim3SearchEnabled = enabled;
    }

    /**
     * @return 0: card in the user slot; -1203: no card
     */
    public int detectCard() {
        return detect(searchEnabled, CardSlotNoEnum.SDK_ICC_USERCARD);
    }

    public int detectPsim1() {
        return detect(psim1SearchEnabled, CardSlotNoEnum.SDK_ICC_SAM1);
    }

    public int detectPsim2() {
        return detect(psim2SearchEnabled, CardSlotNoEnum.SDK_ICC_SAM2);
    }

    public int detectPsim3() {
        return detect(psim3SearchEnabled, CardSlotNoEnum.SDK_ICC_SAM3);
    }

    private int detect(boolean enabled, CardSlotNoEnum slot) {
        return enabled ? getIcCardStatus(slot) : SEARCH_DISABLED;
    }

    /**
     * @return 0: card present; -1203: no card
     */
    public int getIcCardStatus(CardSlotNoEnum slot) {
        return smartPosJni.sdkIccGetStatus(slot.getSlotNo());
    }

    public int icCardPowerDown(CardSlotNoEnum slot) {
        return smartPosJni.sdkIccPowerDown(slot.getSlotNo());
    }
}
