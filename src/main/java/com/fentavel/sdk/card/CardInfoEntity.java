/*
 * Carries one card read's results as a mutable bean: reader code fills whichever fields it
 * obtained through the setters, and callers read them back through the matching getters, with
 * nothing computed or checked in between.
 */
package com.fentavel.sdk.card;

/**
 * Plain holder for card read results. Fields start as null or 0, any subset may be filled, and
 * setters neither check nor trim values.
 */
public class CardInfoEntity {
    /**
     * Held separately from cardExistslot; no setter updates one from the other, so the two can
     * disagree if only one is set.
     */
    private byte cardSlot;
    /**
     * Stored exactly as passed in; nothing in this class parses or masks the number.
     */
    private String cardNo;
    private CardReaderTypeEnum cardExistslot;
    private byte[] rfCardType;
    private byte[] RFuid;
    private byte[] atr;
    private String csn;
    /**
     * The three track strings are independent fields; serviceCode and expiredDate are not derived
     * from them here, so whoever fills the entity must set them separately.
     */
    private String tk1;
    private String tk2;
    private String tk3;
    private String serviceCode;
    private String expiredDate;
    /**
     * Stays 0 until setResultcode is called, so a caller cannot tell an unset code from an
     * explicit 0.
     */
    private int resultcode;


    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public CardReaderTypeEnum getCardExistslot() {
        return cardExistslot;
    }

    public void setCardExistslot(CardReaderTypeEnum cardExistslot) {
        this.cardExistslot = cardExistslot;
    }

    public byte getCardSlot() {
        return cardSlot;
    }

    public void setCardSlot(byte cardSlot) {
        this.cardSlot = cardSlot;
    }

    public byte[] getRfCardType() {
        return rfCardType;
    }

    /**
     * The byte[] setters keep the caller's array and the getters return that same array, so later
     * changes to it show through the entity.
     */
    public void setRfCardType(byte[] rfCardType) {
        this.rfCardType = rfCardType;
    }

    /**
     * Returns the same array passed to setRFuid, or null if it was never set.
     */
    public byte[] getRFuid() {
        return RFuid;
    }

    public void setRFuid(byte[] RFuid) {
        this.RFuid = RFuid;
    }

    public byte[] getAtr() {
        return atr;
    }

    public void setAtr(byte[] atr) {
        this.atr = atr;
    }

    public String getCsn() {
        return csn;
    }

    public void setCsn(String csn) {
        this.csn = csn;
    }

    public String getTk1() {
        return tk1;
    }

    public void setTk1(String tk1) {
        this.tk1 = tk1;
    }

    public String getTk2() {
        return tk2;
    }

    public void setTk2(String tk2) {
        this.tk2 = tk2;
    }

    public String getTk3() {
        return tk3;
    }

    public void setTk3(String tk3) {
        this.tk3 = tk3;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public int getResultcode() {
        return resultcode;
    }

    public void setResultcode(int resultcode) {
        this.resultcode = resultcode;
    }
}
