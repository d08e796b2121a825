package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * SLE4442 memory card.
 */
public class SLE4442Card {

    private static SLE4442Card sLE4442Card;
    private static SmartPosJni smartPosJni;

    private SLE4442Card() {
    }

    protected static SLE4442Card getInstance(SmartPosJni jni) {
        smartPosJni = jni;
        if (sLE4442Card == null) {
            synchronized (SLE4442Card.class) {
                if (sLE4442Card == null) {
                    sLE4442Card = new SLE4442Card();
                }
            }
        }
        return sLE4442Card;
    }
}
