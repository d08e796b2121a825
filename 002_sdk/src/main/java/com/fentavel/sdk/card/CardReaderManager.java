package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.ConnectTypeEnum;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.listener.OnSearchAndRecvListener;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.util.LogUtils;

import java.util.concurrent.ExecutorService;

/**
 * Provides access to all the card readers
 */
@SuppressWarnings("unused")
public class CardReaderManager {

    /**
     * Shared by every reader getter below; each getInstance call replaces it, so the reader
     * singletons get the most recently passed handle.
     */
    private static SmartPosJni smartPOsJni;
    private static CardReaderManager cardReaderManager;
    /**
     * Both search methods submit their polling loop here, and that task holds the executor thread
     * until its loop ends.
     */
    private final ExecutorService sigleThreadExecutor;
    /**
     * Polling-loop flag: set true when polling starts and cleared by a card hit, a timeout, error
     * -1304 or cancelSearchCard.
     */
    boolean iscontinue = true;
    boolean threadcontinue =false;
    /**
     * Checked once before polling. A cancel that arrives while the task waits makes it return
     * before any reader is opened or closed. The task sets it true first, so a cancel issued
     * before the task starts does not stop it.
     */
    boolean isthreadcontinue = true;
    ICCard icCard;
    RfCard rfCard;
    MagCard magCard;

    /**
     * Can't implicitly instantiate to ensure Singleton
     */
    private CardReaderManager() {
        // Resolved once, so the executor stays fixed for the life of this singleton.
        sigleThreadExecutor = DriverManager.getInstance().getSingleExecuteThreadExecutor();
    }

    /**
     * This method will always return the same instance of the CardReaderManager
     */
    public static CardReaderManager getInstance(SmartPosJni smartPosJni) {
        // Assigned before the null check, so every call, not just the first, swaps the handle used
        // by all reader getters.
        smartPOsJni = smartPosJni;
        if (cardReaderManager == null) {
            synchronized (CardReaderManager.class) {
                // The second check inside the lock stops two first callers from each creating an
                // instance.
                if (cardReaderManager == null) {
                    cardReaderManager = new CardReaderManager();
                }
            }
        }
        return cardReaderManager;
    }

    /**
     * The loop sees this only at its next condition check, so the current 100 ms round, with its
     * listener calls, may still finish.
     */
    public void cancelSearchCard(){
        iscontinue = false;
        isthreadcontinue = false;
    }

    /**
     * Look for a card in the requested readers
     *
     * @param searchCardType Which type of card
     * @param timeout        How long to wait for a response, 0 will not time out
     * @param cardType       Contactless card type mask passed to the RF reader
     * @param listener       Receives the search results
     */
    public void searchCard(final CardReaderTypeEnum searchCardType, final int timeout, final byte cardType, final OnSearchCardListener listener) {
        // The whole search runs on the executor thread, so every listener callback arrives there
        // and not on the caller's thread.
        sigleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The timeout is measured from when the task starts running, not from when
                // searchCard was called.
                Long starttime = System.currentTimeMillis();
                // Reader references are fetched again for each search, so they follow the latest
                // smartPOsJni handle.
                icCard = getICCard();
                rfCard = getRFCard();
                magCard = getMAGCard();
                // Enables only the readers in searchCardType. A disabled MagCard returns -1103
                // from IsMagBrush, so its branch never matches.
                setAllCardType(searchCardType);
                isthreadcontinue = true;
                while(threadcontinue && threadcontinue){}
                if(!isthreadcontinue){
                    return;
                }
                // Stored mag data is cleared and the stripe reader is closed and reopened, so a
                // swipe from before this search is not reported.
                if(searchCardType == CardReaderTypeEnum.MAG_CARD ||
                        searchCardType == CardReaderTypeEnum.MAG_IC_CARD ||
                        searchCardType == CardReaderTypeEnum.MAG_RF_CARD ||
                        searchCardType == CardReaderTypeEnum.MAG_IC_RF_CARD){
                    magCard.magClearData();
                    LogUtils.debug("清除磁卡缓存");
                    closeCard();
                    magCard.magCardOpen();
                    LogUtils.debug("打开磁条卡");
                }else {
                    // Without a mag type, every reader is only powered down, which leaves the
                    // stripe reader closed.
                    closeCard();
                }
                iscontinue = true;
                // Poll order in each 100 ms round is RF, user IC, mag stripe, SAM1, SAM2. The
                // first reader returning 0 ends the search, and later readers are not asked that
                // round.
                while (iscontinue) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    long endtime = System.currentTimeMillis();
                    // A timeout of 0 waits forever. The check runs after each sleep, so timeout
                    // 250 fires in the third round at the earliest.
                    if (timeout != 0 && (endtime - starttime >= timeout)) {
                        iscontinue = false;
                        LogUtils.debug("寻卡超时");
                        listener.onError(-1003);
                    }
                    // Fresh buffers and a new entity each round, so a CardInfoEntity already given
                    // to the listener is never filled again.
                    byte[] outCardType = new byte[1];
                    // The whole 300-byte uid buffer goes to setRFuid, and any bytes the reader
                    // does not write stay zero.
                    byte[] uid = new byte[300];
                    CardInfoEntity cardinfo = new CardInfoEntity();
                    LogUtils.debug("循环寻卡");
                    // cardType is the RF search mask; the short overloads pass 31.
                    int ret1 = rfCard.rfSearchCard(cardType, outCardType, uid);
                    if (ret1 == 0) {
                        //返回非接卡卡类型和uid
                        if(Sys.getConnectType() == ConnectTypeEnum.BLUETOOTH){
                            int icCardStatus = icCard.getIcCardStatus(CardSlotNoEnum.SDK_ICC_USERCARD);
                            if (icCardStatus == 0) {
                                LogUtils.debug("ic卡寻卡成功");
                                iscontinue = false;
                                cardinfo.setCardExistslot(CardReaderTypeEnum.IC_CARD);
                                listener.onCardInfo(cardinfo);
                                return;
                            } else if(icCardStatus == -1203){
                                listener.onNoCard(CardReaderTypeEnum.IC_CARD,true);
                            }
                        }
                        LogUtils.debug("非接寻卡成功");
                        iscontinue = false;
                        cardinfo.setRfCardType(outCardType);
                        cardinfo.setCardExistslot(CardReaderTypeEnum.RF_CARD);
                        cardinfo.setRFuid(uid);
                        listener.onCardInfo(cardinfo);
                        break;
                    }else if(ret1== -1303){
                        listener.onNoCard(CardReaderTypeEnum.RF_CARD, true);
                    }else if(ret1 == -1304){
                        iscontinue = false;
                        listener.onError(ret1);
                    }
                    int ret2 = icCard.getIcCardStatus(CardSlotNoEnum.SDK_ICC_USERCARD);
                    if (ret2 == 0) {
                        LogUtils.debug("ic卡寻卡成功");
                        iscontinue = false;
                        cardinfo.setCardExistslot(CardReaderTypeEnum.IC_CARD);
                        listener.onCardInfo(cardinfo);
                        break;
                    }else if(ret2 == -1203){
                        listener.onNoCard(CardReaderTypeEnum.IC_CARD,true);
                    }
                    int ret3 = magCard.IsMagBrush();
                    if (ret3 == 0) {
                        LogUtils.debug("磁卡寻卡成功");
                        iscontinue = false;
                        cardinfo.setCardExistslot(CardReaderTypeEnum.MAG_CARD);
                        listener.onCardInfo(cardinfo);
                        break;
                    }
                    int ret4 = icCard.getPsim1CardStatus(CardSlotNoEnum.SDK_ICC_SAM1);
                    if (ret4 == 0) {
                        LogUtils.debug("Psim1寻卡成功");
                        iscontinue = false;
                        cardinfo.setCardExistslot(CardReaderTypeEnum.PSIM1);
                        listener.onCardInfo(cardinfo);
                        break;
                    }
                    int ret5 = icCard.getPsim2CardStatus(CardSlotNoEnum.SDK_ICC_SAM2);
                    if (ret5 == 0) {
                        LogUtils.debug("Psim2寻卡成功" );
                        iscontinue = false;
                        cardinfo.setCardExistslot(CardReaderTypeEnum.PSIM2);
                        listener.onCardInfo(cardinfo);
                        break;
                    }
                    if(!iscontinue){
                        threadcontinue = false;
                    }
                }
            }
        });
    }

    public void searchCard(final CardReaderTypeEnum searchCardType, final int timeout, final OnSearchCardListener listener){
        // Defaults the contactless search mask to 31.
        searchCard(searchCardType,timeout,(byte) 31,listener );
    }

    /**
     * Same polling as searchCard, but the external port stays open during the search and is read
     * in each round that finds no card.
     */
    public void searchCardAndRecv(final CardReaderTypeEnum searchCardType, final int timeout, final byte cardType,final OnSearchAndRecvListener listener) {
        sigleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Long starttime = System.currentTimeMillis();
                icCard = getICCard();
                rfCard = getRFCard();
                magCard = getMAGCard();
                setAllCardType(searchCardType);
                isthreadcontinue = true;
                while(threadcontinue && threadcontinue){}
                if(!isthreadcontinue) {
                    return;
                }
                // Unlike searchCard, readers are powered down here only for mag searches, so other
                // searches keep the current power state.
                if(searchCardType == CardReaderTypeEnum.MAG_CARD ||
                        searchCardType == CardReaderTypeEnum.MAG_IC_CARD ||
                        searchCardType == CardReaderTypeEnum.MAG_RF_CARD ||
                        searchCardType == CardReaderTypeEnum.MAG_IC_RF_CARD){
                    magCard.magClearData();
                    LogUtils.debug("清除磁卡缓存");
                    closeCard();
                    magCard.magCardOpen();
                    LogUtils.debug("打开磁条卡");
                }
                Sys sys = DriverManager.getInstance().getBaseSysDevice();
                int []len = new int[1];
                // This one 2048-byte buffer is passed to every onExternalPortRcv call. Only the
                // first len[0] bytes are from the current receive, and the next receive overwrites
                // it.
                byte []captureData= new byte[1024*2];
                int status;
                // Argument 1 opens the port and 0 at the end closes it. A failed open is only
                // logged and the search still runs.
                status = sys.setExternalPort((byte)1, 0, new byte[5]);
                if(status == 0){
                    LogUtils.debug("ExternalPort打开成功");
                }
                iscontinue = true;
                while (iscontinue) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                    long endtime = System.currentTimeMillis();
                    if (timeout != 0 && (endtime - starttime >= timeout)) {
                        iscontinue = false;
                        LogUtils.debug("寻卡超时");
                        listener.onError(-1003);
                    }
                    byte[] outCardType = new byte[1];
                    byte[] uid = new byte[300];
                    CardInfoEntity cardinfo = new CardInfoEntity();
                    LogUtils.debug("循环寻卡");
                    int ret1 = rfCard.rfSearchCard(cardType, outCardType, uid);
                    if (ret1 == 0) {
                        //返回非接卡卡类型和uid
                        LogUtils.debug("非接寻卡成功");
                        iscontinue = false;
                        cardinfo.setRfCardType(outCardType);
                        cardinfo.setCardExistslot(CardReaderTypeEnum.RF_CARD);
                        cardinfo.setRFuid(uid);
                        listener.onCardInfo(cardinfo);
                        break;
                    }else if(ret1== -1303){
                        listener.onNoCard(CardReaderTypeEnum.RF_CARD, true);
                    }else if(ret1 == -1304){
                        iscontinue = false;
                        listener.onError(ret1);
                    }
                    int ret2 = icCard.getIcCardStatus(CardSlotNoEnum.SDK_ICC_USERCARD);
                    if (ret2 == 0) {
                        LogUtils.debug("ic卡寻卡成功");
                        iscontinue = false;
                        cardinfo.setCardExistslot(CardReaderTypeEnum.IC_CARD);
                        listener.onCardInfo(cardinfo);
                        break;
                    }else if(ret2 == -1203){
                        listener.onNoCard(CardReaderTypeEnum.IC_CARD,true);
                    }
                    int ret3 = magCard.IsMagBrush();
                    if (ret3 == 0) {
                        LogUtils.debug("磁卡寻卡成功");
                        iscontinue = false;
                        cardinfo.setCardExistslot(CardReaderTypeEnum.MAG_CARD);
                        listener.onCardInfo(cardinfo);
                        break;
                    }
                    int ret4 = icCard.getPsim1CardStatus(CardSlotNoEnum.SDK_ICC_SAM1);
                    if (ret4 == 0) {
                        LogUtils.debug("Psim1寻卡成功");
                        iscontinue = false;
                        cardinfo.setCardExistslot(CardReaderTypeEnum.PSIM1);
                        listener.onCardInfo(cardinfo);
                        break;
                    }
                    int ret5 = icCard.getPsim2CardStatus(CardSlotNoEnum.SDK_ICC_SAM2);
                    if (ret5 == 0) {
                        LogUtils.debug("Psim2寻卡成功" );
                        iscontinue = false;
                        cardinfo.setCardExistslot(CardReaderTypeEnum.PSIM2);
                        listener.onCardInfo(cardinfo);
                        break;
                    }else {
                        // The port is read only in rounds where no reader reported a card, and the
                        // listener is called only when bytes arrived.
                        status = sys.externalPortRcv(len,captureData);
                        if(status == 0){
                            if(len[0]>0){
                                listener.onExternalPortRcv(len[0],captureData);
                                LogUtils.debug("ExternalPort接收成功");
                            }
                        }
                    }
                    if(!iscontinue){
                        threadcontinue = false;
                    }
                }
                // The cancel return happens before the port is opened, so every opened port is
                // closed here, after breaks on a card hit as well.
                status = sys.setExternalPort((byte)0, 0, new byte[5]);
                if(status == 0){
                    LogUtils.debug("ExternalPort关闭成功");
                }
            }
        });
    }

    public void searchCardAndRecv(final CardReaderTypeEnum searchCardType, final int timeout, final OnSearchAndRecvListener listener){
        // Defaults the contactless search mask to 31.
        searchCardAndRecv(searchCardType,timeout,(byte) 31,listener);
    }


    /**
     * Both SAM flags are cleared first, so only a PSIM1 or PSIM2 search enables a SAM slot. Every
     * call rewrites all three reader flags, and a type without a case leaves them all false.
     */
    private void setAllCardType(CardReaderTypeEnum cardType) {
        boolean isMagCard = false, isIcCard = false, isRfCard = false;
        icCard.setPsim1CardType(false);
        icCard.setPsim2CardType(false);
        switch (cardType) {
            case PSIM1:
                icCard.setPsim1CardType(true);
                break;
            case PSIM2:
                icCard.setPsim2CardType(true);
                break;
            case MAG_CARD:
                isMagCard = true;
                break;
            case IC_CARD:
                isIcCard = true;
                break;
            case RF_CARD:
                isRfCard = true;
                break;
            case MAG_IC_CARD:
                isMagCard = true;
                isIcCard = true;
                break;
            case MAG_RF_CARD:
                isMagCard = true;
                isRfCard = true;
                break;
            case IC_RF_CARD:
                isRfCard = true;
                isIcCard = true;
                break;
            case MAG_IC_RF_CARD:
                isMagCard = true;
                isRfCard = true;
                isIcCard = true;
                break;
        }
        magCard.setCardType(isMagCard);
        icCard.setCardType(isIcCard);
        rfCard.setCardType(isRfCard);
    }

    /**
     * Returns the interface to the user IC slot and the two SAM slots
     */
    public ICCard getICCard() {
        return ICCard.getInstance(smartPOsJni);
    }

    /**
     * Contactless cards are processed via RfCard
     */
    public RfCard getRFCard() {
        return RfCard.getInstance(smartPOsJni);
    }

    /**
     * Mag Strip readers can read up to three tracks
     */
    public MagCard getMAGCard() {
        return MagCard.getInstance(smartPOsJni);
    }

    /**
     * SLE4442 Card extension
     */
    public SLE4442Card getSLE4442Card() {
        return SLE4442Card.getInstance(smartPOsJni);
    }

    /**
     * SLE4428 Card extension
     */
    public SLE4428Card getSLE4428Card() {
        return SLE4428Card.getInstance(smartPOsJni);
    }

    /**
     * Power off powerable cards.
     */
    public void closeCard() {
        // Uses the reader fields set by a search task, which stay null until the first search
        // runs. SAM slots are powered down only over SPI, while mag, RF and user IC are closed on
        // every connection type.
        if (Sys.getConnectType() == ConnectTypeEnum.SPI) {
            icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM1);
            LogUtils.debug("关闭sam1卡");
            icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM2);
            LogUtils.debug("关闭sam2卡");
        }
        magCard.magCardClose();
        LogUtils.debug("关闭磁卡");
        rfCard.rfCardPowerDown();

        LogUtils.debug("关闭非接卡");
        icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_USERCARD);
        LogUtils.debug("关闭ic卡");

    }
}
