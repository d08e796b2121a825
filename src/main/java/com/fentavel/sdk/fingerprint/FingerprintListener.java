package com.fentavel.sdk.fingerprint;

/**
 * Results of the asynchronous fingerprint commands; called on the fingerprint's thread.
 */
public interface FingerprintListener {
    void onEnrollmentProgress(int id, int count, int result);

    void onGetImageComplete(int result, byte[] image);

    void onGetImageFeature(int result, byte[] feature);

    void onGetImageISOFeature(int result, byte[] feature);

    void onAuthenticationSucceeded(int fingerId, int score);

    void onAuthenticationFailed(int result);
}
