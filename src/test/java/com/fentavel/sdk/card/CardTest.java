/*
 * Drives CardReaderManager, its readers, the Android NFC path and ExternalCardManager against the
 * terminal in SMARTPOS_OUT. Searches run on a background thread and report through a Search
 * listener, whose latch the test thread waits on before it reads the fields the callbacks set. A
 * search that finds nothing ends with -1003 when its timeout runs out, and timeout 0 runs until
 * cancelSearchCard. A search must end before the next one can run, so several tests check that a
 * cancel frees the reader. A change of the Sys link is undone in finally, so no later search runs
 * on it.
 */
package com.fentavel.sdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.ConnectTypeEnum;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.StandIn;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.exteranl.ExternalCardManager;
import com.fentavel.sdk.listener.OnSearchAndRecvListener;
import com.fentavel.sdk.listener.OnSearchCardListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /**
     * Each test instance fetches the manager for its own jni handle.
     */
    private final CardReaderManager cards = CardReaderManager.getInstance(SmartPosJni.createClass());

    /** Records a search's callbacks; done on a card or an error. */
    static class Search implements OnSearchAndRecvListener, OnSearchCardListener {
        /**
         * Released by the first card or error; after a cancel it stays at 1, as
         * cancelStopsASearchWithoutTimeout checks.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Callbacks arrive on the search thread, hence the concurrent list and the volatile
         * fields.
         */
        final List<CardReaderTypeEnum> noCard = new CopyOnWriteArrayList<>();
        volatile CardInfoEntity card;
        volatile int error;
        volatile String received;

        public void onCardInfo(CardInfoEntity cardInfo) {
            card = cardInfo;
            done.countDown();
        }

        public void onError(int error) {
            this.error = error;
            done.countDown();
        }

        public void onNoCard(CardReaderTypeEnum type, boolean noCard) {
            // Each empty-reader report is appended, so repeated polls show up as a growing list.
            this.noCard.add(type);
        }

        public void onExternalPortRcv(int len, byte[] data) {
            received = new String(data, 0, len);
        }

        Search await() throws InterruptedException {
            // Five seconds covers the 2000 ms searches with margin; past that the test fails with
            // "search ended".
            assertTrue("search ended", done.await(5, TimeUnit.SECONDS));
            return this;
        }
    }

    private Search search(CardReaderTypeEnum type, int timeout) throws InterruptedException {
        Search search = new Search();
        // searchCard returns before the result arrives; await blocks until a callback releases the
        // latch.
        cards.searchCard(type, timeout, search);
        return search.await();
    }

    @Test
    public void searchReportsTheCardInTheField() throws InterruptedException {
        // Searching all three readers finds the contactless card, with its type, a five-byte UID
        // and an eight-byte ATR starting 0x3b.
        CardInfoEntity card = search(CardReaderTypeEnum.MAG_IC_RF_CARD, 2000).card;
        assertEquals(CardReaderTypeEnum.RF_CARD, card.getCardExistslot());
        assertArrayEquals(new byte[]{1}, card.getRfCardType());
        assertArrayEquals(new byte[]{0x04, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4}, card.getRFuid());
        assertEquals(8, card.getAtr().length);
        assertEquals(0x3b, card.getAtr()[0]);
    }

    @Test
    public void eachTypeSearchesOnlyItsReaders() throws InterruptedException {
        // Each search type maps to the reader its card is reported from: combined types prefer IC
        // over magnetic and RF over both, e.g. IC_RF_CARD finds RF_CARD.
        Map<CardReaderTypeEnum, CardReaderTypeEnum> found = Map.of(
                CardReaderTypeEnum.MAG_CARD, CardReaderTypeEnum.MAG_CARD,
                CardReaderTypeEnum.IC_CARD, CardReaderTypeEnum.IC_CARD,
                CardReaderTypeEnum.RF_CARD, CardReaderTypeEnum.RF_CARD,
                CardReaderTypeEnum.MAG_IC_CARD, CardReaderTypeEnum.IC_CARD,
                CardReaderTypeEnum.MAG_RF_CARD, CardReaderTypeEnum.RF_CARD,
                CardReaderTypeEnum.IC_RF_CARD, CardReaderTypeEnum.RF_CARD,
                CardReaderTypeEnum.PSIM2, CardReaderTypeEnum.PSIM2);
        // Map.of has no fixed order, so each search must stand on its own.
        for (Map.Entry<CardReaderTypeEnum, CardReaderTypeEnum> entry : found.entrySet()) {
            Search search = search(entry.getKey(), 2000);
            assertEquals(entry.getKey().toString(), entry.getValue(), search.card.getCardExistslot());
            assertTrue(search.noCard.isEmpty());
        }
        // No card in SAM1 or SAM3: the search times out, and the other readers report nothing.
        for (CardReaderTypeEnum type : new CardReaderTypeEnum[]{CardReaderTypeEnum.PSIM1, CardReaderTypeEnum.PSIM3}) {
            // A short 300 ms keeps the no-card case quick; -1003 is the timeout result.
            Search search = search(type, 300);
            assertNull(search.card);
            assertEquals(-1003, search.error);
            assertTrue(search.noCard.isEmpty());
        }
    }

    @Test
    public void overBluetoothACardInTheIcSlotComesFirst() throws InterruptedException {
        Sys sys = DriverManager.getInstance().getBaseSysDevice();
        // On the Bluetooth link an RF search reports the IC slot; finally puts SPI back even if
        // the assertion fails.
        sys.sdkInitialize(ConnectTypeEnum.BLUETOOTH);
        try {
            assertEquals(CardReaderTypeEnum.IC_CARD, search(CardReaderTypeEnum.RF_CARD, 2000).card.getCardExistslot());
        } finally {
            sys.sdkInitialize(ConnectTypeEnum.SPI);
        }
        // Back on SPI, the same search finds the contactless card again.
        assertEquals(CardReaderTypeEnum.RF_CARD, search(CardReaderTypeEnum.RF_CARD, 2000).card.getCardExistslot());
    }

    @Test
    public void cancelStopsASearchWithoutTimeout() throws InterruptedException {
        Search endless = new Search();
        cards.searchCard(CardReaderTypeEnum.PSIM1, 0, endless);
        // The pause lets the endless search start polling before it is cancelled.
        Thread.sleep(300);
        cards.cancelSearchCard();
        // The single search thread is free again only if the cancelled search stopped.
        assertEquals(CardReaderTypeEnum.IC_CARD, search(CardReaderTypeEnum.IC_CARD, 2000).card.getCardExistslot());
        // The cancelled search reported neither card nor error, so its latch is still at 1.
        assertEquals(1, endless.done.getCount());
    }

    @Test
    public void searchAndRecvHandsOnExternalPortData() throws InterruptedException {
        Search search = new Search();
        // The port data is handed on during the 500 ms search, which still ends with the -1003
        // timeout.
        cards.searchCardAndRecv(CardReaderTypeEnum.PSIM1, 500, search);
        search.await();
        assertEquals("Hello", search.received);
        assertEquals(-1003, search.error);
        search = new Search();
        cards.searchCardAndRecv(CardReaderTypeEnum.RF_CARD, 2000, search);
        assertEquals(CardReaderTypeEnum.RF_CARD, search.await().card.getCardExistslot());
    }

    @Test
    public void readersAreHandedOutAndClosed() throws InterruptedException {
        assertSame(cards.getICCard(), cards.getICCard());
        assertSame(cards.getRFCard(), cards.getRFCard());
        assertSame(cards.getSLE4442Card(), cards.getSLE4442Card());
        assertSame(cards.getSLE4428Card(), cards.getSLE4428Card());
        assertSame(cards.getIDCard(), cards.getIDCard());
        // A magnetic search comes first, so the reader has a swipe for IsMagBrush to report;
        // closeCard then makes the same check fail.
        search(CardReaderTypeEnum.MAG_CARD, 2000);
        MagCard mag = cards.getMAGCard();
        assertEquals(0, mag.IsMagBrush());
        cards.closeCard();
        assertNotEquals(0, mag.IsMagBrush());
    }

    @Test
    public void magneticCardGivesNumberAndExpiry() {
        MagCard mag = cards.getMAGCard();
        // With card type false the check fails with -1103; the reader works only after
        // setCardType(true) and magCardOpen.
        mag.setCardType(false);
        assertEquals(-1103, mag.IsMagBrush());
        mag.setCardType(true);
        assertEquals(0, mag.magCardOpen());
        assertEquals(0, mag.IsMagBrush());
        CardInfoEntity read = mag.getMagReadData();
        assertEquals(0, read.getResultcode());
        // Number and expiry come from track 2: the digits before '=' and the four after it.
        assertEquals("4111111111111111", read.getCardNo());
        assertEquals("2812", read.getExpiredDate());
        assertEquals("4111111111111111=28121010000000000000?", read.getTk2());
        CardInfoEntity tracks = mag.getMagTrackData();
        assertEquals("%B4111111111111111^DOE/JOHN^2812101?", tracks.getTk1());
        byte[] pan = new byte[20];
        byte[] exp = new byte[5];
        // From track 1 text, the number is taken between %B and the first ^, and the expiry as the
        // first four characters after the second ^.
        assertEquals(0, mag.getMagCardParseInfo("%B5500000000000004^A/B^2605?".getBytes(), new byte[1], new byte[1], exp, pan));
        assertEquals("5500000000000004", new String(pan, 0, 16));
        assertEquals("2605", new String(exp, 0, 4));
        assertEquals(0, mag.magClearData());
        mag.magCardClose();
        // After magCardClose a read gives a non-zero result code.
        assertNotEquals(0, mag.getMagReadData().getResultcode());
    }

    @Test
    public void thaiIdCardFields() throws Exception {
        byte[] cid = new byte[20];
        byte[] name = new byte[100];
        byte[] address = new byte[100];
        byte[] dates = new byte[40];
        byte[] photo = new byte[16];
        assertEquals(0, cards.getThailandIDInfo((byte) 0, cid, name, address, dates));
        assertEquals("1234567890123", com.fentavel.sdk.util.StringUtils.byteToString(cid));
        assertEquals("Somchai Jaidee-M", com.fentavel.sdk.util.StringUtils.byteToString(name));
        assertEquals("Bangkok", com.fentavel.sdk.util.StringUtils.byteToString(address));
        assertEquals("20200101-20300101", com.fentavel.sdk.util.StringUtils.byteToString(dates));
        // The photo is read from thai-photo.jpg in SMARTPOS_OUT, so the file is written first; its
        // second byte shows up in photo[1].
        Files.write(StandIn.out("thai-photo.jpg").toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 0x01});
        assertEquals(0, cards.getThailandIDInfoWithPhoto((byte) 0, cid, name, address, dates, photo));
        assertEquals((byte) 0xd8, photo[1]);
        // Slot 1 is refused with -1203.
        assertEquals(-1203, cards.getThailandIDInfo((byte) 1, cid, name, address, dates));
    }

    @Test
    public void androidNfcTagIsConnectedBeforeTheListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both the shadow adapter's hardware flag and the NFC system feature are switched on
        // before the card is fetched.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NativeNfcCard nfc = cards.getNativeNfcCard(app);
        assertSame(nfc, cards.getNativeNfcCard(app));
        NfcAdapter adapter = NativeNfcCard.getNfcAdapter();
        shadowOf(adapter).setEnabled(true);
        assertTrue(nfc.isEnabled());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A mock tag with id 1 2 3 4 and tech 3, ISO_DEP in Android's tag numbering, with empty
        // extras.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[]{3}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
        List<byte[]> replies = new CopyOnWriteArrayList<>();
        nfc.NativeNfcCardRegister(activity, NfcAdapter.FLAG_READER_NFC_A, (type, discovered) -> {
            assertEquals(CardReaderTypeEnum.NATIVE_NFC_CARD, type);
            // The listener runs only after the tag is connected, so the private static isoDep is
            // already set and can be given a reply.
            IsoDep isoDep = ReflectionHelpers.getStaticField(NativeNfcCard.class, "isoDep");
            shadowOf(isoDep).setTransceiveResponse(new byte[]{(byte) 0x90, 0x00});
            try {
                // A SELECT header; the reply must be the 90 00 set just before.
                replies.add(NativeNfcCard.transceive(new byte[]{0x00, (byte) 0xa4, 0x04, 0x00}));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        // The reader callback has run by the time this returns, so the reply is already recorded.
        shadowOf(adapter).dispatchTagDiscovered(tag);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, replies.get(0));
        nfc.disConnect();
        // Once disconnected, transceive returns null instead of throwing.
        assertNull(NativeNfcCard.transceive(new byte[]{0x00}));
        nfc.NativeNfcCardUnRegister(activity);
        assertTrue(!shadowOf(adapter).isInReaderMode());
    }

    @Test
    public void externalReaderSearchesItsSlot() throws InterruptedException {
        ExternalCardManager external = ExternalCardManager.getInstance(SmartPosJni.createClass());
        Search search = new Search();
        // Slot 1 holds an IC card, and the slot number comes back in the card info.
        external.searchCard((byte) 1, 2000, search);
        CardInfoEntity card = search.await().card;
        assertEquals(CardReaderTypeEnum.IC_CARD, card.getCardExistslot());
        assertEquals(1, card.getCardSlot());
        external.closeICCard((byte) 1);

        search = new Search();
        Search next = new Search();
        external.searchCard((byte) 0, 300, search);
        // a second search waits for the first one's polling to end
        external.searchCard((byte) 0, 300, next);
        assertEquals(-1003, search.error);
        // While polling, the empty IC slot is reported through onNoCard.
        assertTrue(search.noCard.contains(CardReaderTypeEnum.IC_CARD));
        assertEquals(-1003, next.await().error);

        Search cancelled = new Search();
        external.searchCard((byte) 0, 0, cancelled);
        Thread.sleep(300);
        external.cancelSearchCard();
        Thread.sleep(100);
        int calls = cancelled.noCard.size();
        Thread.sleep(100);
        // Two counts taken 100 ms apart after the cancel match only if polling has stopped.
        assertEquals(calls, cancelled.noCard.size());

        // a search cancelled before its polling starts does not hold up the next one
        external.searchCard((byte) 0, 0, new Search());
        external.cancelSearchCard();
        Search after = new Search();
        // The search runs on a daemon thread so a hang cannot keep the JVM alive; await bounds the
        // wait at 5 s.
        Thread caller = new Thread(() -> external.searchCard((byte) 1, 2000, after));
        caller.setDaemon(true);
        caller.start();
        assertEquals(1, after.await().card.getCardSlot());
    }

    @Test
    public void externalReaderFirmwareUpdate() throws Exception {
        byte[] image = new byte[2500];
        new java.util.Random(7).nextBytes(image);
        List<Long> progress = new CopyOnWriteArrayList<>();
        boolean[] success = new boolean[1];
        // Any error fails through the AssertionError in onError; success and progress are read
        // right after the call, so the update finishes before updateFirmware returns.
        ExternalCardManager.getInstance(SmartPosJni.createClass()).updateFirmware(new ByteArrayInputStream(image),
                new Sys.UpdateListener() {
                    public void onSuccess() { success[0] = true; }

                    public void onProgressChange(long done, long total) { progress.add(done); }

                    public void onError(int error, String msg) { throw new AssertionError(msg); }
                });
        assertTrue(success[0]);
        // Same 1024-byte steps as the Sys update: 1024, 2048, 2500.
        assertEquals(List.of(1024L, 2048L, 2500L), progress);
        assertArrayEquals(image, Files.readAllBytes(StandIn.out("ext-firmware.bin").toPath()));
    }
}
