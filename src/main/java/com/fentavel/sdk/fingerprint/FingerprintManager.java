package com.fentavel.sdk.fingerprint;

import com.fentavel.base.SmartPosJni;

/**
 * The fingerprint sensor's public start: hands each command on to Fingerprint.
 *
 * 示例：
 * FingerprintManager fp = FingerprintManager.getInstance(SmartPosJni.createClass());
 */
public class FingerprintManager {

    private static FingerprintManager instance;
    private final Fingerprint fingerprint;

    private FingerprintManager(Fingerprint fingerprint) {
        this.fingerprint = fingerprint;
    }

    public static synchronized FingerprintManager getInstance(SmartPosJni jni) {
        Fingerprint fingerprint = Fingerprint.getInstance(jni);
        if (instance == null) {
            instance = new FingerprintManager(fingerprint);
        }
        return instance;
    }

    public int open() { return fingerprint.openFinger(); }

    public int close() { return fingerprint.closeFinger(); }

    public void addListener(FingerprintListener l) { fingerprint.addListener(l); }

    public void removeListener(FingerprintListener l) { fingerprint.removeListener(l); }

    public void clearListener() { fingerprint.clearListener(); }

    public void capture(int timeout) { fingerprint.capture(timeout); }

    public void captureAndFeature(int timeout) { fingerprint.captureAndFeature(timeout); }

    public void captureAndGetISOFeature(int timeout) { fingerprint.captureAndGetISOFeature(timeout); }

    public void enroll(int id, int count, int timeout) { fingerprint.enroll(id, count, timeout); }

    public void verify(int id, int timeout) { fingerprint.verify(id, timeout); }

    public void verify(int timeout) { fingerprint.verify(timeout); }

    public Result getTemplateCount() { return fingerprint.getTemplateCount(); }

    public Result getTemplate(int featureId, int fingerId) { return fingerprint.getTemplate(featureId, fingerId); }

    public Result emptyTemplate() { return fingerprint.emptyTemplate(); }

    public Result deleteTemplate(int fingerId) { return fingerprint.deleteTemplate(fingerId); }

    public Result getEnrolledIdList() { return fingerprint.getEnrolledIdList(); }
}
