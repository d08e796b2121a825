package com.fentavel.sdk.card;

/**
 * The readers a search enables, and the reader a result came from.
 */
public enum CardReaderTypeEnum {
    MAG_CARD,
    IC_CARD,
    RF_CARD,
    MAG_IC_CARD,
    MAG_RF_CARD,
    IC_RF_CARD,
    MAG_IC_RF_CARD,
    PSIM1,
    PSIM2,
    PSIM3,
    NATIVE_NFC_CARD
}
