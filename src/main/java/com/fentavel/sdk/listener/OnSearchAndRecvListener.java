package com.fentavel.sdk.listener;

import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderTypeEnum;

/**
 * Search results, and what arrives on the external port meanwhile.
 */
public interface OnSearchAndRecvListener {
    void onCardInfo(CardInfoEntity cardInfoEntity);

    void onError(int error);

    void onNoCard(CardReaderTypeEnum type, boolean noCard);

    void onExternalPortRcv(int len, byte[] data);
}
