package com.fentavel.sdk.listener;

import android.nfc.Tag;

import com.fentavel.sdk.card.CardReaderTypeEnum;

public interface OnNativeNfcDetectedListener {
    void onCardInfo(CardReaderTypeEnum type, Tag tag);
}
