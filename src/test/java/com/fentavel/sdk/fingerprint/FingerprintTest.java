/*
 * Drives FingerprintManager through its listener callbacks, opening the sensor before each test
 * and closing it after. Events turns every callback into an array whose first element names it,
 * and tests take them one at a time with next, so each test expects callbacks in a fixed order.
 * The manager and the recorder are static fields that open replaces before every test. The enroll
 * helper uses them to enroll one id and consume its progress callback.
 */
package com.fentavel.sdk.fingerprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fentavel.base.SmartPosJni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    /** Each callback, as its name and arguments. */
    public static class Events implements FingerprintListener {
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

        public void onEnrollmentProgress(int id, int count, int result) { events.add(new Object[]{"enroll", id, count, result}); }

        public void onGetImageComplete(int result, byte[] image) { events.add(new Object[]{"image", result, image}); }

        public void onGetImageFeature(int result, byte[] feature) { events.add(new Object[]{"feature", result, feature}); }

        public void onGetImageISOFeature(int result, byte[] feature) { events.add(new Object[]{"iso", result, feature}); }

        public void onAuthenticationSucceeded(int fingerId, int score) { events.add(new Object[]{"match", fingerId, score}); }

        public void onAuthenticationFailed(int result) { events.add(new Object[]{"fail", result}); }

        public Object[] next() throws InterruptedException {
            // Waits at most 10 seconds, so a missing callback fails the test instead of hanging
            // it.
            Object[] event = events.poll(10, TimeUnit.SECONDS);
            assertTrue("a callback came", event != null);
            return event;
        }
    }

    /**
     * Static so the enroll helper and the anonymous listener below can reach them; open reassigns
     * both before every test.
     */
    static FingerprintManager fingerprint;
    static Events events;

    @Before
    public void open() {
        fingerprint = FingerprintManager.getInstance(SmartPosJni.createClass());
        events = new Events();
        assertEquals(0, fingerprint.open());
        fingerprint.addListener(events);
    }

    @After
    public void close() {
        fingerprint.clearListener();
        assertEquals(0, fingerprint.close());
    }

    static void enroll(int id) throws InterruptedException {
        // One enroll call is expected to yield exactly one progress event, with count 2 and result
        // 0. Consuming it here keeps the queue aligned for the caller's next checks.
        fingerprint.enroll(id, 1, 10);
        assertEquals(Arrays.asList("enroll", id, 2, 0), Arrays.asList(events.next()));
    }

    @Test
    public void captureDeliversTheWholeImage() throws InterruptedException {
        fingerprint.capture(10);
        Object[] image = events.next();
        assertEquals("image", image[0]);
        assertEquals(0, image[1]);
        byte[] data = (byte[]) image[2];
        // 92160 is 40 packets of 2304 bytes. Index 39 × 2304 = 89856 is the first byte of the last
        // packet, and 3 × 37 + 39 × 11 = 540 wraps to 28 when cast to byte.
        assertEquals(92160, data.length);
        // the 40 packets in order: each starts where the sensor's packet of that index does
        assertEquals((byte) (3 * 37 + 39 * 11), data[39 * 2304]);
    }

    @Test
    public void captureFeatures() throws InterruptedException {
        fingerprint.captureAndFeature(10);
        Object[] feature = events.next();
        assertEquals("feature", feature[0]);
        assertEquals(0, feature[1]);
        fingerprint.captureAndGetISOFeature(10);
        Object[] iso = events.next();
        assertEquals("iso", iso[0]);
        assertEquals(0, iso[1]);
        // A plain feature is 257 bytes, and the ISO feature from the second capture must not be
        // identical to it.
        assertEquals(257, ((byte[]) feature[2]).length);
        assertFalse(Arrays.equals((byte[]) feature[2], (byte[]) iso[2]));
    }

    @Test
    public void captureWhoseImageUploadFailsStillEnds() throws InterruptedException {
        // Counted down only after all three requests are queued, which releases the blocked enroll
        // callback.
        CountDownLatch queued = new CountDownLatch(1);
        // An anonymous Events whose own queue is never read: its overrides only block and close.
        // The test still reads callbacks from the recorder added in open.
        fingerprint.addListener(new Events() {
            @Override
            public void onEnrollmentProgress(int id, int count, int result) {
                try {
                    queued.await();
                } catch (InterruptedException e) {
                    // The callback cannot throw InterruptedException, so an interrupt becomes a
                    // test failure.
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onAuthenticationFailed(int result) {
                // Closing inside the failure callback makes the queued capture run against a
                // closed sensor.
                fingerprint.close();
            }
        });
        // the enroll holds the executor until the capture and a failing verify are queued; the
        // verify closes the sensor before the capture's 40 image uploads run
        fingerprint.enroll(1, 1, 10);
        fingerprint.capture(10);
        fingerprint.verify(63, 10);
        queued.countDown();
        assertEquals("enroll", events.next()[0]);
        assertEquals("fail", events.next()[0]);
        // The capture still ends with one image callback, carrying result 25 and no data.
        assertEquals(Arrays.asList("image", 25, null), Arrays.asList(events.next()));
    }

    @Test
    public void enrollThenVerify() throws InterruptedException {
        // Emptying first leaves id 5 as the only enrolled template, so verifying 6 must fail.
        fingerprint.emptyTemplate();
        enroll(5);
        fingerprint.verify(5, 10);
        Object[] match = events.next();
        assertEquals("match", match[0]);
        assertEquals(5, match[1]);
        assertTrue((int) match[2] > 0);
        fingerprint.verify(6, 10);
        assertEquals("fail", events.next()[0]);
        // The verify without an id is expected to find id 5 and report the same score as the
        // verify aimed at it.
        fingerprint.verify(10);
        assertEquals(Arrays.asList("match", 5, match[2]), Arrays.asList(events.next()));
    }

    @Test
    public void templatesAnswerFromWhatWasEnrolled() throws InterruptedException {
        assertEquals(0, fingerprint.emptyTemplate().getError());
        for (int id = 1; id <= 8; id++) enroll(id);
        Result count = fingerprint.getTemplateCount();
        assertEquals(0, count.getError());
        assertEquals(8, count.getArg1());
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), fingerprint.getEnrolledIdList().getList());
        fingerprint.captureAndFeature(10);
        // getTemplate for id 5 must equal the feature the capture just delivered; that callback is
        // taken from the queue only afterwards.
        Result template = fingerprint.getTemplate(0, 5);
        assertEquals(0, template.getError());
        assertArrayEquals((byte[]) events.next()[2], template.getData());
        assertNotEquals(0, fingerprint.getTemplate(0, 9).getError());
        assertEquals(0, fingerprint.deleteTemplate(1).getError());
        // The second delete of id 1 finds nothing and reports an error, and the list loses only id
        // 1.
        assertNotEquals(0, fingerprint.deleteTemplate(1).getError());
        assertEquals(List.of(2, 3, 4, 5, 6, 7, 8), fingerprint.getEnrolledIdList().getList());
        assertEquals(0, fingerprint.emptyTemplate().getError());
        assertEquals(0, fingerprint.getTemplateCount().getArg1());
    }
}
