package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.util.StringUtils;

/**
 * Data comes from Magnetic Strip Reader
 */
public class MagCard {

    private static MagCard magCard;
    /**
     * Replaced on every getInstance call, including calls after the instance exists.
     */
    private static SmartPosJni smartPOsJni;
    /**
     * Starts false, so IsMagBrush returns -1103 until setCardType(true) is called.
     */
    private boolean searchEnabled = false;

    /**
     * Private constructor so Card Reader manager can be used
     */
    private MagCard() {
    }

    /**
     * Singleton retrieval
     */
    protected static MagCard getInstance(SmartPosJni smartPosJni) {
        smartPOsJni = smartPosJni;
        if (magCard == null) {
            synchronized (MagCard.class) {
                if (magCard == null) {
                    magCard = new MagCard();
                }
            }
        }
        return magCard;
    }

    /**
     * Ensure magnetic strip reader is ready to read. On failure it is closed and opened once more.
     *
     * @return 0: success
     */
    public int magCardOpen() {
        // A failed open is closed and retried once, and the retry's result is returned as is.
        int ret = smartPOsJni.sdkMagOpen();
        if (ret != 0) {
            smartPOsJni.sdkMagClose();
            ret = smartPOsJni.sdkMagOpen();
        }
        return ret;
    }

    /**
     * Ensure magnetic strip reader has halted to read.
     */
    public void magCardClose() {
        smartPOsJni.sdkMagClose();
    }

    /**
     * Check is someone has scanned a card.
     *
     * @return 0: success \n -1103: mag card reading disabled
     */
    public int IsMagBrush() {
        // Gating here lets a search poll every reader without tracking which ones it enabled.
        if (searchEnabled) {
            return smartPOsJni.sdkMagIfBrush();
        } else {
            return -1103;
        }
    }

    /**
     * Notify the reader that we no longer need to persist the last scan
     *
     * @return 0: success
     */
    public int magClearData() {
        return smartPOsJni.sdkMagClearData();
    }

    /**
     * Assign this mag-stripe interface the type of card. False if card read currently disabled.
     */
    public void setCardType(boolean enabled) {
        searchEnabled = enabled;
    }

    /**
     * Reads the tracks and parses card number and expiry date.
     *
     * @return * interpret the
     * {@link CardInfoEntity#getResultcode() retCode} to determine
     * behavior.
     * <ul>
     * <li>0 success
     * </ul>
     */
    public CardInfoEntity getMagReadData() {
        // Track buffers are 300 bytes and error buffers 10; pan and exp match the parse outputs of
        // 20 and 5 bytes.
        byte[] tk1 = new byte[300];
        byte[] tk2 = new byte[300];
        byte[] tk3 = new byte[300];
        byte[] tk1_Error = new byte[10];
        byte[] tk2_Error = new byte[10];
        byte[] tk3_Error = new byte[10];
        byte[] exp = new byte[5];
        byte[] pan = new byte[20];
        int ret = smartPOsJni.sdkMagReadData(tk1_Error, tk1, tk2_Error, tk2, tk3_Error, tk3);
        CardInfoEntity cardInfoEntity = new CardInfoEntity();
        // Card fields are filled only when both the read and the parse return 0. Otherwise only
        // the result code is set.
        if (ret == 0) {
            ret = getMagCardParseInfo(tk1, tk2, tk3, exp, pan);
            if (ret == 0) {
                cardInfoEntity.setCardNo(StringUtils.byteToString(pan));
                cardInfoEntity.setTk1(StringUtils.byteToString(tk1));
                cardInfoEntity.setTk2(StringUtils.byteToString(tk2));
                cardInfoEntity.setTk3(StringUtils.byteToString(tk3));
                cardInfoEntity.setExpiredDate(StringUtils.byteToString(exp));
                cardInfoEntity.setResultcode(ret);
                return cardInfoEntity;
            }
            cardInfoEntity.setResultcode(ret);
            return cardInfoEntity;
        }
        cardInfoEntity.setResultcode(ret);
        return cardInfoEntity;
    }

    /**
     * Reads the raw track data.
     *
     * @return * interpret the
     * {@link CardInfoEntity#getResultcode() retCode} to determine
     * behavior.
     * <ul>
     * <li>0 success
     * </ul>
     */
    public CardInfoEntity getMagTrackData() {
        byte[] tk1 = new byte[300];
        byte[] tk2 = new byte[300];
        byte[] tk3 = new byte[300];
        byte[] tk1_Error = new byte[10];
        byte[] tk2_Error = new byte[10];
        byte[] tk3_Error = new byte[10];
        int ret = smartPOsJni.sdkMagReadData(tk1_Error, tk1, tk2_Error, tk2, tk3_Error, tk3);
        CardInfoEntity cardInfoEntity = new CardInfoEntity();
        if (ret == 0) {
            cardInfoEntity.setTk1(StringUtils.byteToString(tk1));
            cardInfoEntity.setTk2(StringUtils.byteToString(tk2));
            cardInfoEntity.setTk3(StringUtils.byteToString(tk3));
            cardInfoEntity.setResultcode(ret);
            return cardInfoEntity;
        }
        cardInfoEntity.setResultcode(ret);
        return cardInfoEntity;
    }

    /**
     * Get card info from the track data
     *
     * @param tk1 track 1 data
     * @param tk2 track 2 data
     * @param tk3 track 3 data
     * @param exp expired date
     * @param pan card no
     * @return 0 success 其他 fail
     */
    public int getMagCardParseInfo(byte[] tk1, byte[] tk2, byte[] tk3, byte[] exp, byte[] pan) {
        byte[] panOut = new byte[20];     //卡号
        byte[] validDataOut = new byte[5]; //有效期
        int retCode = smartPOsJni.sdkMagParseData(tk1, tk2, tk3, panOut, validDataOut);
        // Copies all 20 and 5 bytes even when retCode is nonzero, so pan must hold at least 20
        // bytes and exp at least 5, or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < panOut.length; i++) {
            pan[i] = panOut[i];
        }
        for (int i = 0; i < validDataOut.length; i++) {
            exp[i] = validDataOut[i];
        }
        return retCode;
    }
}
