package com.fentavel.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.fentavel.base.SmartPosJni;
import com.fentavel.customized.Silence;
import com.fentavel.sdk.util.ByteToString;
import com.fentavel.sdk.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Singleton front end for the native system calls. The connection type is static, so it is shared
 * by every caller and read again during firmware updates.
 */
public class Sys {
    private static Sys device;
    private static SmartPosJni smartPOsJni;
    private static ConnectTypeEnum connectType = ConnectTypeEnum.SPI;
    private static String version = "V1.2.3_R190411";
    //whether is connected
    private boolean mBound = false;
    //AIDL Interface
    private Silence mService;
    //Released once the service connects or disconnects
    CountDownLatch mLatch;
    /**
     * Both callbacks set mService and mBound before counting down, so the thread waiting in
     * attemptToBindService sees the final state once it wakes.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
            mLatch.countDown();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = Silence.Stub.asInterface(service);
            mBound = true;
            mLatch.countDown();
        }
    };

    private Sys() {
    }

    /**
     * The native handle is replaced on every call, even when the instance already exists. Only the
     * first call creates the instance, using a double-checked lock on the class.
     */
    protected static Sys getInstance(SmartPosJni smartPos) {
        smartPOsJni = smartPos;
        if (device == null) {
            synchronized (Sys.class) {
                if (device == null) {
                    device = new Sys();
                }
            }
        }
        return device;
    }

    public static ConnectTypeEnum getConnectType() {
        return connectType;
    }

    /****************************************************
     ## initialize
     ****************************************************/

    /**
     * function: Initialize
     */
    public int sdkInit() {
        // The no-argument form always resets the connection type to SPI, and updateFirmware later
        // reads that type.
        connectType = ConnectTypeEnum.SPI;
        int iRet = smartPOsJni.sdkSysInit();
        return iRet;
    }

    public int sdkInit(ConnectTypeEnum type) {
        connectType = type;
        int iRet = smartPOsJni.sdkSysInitialize(type.getType());
        return iRet;
    }

    /****************************************************
     ## init with paramete
     ****************************************************/
    public int sdkInitWithParam(byte key[]) {
        // The key length is narrowed to a byte. Lengths up to 127 pass unchanged, but a 200-byte
        // key would be reported as -56.
        int iRet = smartPOsJni.sdkUpdataSdkKey((byte) key.length, key);
        return iRet;
    }

    public int DevInitWithParam(byte key[]) {
        int iRet = smartPOsJni.sdkUpdataDevKey((byte) key.length, key);
        return iRet;
    }

    /****************************************************
     ## show log
     ****************************************************/
    public void showLog(boolean isDebug) {
        if(isDebug) {
            smartPOsJni.sdkShowLog(1);
        }else {
            smartPOsJni.sdkShowLog(0);
        }
        LogUtils.setDebugEnable(isDebug);
    }

    /****************************************************
     ## system
     ****************************************************/

    /**
     * function: Read base sdk version
     */
    public int getBaseSdkVer(String baseSDKVer[]) {
        // The 30-byte buffer is converted even when iRet is nonzero. The caller's array needs at
        // least one element.
        byte[] version = new byte[30];
        int iRet = smartPOsJni.sdkSysReadBaseSDKVer(version);
        baseSDKVer[0] = ByteToString.byteToString(version);
        return iRet;
    }

    /**
     * function: Read Java version
     */
    public String getSdkVersion() {
        return version;
    }

    /**
     * function: get random number
     * parameters ：byte
     */
    public byte[] getRandom(byte length) {
        // A negative length throws before the native call. Any nonzero result yields null rather
        // than a partial buffer.
        byte[] random = new byte[length];
        int iRet = smartPOsJni.sdkSysRandom(random, length);
        if (iRet == 0) {
            return random;
        } else {
            return null;
        }
    }

    /**
     * function: Read device SN
     */
    public int getPid(String pid[]) {
        int iRet;
        byte[] Sn = new byte[50];
        try {
            // Any exception here, including an empty or null pid array, is reported as -1001
            // instead of being thrown.
            iRet = smartPOsJni.sdkSysGetSn(Sn);
            pid[0] = ByteToString.byteToString(Sn);
        } catch (Exception e) {
            return -1001;
        }

        return iRet;
    }

    public int readPubKey(int[] status, byte[] outBuff) {
        int iRet;
        try {
            iRet = smartPOsJni.sdkReadPubKey(status, outBuff);
        } catch (Exception e) {
            return -1001;
        }

        return iRet;
    }

    /**
     * function: Read firmware version
     */
    public int getFirmwareVer(String sn[]) {
        byte[] fwSn = new byte[30];
        int iRet = smartPOsJni.sdkSysFirmwareVer(fwSn);
        sn[0] = ByteToString.byteToString(fwSn);
        return iRet;
    }

    /**
     * function: Read custom serial number
     */
    public int getCustomSn(String customerSn[]) {
        byte[] cusSn = new byte[50];
        int iRet = smartPOsJni.sdkSysGetCustomerSn(cusSn);
        customerSn[0] = ByteToString.byteToString(cusSn);
        return iRet;
    }

    /**
     * function: print byte array in hexadecimal mode
     * parameters ：byte[]
     */
    public void debugHexMsg(byte[] Intro, byte[] psData, int usLen) {
        smartPOsJni.sdkDebugHexMsg(Intro, psData, usLen);
    }

    /**
     * function: power on
     */
    public int sysPowerOn() {
        int iRet = smartPOsJni.sdkSysPowerOn();
        return iRet;
    }


    /**
     * function: power off
     */
    public int sysPowerOff() {
        int iRet = smartPOsJni.sdkSysPowerOff();
        return iRet;
    }

    /**
     * function: Read device name
     */
    public int getDevName(String[] devname) {
        int iRet;
        byte[] name = new byte[50];
        try {
            iRet = smartPOsJni.sdkGetDevName(name);
            devname[0] = ByteToString.byteToString(name);
        } catch (Exception e) {
            return -1001;
        }
        return iRet;
    }

    /**
     * function: set custom serial number
     * parameters ：sn
     */
    public int setCustomSn(String sn) {
        // The limit counts characters, not bytes, and getBytes uses the default charset. The
        // terminating 0 is appended after encoding, so "AB" is sent as 0x41 0x42 0x00.
        if(sn.length() > 30) {
            sn = sn.substring(0, 30);
        }
        byte[] sns = sn.getBytes();

        byte[] sns1 = new byte[sns.length+1];
        for(int i=0; i<sns.length;i++) {
            sns1[i] = sns[i];
        }
        sns1[sns.length] = 0;
        
        int iRet = smartPOsJni.sdkSysSetCustomerSn(sns1);
        return iRet;
    }

    /**
     * function: set system time
     * parameters ：context，String(time)
     */

    public void setSystemClock(Context context, String datetime) {
        Intent localIntent = new Intent();
        // The broadcast gives no result and no delivery check. datetime is passed unchanged under
        // the "systemtime" extra.
        localIntent.setAction("com.android.action.SYSTEMTIME");
        localIntent.putExtra("format", "yyyyMMdd");
        localIntent.putExtra("systemtime", datetime);
        context.getApplicationContext().sendBroadcast(localIntent);
    }

    /**
     * function: install an app silently
     */
    public int installApp(Context context, String path) {
        int iRet = -1;
        // Binding blocks until the service connects, so this must not run on the main thread.
        if (!mBound) {
            attemptToBindService(context);
        }

        if (mService == null)
            return iRet;

        try {
            iRet = mService.runInstall(path);
            // Polls every 200 ms while the status is 1, with no upper bound on the wait. It
            // returns the first other status. If a remote call throws, it returns the last value
            // received, or -1 if none was received.
            while (true) {
                iRet = mService.queryInstallStatus();
                if (iRet == 1)
                    Thread.sleep(200);
                else
                    break;
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return iRet;
    }

    /**
     * function: uninstall an app silently
     */
    public int uninstallApp(Context context, String packageName) {
        int iRet = -1;
        if (!mBound) {
            attemptToBindService(context);
        }

        if (mService == null)
            return iRet;

        try {
            iRet = mService.runUninstall(packageName);
            while (true) {
                iRet = mService.queryInstallStatus();
                if (iRet == 1)
                    Thread.sleep(200);
                else
                    break;
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return iRet;
    }

    /**
     * ----------------------------------------
     * Bind to Silence service
     * ----------------------------------------
     */
    private void attemptToBindService(Context context) {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName("com.fentavel.customized", "com.fentavel.customized.SilenceService");
        intent.setComponent(cn);
        intent.setPackage("com.fentavel.customized");
        // The latch must exist before bindService, because the callbacks count down whatever latch
        // is current when they run.
        mLatch = new CountDownLatch(1);
        if (!context.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            // no service to connect to, the latch would never be released
            return;
        }
        try {
            // There is no timeout. ServiceConnection callbacks are delivered on the main thread,
            // so waiting here from that thread never returns.
            mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * function: Get SP status
     */
    public int getSpStatus(byte[] status) {
        byte[] statu = new byte[8];
        int iRet = smartPOsJni.sdkGetSpStatus(statu);
        // Exactly 8 bytes are copied after the native call, so status needs at least 8 entries.
        for (int i = 0; i < statu.length; i++)
            status[i] = statu[i];
        return iRet;
    }

    public int setExternalPort(byte PortSensor, int uiBaut, byte[] ucStatus) {
        byte[] Status = new byte[5];
        int iRet = smartPOsJni.sdkSetExternalPort(PortSensor, uiBaut, Status);
        // Exactly 5 bytes are copied back, so ucStatus needs at least 5 entries.
        for (int i = 0; i < Status.length; i++)
            ucStatus[i] = Status[i];
        return iRet;
    }

    public int externalPortSend(int Len, byte[] psDataBuf) {
        int iRet = smartPOsJni.sdkExternalPortSend(Len, psDataBuf);
        return iRet;
    }

    public int externalPortRcv(int[] len, byte[] inputBuffer) {
        int iRet = smartPOsJni.sdkExternalPortRcv(len, inputBuffer);
        return iRet;
    }

    /**
     * function: Request unlock data
     */
    public int requestUnlock(byte[] psUnlockData) {
        int iRet = smartPOsJni.sdkRequestUnLock(psUnlockData);
        return iRet;

    }

    /**
     * function: Release restrictions
     */

    public int unlock(int ilen, byte[] psUnlockData) {
        int iRet = smartPOsJni.sdkUnLock(ilen, psUnlockData);
        return iRet;
    }


    public int getDeviceInfo(byte[] pid, byte[] inlen) {
        return smartPOsJni.sdkGetDeviceInfo(pid, inlen);
    }

    public int setDeviceInfo(byte[] pid, int pinLen) {
        return smartPOsJni.sdkSetDeviceInfo(pid, pinLen);
    }

    /**
     * Steps run in a fixed order: jump to boot, load type, load size, send the data in 1024-byte
     * chunks, then check. The first nonzero result stops the sequence with onError. The call
     * blocks, and inputStream is always closed here.
     */
    public void updateFirmware(final InputStream inputStream, final UpdateListener listener){
        int ret = smartPOsJni.sdkJumpBoot();
        if(ret != 0){
            listener.onError(ret, "JumpBoot");
            return;
        }
        // A 200 ms pause follows the boot jump on every link except Bluetooth.
        if(connectType != ConnectTypeEnum.BLUETOOTH) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ret = smartPOsJni.sdkLoadType();
        if(ret != 0){
            listener.onError(ret, "LoadType");
            return;
        }
        int iRet = -1;
        int size;
        try {
            // available() is taken as the total image size, and 0 is reported as a missing file.
            size = inputStream.available();
            LogUtils.d("Update firmware", "File size:  " + size);
            if (size == 0){
                Log.e("Update firmware", "This file does not exist");
                listener.onError(iRet, "File does not exist");
                return;
            }

            ret = smartPOsJni.sdkLoadSize(size);
            if(ret != 0){
                listener.onError(ret, "LoadSize");
                return;
            }
            byte[] buffer = new byte[1024];
            int len = -1;
            int count=0;
            while ((len = inputStream.read(buffer)) != -1) {
                // Passing len means the final short chunk sends only the bytes just read. A
                // 2500-byte image goes out as 1024, 1024 and 452 bytes, with progress reported as
                // 1024, 2048 and 2500 of 2500.
                ret = smartPOsJni.sdkLoadData(len, buffer);
                LogUtils.d("Update firmware", "send len:  " + len);
                if(ret != 0){
                    listener.onError(ret, "LodaData");
                    return;
                }
                count += len;
                listener.onProcessChange(count,size);
            }
        } catch (IOException e) {
            listener.onError(iRet, e.getMessage());
            e.printStackTrace();
        }finally {
            try {
                if(inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ret = smartPOsJni.sdkCheckData();
        if(ret != 0){
            listener.onError(ret, "CheckData");
            return;
        }
        listener.onSuccess();
    }

    public void updateFirmware(File file, final UpdateListener listener) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // The called overload closes the stream.
            updateFirmware(inputStream,listener);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public interface UpdateListener{
        void onSuccess();
        /**
         * cur and max are byte counts, where max is the size read through available().
         */
        void onProcessChange(long cur, long max);
        void onError(int iRet,String msg);
    }
}
