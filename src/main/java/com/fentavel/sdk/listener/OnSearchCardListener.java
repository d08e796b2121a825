package com.fentavel.sdk.listener;

import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderTypeEnum;

/**
 * Search results; called on the search's thread.
 */
public interface OnSearchCardListener {
    void onCardInfo(CardInfoEntity cardInfoEntity);

    void onError(int error);

    void onNoCard(CardReaderTypeEnum type, boolean noCard);
}
