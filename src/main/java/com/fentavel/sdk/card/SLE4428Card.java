package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * SLE4428 memory card.
 */
public class SLE4428Card {

    private static SLE4428Card sLE4428Card;
    private static SmartPosJni smartPosJni;

    private SLE4428Card() {
    }

    protected static SLE4428Card getInstance(SmartPosJni jni) {
        smartPosJni = jni;
        if (sLE4428Card == null) {
            synchronized (SLE4428Card.class) {
                if (sLE4428Card == null) {
                    sLE4428Card = new SLE4428Card();
                }
            }
        }
        return sLE4428Card;
    }
}
