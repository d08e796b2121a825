/*
 * Keeps one shared manager for an externally attached card reader, working through the native
 * interface passed to the latest getInstance call. searchCard polls one IC card slot on a new
 * background thread every 10 ms and reports a found card, an empty slot or a timeout to the
 * listener. cancelSearchCard stops that polling through volatile flags shared with the thread.
 * updateFirmware runs the native boot-loader sequence of jump to boot, handshake, load type, load
 * size, data blocks and check, stopping at the first nonzero return and naming the failed step.
 * closeICCard uses the card handle that searchCard sets, so a search must have run first.
 */
package com.fentavel.sdk.exteranl;

import android.util.Log;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.ConnectTypeEnum;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 外接卡管理
 */
public class ExternalCardManager {
    /**
     * Created once by getInstance and returned on every later call.
     */
    private static ExternalCardManager cardManager = null;
    private ICCard iccCard;
    /**
     * Static, so each getInstance call replaces it for getICCCard and updateFirmware on the shared
     * instance.
     */
    private static SmartPosJni smartPOsJni;

    private ExternalCardManager() {
    }

    /**
     * 获取外接卡管理
     * @param jni 底层接口
     * @return ExternalCardManager
     */
    public static ExternalCardManager getInstance(SmartPosJni jni) {
        // The jni is stored before the null check, so a call that finds an existing instance still
        // switches the native interface it uses.
        smartPOsJni = jni;
        if (cardManager == null) {
            synchronized (ExternalCardManager.class) {
                if (cardManager == null) {
                    cardManager = new ExternalCardManager();
                }
            }
        }
        return cardManager;
    }

    /**
     * 获取IC卡
     * @return ICCard
     */
    public ICCard getICCCard() {
        // Fetched through ICCard.getInstance with the current jni on every call, not read from the
        // iccCard field.
        return ICCard.getInstance(smartPOsJni);
    }


    /**
     * 取消循环寻卡
     */
    public void cancelSearchCard() {
        // Clearing iscontinue ends the polling loop after its current pass. Clearing
        // isthreadcontinue releases a searchCard call still spinning in its wait, which then
        // returns without starting a thread.
        iscontinue = false;
        isthreadcontinue = false;
        LogUtils.debug("关闭循环");
    }

    /**
     * Keeps the polling loop running; cleared on a found card, on timeout or on cancel.
     */
    private volatile boolean iscontinue = true;
    /**
     * True while a polling thread is active, so a new search waits for it to finish.
     */
    private volatile boolean threadcontinue = false;
    /**
     * Lets cancelSearchCard abort a searchCard that is still waiting for an earlier thread.
     */
    private volatile boolean isthreadcontinue = true;

    /**
     * 外接卡寻卡
     * @param slot 卡槽
     * @param timeout 超时时间
     * @param listener 寻卡监听
     */
    public void searchCard(final byte slot, final int timeout, OnSearchCardListener listener) {
        // The start time is taken before waiting for an earlier search, so time spent waiting
        // counts against the timeout.
        final long starttime = System.currentTimeMillis();
        iccCard = getICCCard();
        iccCard.setCardType(true);
        // Set before the wait, so only a cancel made after this point ends it.
        isthreadcontinue = true;
        // Waits for an earlier search's polling to end; a cancel meanwhile drops this search.
        while (threadcontinue && isthreadcontinue){}
        if (!isthreadcontinue) {
            return;
        }
        // Both flags are set before the thread starts, so a searchCard called right after this one
        // waits for it.
        iscontinue = true;
        threadcontinue = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    while (iscontinue) {
                        try {
                            // Each pass sleeps 10 ms first, so the slot is read at most about a
                            // hundred times a second.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        long endtime = System.currentTimeMillis();
                        // A timeout of 0 polls with no limit until a card is found or
                        // cancelSearchCard is called.
                        if (timeout != 0) {
                            // For example, with a timeout of 5000, onError(-1003) fires once 5000
                            // ms have passed since the call. The slot is still read once more in
                            // that same pass before the loop ends.
                            if (endtime - starttime >= timeout) {
                                iscontinue = false;
                                LogUtils.debug("寻卡超时");
                                listener.onError(-1003);
                            }
                        }
                        CardInfoEntity infoEntity = new CardInfoEntity();
                        int status = iccCard.getIcCardStatus(slot);
                        // Status 0 reports a card and -1203 an empty slot. Any other status is
                        // ignored and polling goes on.
                        switch (status){
                            case 0:
                                LogUtils.debug("ic卡寻卡成功");
                                iscontinue = false;
                                infoEntity.setCardExistslot(CardReaderTypeEnum.IC_CARD);
                                infoEntity.setCardSlot(slot);
                                listener.onCardInfo(infoEntity);
                                break;
                            //无卡
                            case -1203:
                                // Fires on every pass that finds no card, not just once.
                                listener.onNoCard(CardReaderTypeEnum.IC_CARD,true);
                                break;
                        }
                        if (!iscontinue) {
                            // Cleared as soon as the loop is set to end, so a waiting searchCard
                            // can start its own thread.
                            threadcontinue = false;
                        }
                    }
                    threadcontinue = false;
                }
            }
        }).start();
    }

    /**
     * 关闭IC卡接口
     * @param  slot 卡槽
     */
    public void closeICCard(byte slot) {
        // iccCard is assigned only in searchCard.
        iccCard.icCardPowerDown(slot);
    }

    /**
     * 升级固件
     *
     * @param inputStream 固件输入流
     * @param listener    升级监听
     */
    public void updateFirmware(InputStream inputStream, Sys.UpdateListener listener) {
        int iRet;
        // Each native step returns 0 on success. The first nonzero code goes to onError with the
        // step name, and the update stops there.
        iRet = smartPOsJni.sdkJumpBootT();
        if (iRet != 0) {
            listener.onError(iRet, "JumpBoot");
            return;
        }
        // Over any connection other than Bluetooth, it pauses 200 ms after the jump to boot before
        // the handshake.
        if (Sys.getConnectType() != ConnectTypeEnum.BLUETOOTH) {
            try {

                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        iRet = smartPOsJni.DeviceShakeHandT();
        if (iRet != 0) {
            listener.onError(iRet, "ShakeHand");
            return;
        }
        iRet = smartPOsJni.sdkLoadTypeT();
        if (iRet != 0) {
            listener.onError(iRet, "LoadType");
            return;
        }
        try {
            // available() is taken as the whole firmware size. A stream that reports 0 is treated
            // as a missing file.
            int size = inputStream.available();
            LogUtils.d("Update firmware", "File size:  " + size);
            if (size == 0) {
                Log.e("Update firmware", "This file does not exist");
                listener.onError(-1, "File does not exist");
                return;
            }
            iRet = smartPOsJni.sdkLoadSizeT(size);
            if (iRet != 0) {
                listener.onError(iRet, "LoadSize");
                return;
            }

            // Data goes out in chunks of up to 1024 bytes, and len passes the real count. For
            // example, 2500 bytes sent as 1024, 1024 and 452 report progress 1024/2500, 2048/2500
            // and 2500/2500.
            byte[] buf = new byte[1024];
            int len = -1;
            int curLen = 0;
            while ((len = inputStream.read(buf)) != -1) {
                iRet = smartPOsJni.sdkLoadDataT(len, buf);
                LogUtils.d("Update firmware", "send len:  " + len);
                if (iRet != 0) {
                    listener.onError(iRet, "LodaData");
                    return;
                }
                curLen += len;
                listener.onProgressChange(curLen, size);
            }
        } catch (IOException e) {
            listener.onError(-1, e.getMessage());
            e.printStackTrace();
            return;
        } finally {
            // The stream is closed whether loading succeeds, fails or throws, so the caller cannot
            // reuse it afterwards.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The check runs only after every chunk has been sent without error.
        iRet = smartPOsJni.sdkCheckDataT();
        if (iRet != 0) {
            listener.onError(iRet, "CheckData");
            return;
        }
        listener.onSuccess();
    }


    /**
     * 升级固件
     *
     * @param file     升级包
     * @param listener 升级监听
     */
    public void updateFirmware(final File file, final Sys.UpdateListener listener) {
        // A file that cannot be opened is reported through onError(-1, message). The file is
        // closed whichever step ends the update.
        try (InputStream inputStream = new FileInputStream(file)) {
            updateFirmware(inputStream, listener);
        } catch (IOException e) {
            listener.onError(-1, e.getMessage());
            e.printStackTrace();
        }

    }
}
