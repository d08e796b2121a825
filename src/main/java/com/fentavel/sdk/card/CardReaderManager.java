/*
 * Coordinates the POS card readers: it hands out reader singletons built on one shared JNI proxy
 * and runs card searches as background tasks on an executor. A search loads the IC, RF and
 * magnetic readers into fields, sets their enable flags through configureSlots, and resets the
 * readers through closeCard. It then polls RF, IC, magnetic and PSIM detection in that order until
 * one reports a card, a stopping error, the timeout or a cancel. The volatile searching flag is
 * shared between the polling loop and cancelSearchCard, and every result reaches the caller's
 * listener on the worker thread. searchCardAndRecv also opens an external port before polling,
 * reads it on each pass and closes it after the loop.
 */
package com.fentavel.sdk.card;

import android.content.Context;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.ConnectTypeEnum;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.listener.OnSearchAndRecvListener;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.util.LogUtils;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;

/**
 * <p>
 *     This class is a manager class for card reading (including IC card, RF card, MAG card,
 *     SLE4442, SLE4428, NFC, etc.). The main functions include searching for cards,
 *     opening and closing card slots, etc.
 * </p>
 */
public class CardReaderManager {

    /**
     * Written by cancelSearchCard on the caller's thread and read by the polling loop on the
     * executor thread, so it is volatile. Each search resets it to true just before its loop, so a
     * cancel only stops a loop that is already running.
     */
    volatile boolean searching = true;
    private static volatile CardReaderManager instance;
    /**
     * Static and set once, by the first getInstance call. Every reader getter and the ID-info
     * calls go through this one proxy.
     */
    private static SmartPosJni smartPosJni;
    /**
     * Search tasks run on this executor from DriverManager, so searchCard and searchCardAndRecv
     * return at once and report only through their listeners.
     */
    private final ExecutorService executor;
    /**
     * Filled by each search task and read by closeCard, which skips any of these readers that is
     * still null.
     */
    ICCard icCard;
    RfCard rfCard;
    MagCard magCard;
    /**
     * Set only by getNativeNfcCard. Once set, closeCard also disconnects it.
     */
    NativeNfcCard nativeNfcCard;

    /**
     * Private, so the only way to get an instance is through getInstance.
     */
    private CardReaderManager() {
        executor = DriverManager.getInstance().getSingleThreadExecutor();
    }

    /**
     * get CardReaderManager instance
     * @param smartPosJni jni proxy
     */
    public static  CardReaderManager getInstance(SmartPosJni smartPosJni) {
        // Double-checked locking: the unsynchronized test avoids taking the lock once the instance
        // exists, and the second test inside the lock stops two threads from both building one.
        if (instance == null) {
            synchronized (CardReaderManager.class) {
                if (instance == null) {
                    // The proxy is stored before the instance is published, so any thread that
                    // sees the instance also sees the proxy. Arguments passed on later calls are
                    // ignored.
                    CardReaderManager.smartPosJni = smartPosJni;
                    instance = new CardReaderManager();
                }
            }
        }
        return instance;
    }

    /**
     * cancel search card
     */
    public void cancelSearchCard() {
        // Only clears the flag. The loop notices it at its next check between probes, so one
        // detection call that is already in progress still finishes first.
        searching = false;
    }

    /**
     *  search card
     * @param typeList support card type list(IC_CARD,MAG_CARD,RF_CARD,
     *                 MAG_IC_CARD,MAG_RF_CARD,IC_RF_CARD,MAG_IC_RF_CARD,PSIM1,PSIM2)
     * @param timeOut timeOut
     * @param rfCardType rf card type to search for
     * @param onSearchCardListener search card callback
     */
    public void searchCard(final CardReaderTypeEnum typeList, final int timeOut, final byte rfCardType, final OnSearchCardListener onSearchCardListener) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The start time is taken inside the task, so time spent waiting in the executor
                // queue does not count against timeOut.
                final long startTime = System.currentTimeMillis();
                icCard = getICCard();
                rfCard = getRFCard();
                magCard = getMAGCard();

                // Must run after the three reader fields are assigned, because configureSlots
                // calls methods on them.
                configureSlots(typeList);

                // Only types that include the magnetic reader clear its data and reopen it.
                // closeCard closes the magnetic reader, so magCardOpen has to come after closeCard
                // or the stripe reader would be left closed.
                if(typeList == CardReaderTypeEnum.MAG_CARD ||
                        typeList == CardReaderTypeEnum.MAG_IC_CARD ||
                        typeList == CardReaderTypeEnum.MAG_RF_CARD ||
                        typeList == CardReaderTypeEnum.MAG_IC_RF_CARD) {
                    magCard.magClearData();
                    LogUtils.debug("清除磁卡缓存");
                    closeCard();

                    magCard.magCardOpen();
                    LogUtils.debug("打开磁条卡");

                } else {
                    // Types without the magnetic reader still power down every reader, so the
                    // search starts from a reset state.
                    closeCard();
                }

                searching = true;
                while (searching) {
                    final long now = System.currentTimeMillis();
                    // A timeOut of 0 disables the time limit. Otherwise it is compared in
                    // milliseconds: with timeOut 30000 and startTime T, the first pass at T+30000
                    // or later reports onError(-1003) and stops.
                    if(timeOut!=0){
                        final long timeConsuming = now - startTime;
                        if(timeConsuming>=timeOut){
                            searching = false;
                            LogUtils.debug("寻卡超时");
                            onSearchCardListener.onError(-1003);
                            break;
                        }
                    }

                    // Fresh output buffers are made on each pass. The RF detector fills them, and
                    // the lengths come back in the one-element arrays.
                    byte []cardType = new byte[1];
                    byte []RFuid = new byte[300];
                    byte []RFatr = new byte[300];
                    byte[] RFuidLen = new byte[1];
                    byte[] RFatrLen =new byte[1];

                    CardInfoEntity cardInfo = new CardInfoEntity();

                    LogUtils.debug("循环寻卡");

                    // This cancel check, and each one after a probe, lets cancelSearchCard stop
                    // the loop between two hardware calls instead of only at the top of the loop.
                    if (!searching) {
                        break;
                    }

                    // The RF reader is probed first on every pass, so it wins when more than one
                    // card is present. There is no sleep between passes, so the probes repeat back
                    // to back.
                    int ret = rfCard.detectCard(rfCardType,cardType,RFuidLen,RFuid,RFatrLen,RFatr);
                    if(ret == 0) {
                        // On a Bluetooth connection, an RF hit first checks the IC user-card slot:
                        // status 0 reports an IC card and ends the task. Status -1203 only sends
                        // an IC no-card notice, and the RF result is then still reported below.
                        if (Sys.getConnectType() == ConnectTypeEnum.BLUETOOTH) {
                            int ret2 = icCard.getIcCardStatus(CardSlotNoEnum.SDK_ICC_USERCARD);
                            if(ret2 == 0){
                                LogUtils.debug("ic卡寻卡成功");
                                searching = false;
                                cardInfo.setCardExistslot(CardReaderTypeEnum.IC_CARD);

                                onSearchCardListener.onCardInfo(cardInfo);
                                return;
                            } else if(ret2 == -1203) {
                                onSearchCardListener.onNoCard(CardReaderTypeEnum.IC_CARD,true);
                            }
                        }
                        LogUtils.debug("非接寻卡成功");
                        searching = false;
                        cardInfo.setRfCardType(cardType);
                        cardInfo.setCardExistslot(CardReaderTypeEnum.RF_CARD);
                        // The 300-byte buffers are trimmed to the lengths the detector reported.
                        // For example, a UID length of 4 yields a 4-byte RFuid.
                        cardInfo.setAtr(Arrays.copyOf(RFatr, RFatrLen[0]));
                        cardInfo.setRFuid(Arrays.copyOf(RFuid, RFuidLen[0]));

                        onSearchCardListener.onCardInfo(cardInfo);
                        break;
                    } else if(ret == -1303) {
                        // -1303 only sends a no-card notice and polling goes on. -1304 clears
                        // searching, and the check just below ends the loop.
                        onSearchCardListener.onNoCard(CardReaderTypeEnum.RF_CARD,true);
                    } else if(ret == -1304) {
                        searching = false;
                        onSearchCardListener.onError(ret);
                    }

                    if (!searching) {
                        break;
                    }

                    // The IC probe is reached only when RF found nothing and no cancel or stopping
                    // error has occurred.
                    int ret1 = icCard.detectCard();
                    if(ret1 == 0 ) {
                        LogUtils.debug("ic卡寻卡成功");
                        searching = false;
                        cardInfo.setCardExistslot(CardReaderTypeEnum.IC_CARD);

                        onSearchCardListener.onCardInfo(cardInfo);
                        break;
                    } else if(ret1 == -1203) {
                        onSearchCardListener.onNoCard(CardReaderTypeEnum.IC_CARD,true);
                    }

                    if (!searching) {
                        break;
                    }

                    int ret3 = magCard.IsMagBrush();
                    if(ret3 == 0) {
                        LogUtils.debug("磁卡寻卡成功");
                        searching = false;
                        cardInfo.setCardExistslot(CardReaderTypeEnum.MAG_CARD);
                        onSearchCardListener.onCardInfo(cardInfo);
                        break;
                    } else if(ret3 == -1003) {
                        searching =false;
                        onSearchCardListener.onError(ret3);
                    }

                    if(!searching){
                        break;
                    }

                    // The three PSIM probes report only success (0). Any other return value goes
                    // on to the next probe or the next pass without a callback.
                    int psim1 = icCard.detectPsim1();
                    if(psim1==0){
                        LogUtils.debug("Psim1寻卡成功");
                        searching = false;
                        cardInfo.setCardExistslot(CardReaderTypeEnum.PSIM1);
                        onSearchCardListener.onCardInfo(cardInfo);
                        break;
                    }
                    if(!searching){
                        break;
                    }

                    int psim2 = icCard.detectPsim2();
                    if(psim2==0){
                        LogUtils.debug("Psim2寻卡成功");
                        searching = false;
                        cardInfo.setCardExistslot(CardReaderTypeEnum.PSIM2);
                        onSearchCardListener.onCardInfo(cardInfo);
                        break;
                    }
                    if(!searching){
                        break;
                    }

                    int psim3 = icCard.detectPsim3();
                    if(psim3==0){
                        LogUtils.debug("Psim3寻卡成功");
                        searching = false;
                        cardInfo.setCardExistslot(CardReaderTypeEnum.PSIM3);
                        onSearchCardListener.onCardInfo(cardInfo);
                        break;
                    }
                }

            }
        });

    }

    /**
     * search card with the default rf card type
     * @param typeList support card type list(IC_CARD,MAG_CARD,RF_CARD,
     *                 MAG_IC_CARD,MAG_RF_CARD,IC_RF_CARD,MAG_IC_RF_CARD,PSIM1,PSIM2)
     * @param timeOut timeOut
     * @param onSearchCardListener search card callback
     */
    public void searchCard(final CardReaderTypeEnum typeList,final int timeOut,final OnSearchCardListener onSearchCardListener) {
        // Delegates with the fixed RF card type 0x0B.
        this.searchCard(typeList,timeOut,(byte) 0x0B,onSearchCardListener);
    }

    /**
     *  search card and recv
     * @param typeList support card type list(IC_CARD,MAG_CARD,RF_CARD,
     *                 MAG_IC_CARD,MAG_RF_CARD,IC_RF_CARD,MAG_IC_RF_CARD,PSIM1,PSIM2)
     * @param timeOut timeout
     * @param rfCardType support rfcard type
     * @param onSearchAndRecvListener search card and recv callback
     */
    public void searchCardAndRecv(final CardReaderTypeEnum typeList, final int timeOut, final byte rfCardType, final OnSearchAndRecvListener onSearchAndRecvListener) {
        // Same detection order as searchCard, with three differences: a 100 ms pause begins each
        // pass, an external port is read at the end of each pass, and there are no cancel checks
        // between probes.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                icCard = getICCard();
                rfCard = getRFCard();
                magCard = getMAGCard();

                configureSlots(typeList);

                // Unlike searchCard, types without the magnetic reader skip closeCard, so the
                // readers keep whatever state they already had.
                if(typeList == CardReaderTypeEnum.MAG_CARD ||
                        typeList == CardReaderTypeEnum.MAG_IC_CARD ||
                        typeList == CardReaderTypeEnum.MAG_RF_CARD ||
                        typeList == CardReaderTypeEnum.MAG_IC_RF_CARD) {
                    magCard.magClearData();
                    LogUtils.debug("清除磁卡缓存");
                    closeCard();

                    magCard.magCardOpen();
                    LogUtils.debug("打开磁条卡");

                }
                Sys sys = DriverManager.getInstance().getBaseSysDevice();

                // The receive length and the 2048-byte buffer are allocated once and reused on
                // every pass. A listener must use the reported length and copy the data if it
                // needs to keep it.
                int []revLen = new int[1];
                byte[] receiveData = new byte[2048];
                // A return value of 0 is only logged. The loop runs whether or not the port
                // opened.
                int iRet = sys.setExternalPort((byte) 1, 0, new byte[5]);
                if(iRet==0){
                    LogUtils.debug("ExternalPort打开成功");
                }

                searching = true;
                while (searching) {
                    try {
                        // An interrupt is printed and ignored, so the loop goes on to the next
                        // pass.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    final long now = System.currentTimeMillis();
                    if(timeOut!=0){
                        final long timeConsuming = now - startTime;
                        if(timeConsuming>=timeOut){
                            searching = false;
                            LogUtils.debug("寻卡超时");
                            onSearchAndRecvListener.onError(-1003);
                            break;
                        }
                    }

                    byte []cardType = new byte[1];
                    byte []RFuid = new byte[300];
                    byte []RFatr = new byte[300];
                    byte[] RFuidLen = new byte[1];
                    byte[] RFatrLen =new byte[1];

                    CardInfoEntity cardInfo = new CardInfoEntity();

                    LogUtils.debug("循环寻卡");

                    // With no cancel checks between probes, a cancel that arrives mid-pass still
                    // lets the remaining probes and the port read run before the while test stops
                    // the loop.
                    int ret = rfCard.detectCard( rfCardType, cardType, RFuidLen, RFuid, RFatrLen, RFatr);
                    if(ret == 0) {
                        LogUtils.debug("非接寻卡成功");
                        searching = false;
                        cardInfo.setRfCardType(cardType);
                        cardInfo.setCardExistslot(CardReaderTypeEnum.RF_CARD);
                        cardInfo.setAtr(Arrays.copyOf(RFatr, RFatrLen[0]));
                        cardInfo.setRFuid(Arrays.copyOf(RFuid, RFuidLen[0]));
                        onSearchAndRecvListener.onCardInfo(cardInfo);
                        break;
                    } else if(ret == -1303) {
                        onSearchAndRecvListener.onNoCard(CardReaderTypeEnum.RF_CARD,true);
                    } else if(ret == -1304) {
                        // -1304 reports the error and breaks at once. The magnetic probe below has
                        // no error code handling, unlike the one in searchCard.
                        searching = false;
                        onSearchAndRecvListener.onError(ret);
                        break;
                    }

                    int ret1 = icCard.detectCard();
                    if(ret1 == 0 ) {
                        LogUtils.debug("ic卡寻卡成功");
                        searching = false;
                        cardInfo.setCardExistslot(CardReaderTypeEnum.IC_CARD);
                        onSearchAndRecvListener.onCardInfo(cardInfo);
                        break;
                    } else if(ret1 == -1203) {
                        onSearchAndRecvListener.onNoCard(CardReaderTypeEnum.IC_CARD,true);
                    }

                    int ret3 = magCard.IsMagBrush();
                    if(ret3 == 0) {
                        LogUtils.debug("磁卡寻卡成功");
                        searching = false;
                        cardInfo.setCardExistslot(CardReaderTypeEnum.MAG_CARD);
                        onSearchAndRecvListener.onCardInfo(cardInfo);
                        break;
                    }

                    int psim1 = icCard.detectPsim1();
                    if(psim1==0){
                        LogUtils.debug("Psim1寻卡成功");
                        searching = false;
                        cardInfo.setCardExistslot(CardReaderTypeEnum.PSIM1);
                        onSearchAndRecvListener.onCardInfo(cardInfo);
                        break;
                    }

                    int psim2 = icCard.detectPsim2();
                    if(psim2==0){
                        LogUtils.debug("Psim2寻卡成功");
                        searching = false;
                        cardInfo.setCardExistslot(CardReaderTypeEnum.PSIM2);
                        onSearchAndRecvListener.onCardInfo(cardInfo);
                        break;
                    }
                    // Received data is delivered only when the call returns 0 and the length is
                    // positive, and it can arrive on many passes before a card is found.
                    iRet = sys.externalPortRcv(revLen, receiveData);
                    if(iRet==0 && revLen[0] >0){
                        onSearchAndRecvListener.onExternalPortRcv(revLen[0], receiveData);
                        LogUtils.debug("ExternalPort接收成功");
                    }
                }
                // Every break in the loop lands here, so the port is closed on success, timeout,
                // error and cancel alike.
                iRet = sys.setExternalPort((byte) 0, 0, new byte[5]);
                if(iRet==0){
                    LogUtils.debug("ExternalPort关闭成功");
                }
            }
        });
    }

    /**
     * search card and recv
     * @param typeList support card type list(IC_CARD,MAG_CARD,RF_CARD,
     *                 MAG_IC_CARD,MAG_RF_CARD,IC_RF_CARD,MAG_IC_RF_CARD,PSIM1,PSIM2)
     * @param timeOut timeout
     * @param onSearchAndRecvListener search card and recv callback
     */
    public void searchCardAndRecv(final CardReaderTypeEnum typeList, final int timeOut, final OnSearchAndRecvListener onSearchAndRecvListener) {
        this.searchCardAndRecv(typeList,timeOut,(byte) 0x0B,onSearchAndRecvListener);
    }

    /**
     * enable searching of card slots according to card reader type
     * @param cardType support open card type list(IC_CARD,MAG_CARD,RF_CARD,PSIM1,PSIM2,PSIM3)
     */
    private void configureSlots(CardReaderTypeEnum cardType) {
        // Each flag collects whether one reader should search. They are applied together after the
        // switch so that combined types can enable several readers.
        boolean isIcMag = false;
        boolean isRf = false;
        boolean isMag = false;

        // All three PSIM flags are cleared first, so a PSIM choice from an earlier search does not
        // carry over.
        icCard.setPsim1SearchEnabled(false);
        icCard.setPsim2SearchEnabled(false);
        icCard.setPsim3SearchEnabled(false);

        // For example, MAG_RF_CARD ends with magnetic and RF enabled and IC disabled. A PSIM type
        // enables only that PSIM slot, and any unlisted type, through default, leaves all three
        // main readers disabled.
        switch (cardType) {
            case MAG_CARD:
                isMag = true;
                break;
            case IC_CARD:
                isIcMag = true;
                break;
            case RF_CARD:
                isRf = true;
                break;
            case MAG_IC_CARD:
                isMag = true;
                isIcMag = true;
                break;
            case MAG_RF_CARD:
                isMag = true;
                isRf = true;
                break;
            case IC_RF_CARD:
                isRf = true;
                isIcMag = true;
                break;
            case MAG_IC_RF_CARD:
                isMag = true;
                isRf = true;
                isIcMag = true;
                break;
            case PSIM1:
                icCard.setPsim1SearchEnabled(true);
                break;
            case PSIM2:
                icCard.setPsim2SearchEnabled(true);
                break;
            case PSIM3:
                icCard.setPsim3SearchEnabled(true);
                break;
            default:
                break;
        }

        // Applied on every call, so flags from the previous search are always overwritten.
        magCard.setCardType(isMag);
        icCard.setSearchEnabled(isIcMag);
        rfCard.setSearchEnabled(isRf);
    }

    /**
     * get IC card instance
     * @return ICCard instance
     */
    public ICCard getICCard(){
        // Each getter returns that reader's singleton built on the shared proxy, so repeated calls
        // give objects that drive the same hardware.
        return ICCard.getInstance(smartPosJni);
    }

    /**
     * get RF card instance
     * @return RF card instance
     */
    public RfCard getRFCard(){
        return RfCard.getInstance(smartPosJni);
    }

    /**
     * get MAG card instance
     * @return MAG card instance
     */
    public MagCard getMAGCard(){
        return MagCard.getInstance(smartPosJni);
    }

    /**
     * get SLE4442 card instance
     * @return SLE4442 card instance
     */
    public SLE4442Card getSLE4442Card(){
        return SLE4442Card.getInstance(smartPosJni);
    }

    /**
     * get SLE4428 card instance
     * @return SLE4428 card instance
     */
    public SLE4428Card getSLE4428Card(){
        return SLE4428Card.getInstance(smartPosJni);
    }

    /**
     * get ID card instance
     * @return ID instance
     */
    public IDCard getIDCard() { return IDCard.getInstance(smartPosJni); }

    /**
     * get Native NFC Card instance
     * @param mc context
     * @return NativeNFCCard instance
     */
    public NativeNfcCard getNativeNfcCard(Context mc){
        // Also stored so that closeCard can disconnect it. The context is used only if this is the
        // first NativeNfcCard ever created.
        nativeNfcCard = NativeNfcCard.getInstance(mc);
        return nativeNfcCard;
    }

    /**
     * close card
     */
    public void closeCard() {
        // The three SAM slots are powered down only on an SPI connection. The other readers are
        // released on every connection type, each one only if it has been fetched.
        if(Sys.getConnectType() == ConnectTypeEnum.SPI) {
            if (icCard != null) {
                icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM1);
                LogUtils.debug("关闭sam1卡");
                icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM2);
                LogUtils.debug("关闭sam2卡");
                icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM3);
                LogUtils.debug("关闭sam3卡");
            }
        }
        if (magCard != null) {
            magCard.magCardClose();
            LogUtils.debug("关闭磁卡");
        }
        if (rfCard != null) {
            rfCard.rfCardPowerDown();
            LogUtils.debug("关闭非接卡");
        }
        if (icCard != null) {
            icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_USERCARD);
            LogUtils.debug("关闭ic卡");
        }
        if (nativeNfcCard != null) {
            nativeNfcCard.disConnect();
        }
    }

    /**
     * 获取泰国身份证基本信息
     */
    public int getThailandIDInfo(byte SlotNo, byte[] CID, byte[] NameSex, byte[] Address, byte[] IssueExpire) {
        // Forwards the caller's arrays and slot number unchanged to the native call and returns
        // its result code.
        return smartPosJni.sdkGetThailandIDInfo(SlotNo, CID, NameSex, Address, IssueExpire);
    }

    /**
     * 获取泰国身份证图片信息
     */
    public int getThailandIDInfoWithPhoto(byte SlotNo, byte[] CID, byte[] NameSex, byte[] Address, byte[] IssueExpire, byte[] photo) {
        // Same as getThailandIDInfo, with an extra photo array passed through to the native call.
        return smartPosJni.sdkGetThailandIDInfoWithPhoto(SlotNo, CID, NameSex, Address, IssueExpire, photo);
    }
}
