/*
 * Wraps the native POS calls of a shared SmartPosJni in a process-wide singleton. It sets up the
 * link to the secure device, reads and writes device identity and keys, and drives firmware and
 * font-library downloads and the LCD. Silent app install, uninstall and clock setting go through a
 * bound customized-system service or through broadcasts. getInstance must run first, because every
 * device call goes through the static posJni it stores. The init methods, setUartSpeed and the
 * update routines rewrite the static connectType and the instance uartSpeed, and later steps such
 * as the post-update baud switch read them back.
 */
package com.fentavel.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.fentavel.base.SmartPosJni;
import com.fentavel.customized.Silence;
import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.PowerHelper;
import com.fentavel.sdk.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Sys {

    /**
     * Created once under the class lock; every later getInstance call returns this same object.
     */
    private static Sys instance;//系统接口单例
    /**
     * Static and replaced on every getInstance call, so the SmartPosJni passed most recently
     * serves all calls, including those on an instance created earlier.
     */
    private static SmartPosJni posJni;
    //默认连接方式
    private static ConnectTypeEnum connectType = ConnectTypeEnum.SPI;
    //基础sdk版本
    private static String sdkVersion = "V1.9.4_R250117";
    /**
     * Last speed recorded on the host side. setUartSpeed, sdkInit, detectSpeed and the update
     * routines write it, and getCurSpeed reads it to choose the handshake speed and whether the
     * post-update baud switch runs.
     */
    private int uartSpeed = 460800;
    //静默安装服务
    private Silence silenceService;
    /**
     * True only between onServiceConnected and onServiceDisconnected; installApp and uninstallApp
     * bind again whenever it is false.
     */
    private boolean serviceBound = false;
    /**
     * A new latch with a count of one is made for each bindSilenceService call; either connection
     * callback releases the thread waiting on it.
     */
    CountDownLatch connectLatch;
    /**
     * Set to true by sdkInit(ConnectTypeEnum) when a Z91 COM link reads a firmware version
     * starting with z91Prefix; nothing in this class sets it back to false.
     */
    static boolean z91Firmware = false;
    private static final String z91Prefix = "Z91M";
    /**
     * 当Activity与Service通过ServiceConnection连接时将会调用该方法
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The proxy is stored before the count-down, so the thread released in bindSilenceService
        // already sees silenceService assigned when it resumes.
        public void onServiceConnected(ComponentName componentName, final IBinder iBinder) {
            silenceService = Silence.Stub.asInterface(iBinder);
            serviceBound = true;
            connectLatch.countDown();
        }
        /**
         *  当Activity与Service断开连接时将会调用该方法
         * @param componentName
         */
        public void onServiceDisconnected(ComponentName componentName) {
            // Counting down here as well releases a waiting bind even if the connection drops.
            // With the service null, the next install or uninstall returns -1 unless a new bind
            // succeeds.
            silenceService = null;
            serviceBound = false;
            connectLatch.countDown();
        }
    };

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private Sys() {
    }

    protected static Sys getInstance(SmartPosJni smartPosJni) {
        posJni = smartPosJni;
        // Double-checked creation: the unlocked test skips the lock once the singleton exists.
        if (instance == null) {
            synchronized (Sys.class) {
                if (instance == null) {
                    instance = new Sys();
                }
            }
        }
        return instance;
    }
    public  static ConnectTypeEnum getConnectType(){
        return  connectType;
    }
    /**
     * 设置串口速度
     *
     * @return 0为成功，负数为失败
     */
    public int setUartSpeed(int speed) {
        // The speed is recorded before the native call and kept even when that call fails, so
        // getCurSpeed reports the requested speed, not a confirmed one.
        uartSpeed = speed;
        return posJni.sdkSetUartSpeed(speed);
    }

    /**
     * 设置串口名称
     *
     * @return 0为成功，负数为失败
     */
    public int setUartName(String name) {
        // Sends the name encoded in the platform default charset, with no terminating zero added,
        // unlike setCustomSn and showStringOnLcd.
        return posJni.sdkSetUartName(name.getBytes());
    }

    /**
     * 设置波特率
     *
     * @param baudRate sdkSetDeviceBaudRate
     * @return 0为成功，负数为失败
     */
    private int setBaudRate(byte baudRate) {
        return posJni.sdkSetDeviceBaudRate(baudRate);
    }

    /**
     * 设置成协议波特率
     *
     * @return 0为成功，负数为失败
     */
    public int setDeviceBaudRate() {
        // Passes the fixed rate code 2. updateFirmware calls this after re-initialising and then
        // records 460800 as the current speed.
        return posJni.sdkSetDeviceBaudRate((byte) 2);
    }

    /**
     * 指令透传（串口方式发送指令，波特率为：115200）
     *
     * @param send 发送的内容
     * @return 0为成功，负数为失败
     */
    public int sdkSendAndRecv(byte[] send, byte[] recv, int[] len) {
        // Port 3 is opened at 115200 for this exchange only and is closed below whatever the
        // outcome; a failed open skips both the send and the receive.
        int ret = posJni.sdkUartOpen((byte) 3, 115200);
        if (ret == 0) {
            ret = posJni.sdkUartSend((byte) 3, send, send.length);
            if (ret >= 0) {
                // Waits up to 3000 ms and returns after the first read that yields bytes, so later
                // parts of a longer reply are not collected by this call.
                ret = receiveWithTimeout(recv, 3 * 1000);
                if (ret >= 0) {
                    len[0] = ret;
                }
            }
        }
        posJni.sdkUartClose((byte) 3);
        // A positive byte count maps to 0; otherwise the open, send or receive code is returned.
        // Example: 12 bytes received gives len[0] = 12 and a result of 0, while a receive timeout
        // gives -1003 and leaves len untouched.
        return ret > 0 ? 0 : ret;
    }

    /**
     * Polls sdkUartRecv on port 3 with no pause until it returns a positive count, or returns
     * -1003 once timeout milliseconds of wall-clock time have passed. The clock is checked before
     * each read, so with a timeout of 3000 a read started at 2999 ms still runs.
     */
    private int receiveWithTimeout(byte[] recv, int timeout){
        long startTime = System.currentTimeMillis();
        int ret;
        do {
            long currentTime = System.currentTimeMillis();

            if (currentTime - startTime >= timeout) {
                return -1003;
            }
            ret = posJni.sdkUartRecv((byte) 3, recv, recv.length);
        }while(ret <= 0);
        return ret;
    }

    /**
     * sdk init
     *
     * @return 零即成功，其他即连接失败，错误原因为打开连接的错误码
     */
    public int sdkInit() {
        // The platform tag picks the link: tags 2, 9, 11 and 13 use COM with a recorded speed of
        // 460800, and any other tag uses SPI. Only host-side fields change here; sdkSysInit then
        // runs the native initialisation with no type argument, unlike sdkInitialize.
        int tag = posJni.sdkGetDeviceplatformTag();
        if (tag == 2 || tag == 9 || tag == 11 || tag == 13) {
            uartSpeed = 460800;
            connectType = ConnectTypeEnum.COM;
        } else {
            connectType = ConnectTypeEnum.SPI;
        }
        return posJni.sdkSysInit();
    }
    /**
     * sdk init
     *
     * @return 零即成功，其他即连接失败，错误原因为打开连接的错误码
     */
    public int sdkInit(ConnectTypeEnum type) {
        int ret = sdkInitialize(type);
        // Only a COM link on a Z91 device goes further. A failed initialisation falls back to
        // detectSpeed, whose result replaces the error code. A successful one reads the firmware
        // version to decide z91Firmware.
        if (type == ConnectTypeEnum.COM && PowerHelper.isZ91()) {
            if (ret != 0) {
                ret = detectSpeed();
            } else {
                String[] firm = new String[1];
                if (getFirmwareVer(firm) == 0 && firm[0] != null && firm[0].startsWith(z91Prefix)) {
                    z91Firmware = true;
                }
            }
        }
        return ret;
    }

    /**
     * sdk init
     * 初始化 SDK 并连接到指定类型的设备
     * @param connectTypeEnum 连接类型，由 {@link ConnectTypeEnum} 枚举指定
     * @return 零即成功，其他即连接失败，错误原因为打开连接的错误码
     *
     */
    public int sdkInitialize(ConnectTypeEnum connectTypeEnum){
        // The type is stored before the native call, so connectType reflects the request even when
        // initialisation fails.
        connectType = connectTypeEnum;
        return  posJni.sdkSysInitialize(connectTypeEnum.getType());
    }
    public int getCurSpeed() {
        return uartSpeed;
    }

    // 依次尝试各串口速度，直到能读取固件版本
    private int detectSpeed() {
        // Tries 230400 and then 115200, logging 02 and then 01, and stops at the first speed where
        // getFirmwareVer returns 0. The result is the code of the last read. If both speeds fail,
        // the recorded speed stays at 115200, left there by setUartSpeed.
        int ret = 0;
        int[] speed = new int[]{230400, 115200};
        for (int i = 0; i < speed.length; i++) {
            LogUtils.debug("Start to 0" + (2 - i) + " speed");
            setUartSpeed(speed[i]);
            String[] firm = new String[1];
            ret = getFirmwareVer(firm);
            if (ret == 0) {
                uartSpeed = speed[i];
                break;
            }
        }
        return ret;
    }

    /**
     * 更新sdk密钥
     *
     * @return 零即成功，其他即连接失败，错误原因为打开连接的错误码
     */
    public int sdkInitWithParam(byte[] data) {
        // The length is cast to a byte, keeping only its low 8 bits: a 300-byte array is announced
        // with length 44. A null array throws.
        return posJni.sdkUpdataSdkKey((byte) data.length, data);
    }

    /**
     * 更新设备密钥
     *
     * @return 零即成功，其他即连接失败，错误原因为打开连接的错误码
     */
    public int DevInitWithParam(byte[] data) {
        // Same byte-length rule as sdkInitWithParam: only the low 8 bits of data.length are sent.
        return posJni.sdkUpdataDevKey((byte) data.length, data);
    }

    /**
     * enable log
     */
    public void showLog(boolean isShowLog) {
        // Native level 1 gives basic logging and 0 turns it off; the Java-side LogUtils switch
        // follows the same flag.
        if (isShowLog) {
            posJni.sdkShowLog(1);
        } else {
            posJni.sdkShowLog(0);
        }
        LogUtils.setDebugEnable(isShowLog);
    }

    /**
     * show detail log
     */
    public void showDetailLog(boolean isShowLog) {
        // Level 2 selects detailed native logging. Turning it off sends 0, just as showLog(false)
        // does, and sets the same Java-side flag that showLog sets.
        if (isShowLog) {
            posJni.sdkShowLog(2);
        } else {
            posJni.sdkShowLog(0);
        }
        LogUtils.setDebugEnable(isShowLog);
    }

    /**
     * spi测试接口
     */
    public int spiTest() {
        return posJni.sdkSpiTest();
    }

    /**
     * 获取基础sdk版本
     *
     * @param version 版本号
     * @return 零即成功，其他即错误，详情见错误码
     */
    public int getBaseSdkVer(String[] version) {
        int ret;
        // Fixed 30-byte buffer for the native call. version[0] is built from it even when ret is
        // non-zero.
        byte[] ver = new byte[30];
        ret = posJni.sdkSysReadBaseSDKVer(ver);
        version[0] = StringUtils.byteToString(ver);
        return ret;
    }

    /**
     * 获取最终sdk版本
     *
     * @return sdk版本号
     */
    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * 获取随机数
     *
     * @param len 随机数长度
     * @return 随机数据
     */
    public byte[] getRandom(byte len) {
        // len is a signed byte, so at most 127 bytes can be requested and a negative value throws
        // NegativeArraySizeException. Any non-zero native result yields null rather than partial
        // data.
        byte[] random = new byte[len];
        int ret = posJni.sdkSysRandom(random, len);
        if (ret == 0) {
            return random;
        }
        return null;
    }

    /**
     * 设备获取pid
     *
     * @param pid pid
     * @return 零即成功，其他即错误，详情见错误码
     */
    public int getPid(String[] pid) {
        int ret;
        byte[] psn = new byte[50];
        try {
            // Reads the same serial buffer as getSN but keeps the whole string; any exception from
            // the native call or the conversion becomes -1001.
            ret = posJni.sdkSysGetSn(psn);
            pid[0] = StringUtils.byteToString(psn);
        } catch (Exception e) {
            return -1001;
        }
        return ret;
    }

    /**
     * 读取设备序号
     *
     * @param sn SN号
     * @return 零即成功，其他即错误，详情见错误码
     */
    public int getSN(String[] sn) {
        int ret;
        byte[] psn = new byte[50];
        try {
            ret = posJni.sdkSysGetSn(psn);
            String s = StringUtils.byteToString(psn);
            // Keeps only the text after the first 8 characters. A null string, or one of 8 or
            // fewer characters, leaves sn[0] unset while ret is still returned. Example: a
            // 20-character serial yields its last 12 characters.
            if (s != null && s.length() > 8) {
                sn[0] = s.substring(8);
            }
        } catch (Exception e) {
            return -1001;
        }
        return ret;
    }

    public int readPubKey(int[] len, byte[] data) {
        int ret;
        try {
            // len and data go straight to the native call; any exception it throws is turned into
            // -1001.
            ret = posJni.sdkReadPubKey(len, data);
        } catch (Exception e) {
            return -1001;
        }
        return ret;
    }

    public int downloadPubKey(int[] len, byte[] data) {
        // Only len[0] is passed on; the array form matches readPubKey.
        return posJni.sdkDownLoadPubKey(len[0], data);
    }

    /**
     * 读取固件版本号
     *
     * @param firmwareVer: 固件版本号
     * @return 零即成功，其他即错误，详情见错误码
     */
    public int getFirmwareVer(String[] firmwareVer) {
        int ret;
        // sdkInit(ConnectTypeEnum) and detectSpeed use this read as a link probe, so a zero result
        // here also shows that the current speed works.
        byte[] ver = new byte[30];
        ret = posJni.sdkSysFirmwareVer(ver);
        firmwareVer[0] = StringUtils.byteToString(ver);
        return ret;
    }

    /**
     * 获取客户编号
     * 零即成功，其他即错误，详情见错误码
     */
    public int getCustomSn(String[] sn) {
        int ret;
        byte[] customSn = new byte[50];
        ret = posJni.sdkSysGetCustomerSn(customSn);
        sn[0] = StringUtils.byteToString(customSn);
        return ret;
    }

    public void debugHexMsg(byte[] atr, byte[] atr_len, int atr_len_len) {
        posJni.sdkDebugHexMsg(atr, atr_len, atr_len_len);
    }

    /**
     * power on.
     * 上电
     *
     * @return 零即成功，其他即失败，错误见错误码
     */
    public int sysPowerOn() {
        return posJni.sdkSysPowerOn();
    }

    /**
     * power off
     * 下电
     *
     * @return 零即成功，其他即失败，错误见错误码
     */
    public int sysPowerOff() {
        return posJni.sdkSysPowerOff();
    }

    /**
     * 获取设备名称
     *
     * @param name 设备名称
     * @return 零即成功，其他即错误，详情见错误码
     */
    public int getDevName(String[] name) {
        int ret;
        byte[] devname = new byte[50];
        try {
            ret = posJni.sdkGetDevName(devname);
            name[0] = StringUtils.byteToString(devname);
        } catch (Exception e) {
            return -1001;
        }
        return ret;
    }
    public int getHardwareVer(String[] name) {
        int ret;
        byte[] devname = new byte[50];
        try {
            ret = posJni.sdkGetDevName(devname);
            String devNameStr = StringUtils.byteToString(devname);
            name[0] = devNameStr;
            // Two known device names are replaced by fixed hardware version strings, and any other
            // name is returned unchanged. If the converted name is null, equals throws and the
            // catch returns -1001.
            if(devNameStr.equals("Z70_POS GX03")){
                name[0] = "KS3662-P0-V1.0";
            }else if(devNameStr.equals("Z70_POS GX04")){
                name[0] = "KS3662-P0-V2.0";
            }
        } catch (Exception e) {
            return -1001;
        }
        return ret;
    }

    /**
     * 设置客户序列号
     *
     * @param customerSn 客户序列号(超过30个字符将被截断)
     * @return 零即成功，其他即失败，错误见错误码
     */
    public int setCustomSn(String customerSn) {
        // The 30 limit counts characters, not bytes. After encoding in the default charset a zero
        // byte is appended, so 30 ASCII characters become 31 bytes. A null argument throws.
        if (customerSn.length() > 30) {
            customerSn = customerSn.substring(0, 30);
        }
        byte[] ss = customerSn.getBytes();
        byte[] str = Arrays.copyOf(ss, ss.length + 1);
        return posJni.sdkSysSetCustomerSn(str);
    }

    /**
     * 设备状态
     *
     * @param status 设备状态
     * @return 零即成功，其他即失败，错误见错误码
     */
    public int getSpStatus(byte[] status) {
        int ret;
        byte[] autoLockStatus = new byte[8];
        // All 8 bytes are copied whatever ret is, so status needs room for at least 8 or an
        // ArrayIndexOutOfBoundsException is thrown.
        ret = posJni.sdkGetSpStatus(autoLockStatus);
        for (int i = 0; i < autoLockStatus.length; i++) {
            status[i] = autoLockStatus[i];
        }

        return ret;
    }

    /**
     * 外部接口
     *
     * @param iPort     是否打开
     * @param uiBaut    速率
     * @param status    端口状态
     * @return 零即成功，其他即失败，错误见错误码
     */
    public int setExternalPort(byte iPort, int uiBaut, byte[] status) {
        int ret;
        // The device fills 5 bytes, so `status` must have room for at least 5.
        byte[] portStatus = new byte[5];
        ret = posJni.sdkSetExternalPort(iPort, uiBaut, portStatus);
        for (int i = 0; i < portStatus.length; i++) {
            status[i] = portStatus[i];
        }
        return ret;
    }

    /**
     * external port send
     *
     * @return 0 : succes; -1 : fail
     */
    public int externalPortSend(int len, byte[] msg) {
        return posJni.sdkExternalPortSend(len, msg);
    }

    /**
     * external port receive
     *
     * @return 0 : succes; -1 : fail
     */
    public int externalPortRcv(int[] len, byte[] msg) {
        return posJni.sdkExternalPortRcv(len, msg);
    }

    /**
     * 参数校验
     *
     * @param Data 数据
     * @return 零即成功，其他即失败，错误见错误码
     */
    public int requestUnlock(byte[] Data) {
        return posJni.sdkRequestUnLock(Data);
    }

    /**
     * 参数校验
     *
     * @param len      数据长度
     * @param Verifier
     * @return 零即成功，其他即失败，错误见错误码
     */
    public int unlock(int len, byte[] Verifier) {
        return posJni.sdkUnLock(len, Verifier);
    }

    /**
     * Get device information
     * 获取设备信息
     *
     * @param info:       设备信息
     * @param retInfoLen: 信息实际长度
     * @return: 零即成功，其他即失败，错误见错误码
     */
    public int getDeviceInfo(byte[] info, byte[] retInfoLen) {
        return posJni.sdkGetDeviceInfo(info, retInfoLen);
    }

    /**
     * Set device information
     * 设置设备信息
     *
     * @param info:    设备信息
     * @param infoLen: 信息实际长度
     * @return 零即成功，其他即失败，错误见错误码
     */
    public int setDeviceInfo(byte[] info, int infoLen) {
        return posJni.sdkSetDeviceInfo(info, infoLen);
    }

    /**
     * Verifies the consumer security key
     * 验证厂家安全秘钥
     *
     * @param pin key
     * @return 零即成功，其他即失败，错误见错误码
     */
    public int verifyCustomerKey(byte[] pin) {
        return posJni.sdkVerifyCustomerKey(pin);
    }

    /**
     * Modify the factory security key
     * 修改厂家安全秘钥
     *
     * @param oldpin 原厂家安全秘钥
     * @param newpin 新厂家安全秘钥
     * @return 零即成功，其他即失败，错误见错误码
     */
    public int modifyCustomerKey(byte[] oldpin, byte[] newpin) {
        return posJni.sdkModifyCustomerKey(oldpin, newpin);
    }

    /**
     * Set SCP03 key value
     *
     * @param enckey ENC key
     * @param mackey MAC key
     * @return 零即成功，其他即失败，错误见错误码
     */
    public int SetSCP03Key(byte[] enckey, byte[] mackey) {
        return posJni.sdkSetSCP03Key(enckey, mackey);
    }


    /**
     * Runs the whole download on the calling thread, with sleeps of up to 1.5 s. The steps are:
     * enter boot mode, set the link, handshake, select the firmware target, send the size and the
     * data, then either switch the COM baud rate or have the device check the data. A failing step
     * calls onError with its code and step name and returns. The stream is closed only once the
     * size-and-data stage is reached, while the File overload closes its own stream in every case.
     */
    public void updateFirmware(InputStream inputStream, final UpdateListener listener) {
        boolean hasJumpedToBoot = false;
        // The tag is read once; every later link and speed decision in this method uses it.
        int tag = posJni.sdkGetDeviceplatformTag();
        //进入boot可更新模式
        int iRet = posJni.sdkJumpBoot();
        // If the first jump fails, the link type is reset from the tag and the device is
        // power-cycled, 50 ms off and 400 ms to start. The jump is then tried once more, and
        // hasJumpedToBoot records that this path was taken.
        if (iRet != 0) {
            if (tag == 2 || tag == 9 || tag == 11 || tag == 13) {
                connectType = ConnectTypeEnum.COM;
                setUartSpeed(230400);
            } else {
                connectType = ConnectTypeEnum.SPI;
            }

            // power off
            Log.d("Debug", "sdkSysPowerOff and enter boot update mode");
            posJni.sdkSysPowerOff();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // power on
            posJni.sdkSysPowerOn();
            Log.d("Debug", "sdkSysPowerOn");

            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // enter boot update mode
            iRet = posJni.sdkJumpBoot();
            if (iRet != 0) {
                listener.onError(iRet, "JumpBoot");
                return;
            }
            hasJumpedToBoot = true;
            Log.d("Debug", "enter boot update mode sucess");
        }
        //握手
        if (tag == 2 || tag == 9 || tag == 11 || tag == 13) {
            // Link settings follow the tag: tags 2, 9, 11 and 13 use COM at 230400, tag 15 uses
            // COM at 921600, and tags 17 and 19 use COM at the current speed. Any other tag keeps
            // the connectType already set.
            connectType = ConnectTypeEnum.COM;
            setUartSpeed(230400);
        } else if (tag == 15) {
            connectType = ConnectTypeEnum.COM;
            setUartSpeed(921600);
        } else if (tag == 17 || tag == 19) {
            connectType = ConnectTypeEnum.COM;
        }

        Log.d("Debug", "connectType=" + connectType);

        if (connectType == ConnectTypeEnum.COM) {
            // Runs only when boot mode came from the first jump and the tag is not 17 or 19. After
            // 250 ms the speed is applied again: 115200 if that is the recorded speed, otherwise
            // 230400. So a tag 15 device set to 921600 above ends up at 230400.
            if (tag != 17 && tag != 19 && !hasJumpedToBoot) {
                SystemClock.sleep(250);
                if (getCurSpeed() == 115200) {
                    setUartSpeed(115200);
                } else {
                    setUartSpeed(230400);
                }
            }
            iRet = posJni.DeviceShakeHand();
            if (iRet != 0) {
                listener.onError(iRet, "ShakeHand");
                return;
            }
        } else if (connectType == ConnectTypeEnum.SPI) {
            // SPI gets a 200 ms pause and no handshake; USB and BLUETOOTH links get neither.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (connectType == ConnectTypeEnum.IIC) {
            iRet = posJni.DeviceShakeHand();
            if (iRet != 0) {
                listener.onError(iRet, "ShakeHand");
                return;
            }
        }

        //选中待更新的固件
        iRet = posJni.sdkLoadType();
        if (iRet != 0) {
            listener.onError(iRet, "LoadType");
            return;
        }

        try {
            //获取更新文件字节总长度
            int available = inputStream.available();
            LogUtils.d("Update firmware", "File size:  " + available);
            // available(), read before any data, is both the total sent with sdkLoadSize and the
            // progress total; for a FileInputStream it is the remaining file length. Zero is
            // reported as a missing file.
            if (available == 0) {
                Log.e("Update firmware", "This file does not exist");
                listener.onError(-1, "File does not exist");
                return;
            }
            //通知设备 文件大小
            iRet = posJni.sdkLoadSize(available);
            if (iRet != 0) {
                listener.onError(iRet, "LoadSize");
                return;
            }
            // Data goes in reads of up to 1024 bytes, and sdkLoadData gets the count actually
            // read, so a short last chunk sends only its valid bytes. Example: a 2500-byte file
            // read in full buffers sends 1024, 1024 and 452 bytes, with progress 1024, 2048 and
            // 2500 of 2500.
            byte[] bytes = new byte[1024];
            int len = -1;
            int totalSendCount = 0;
            //循环读取数据，发送给设备
            while ((len = inputStream.read(bytes)) != -1) {  //发送数据  处理异常
                iRet = posJni.sdkLoadData(len, bytes);
                LogUtils.d("Update firmware", "send len:  " + len);
                if (iRet != 0) {
                    listener.onError(iRet, "LodaData");
                    return;
                }
                //进度变化会回调此方法
                totalSendCount += len;

                listener.onProgressChange(totalSendCount, available);
            }

        } catch (IOException e) {
            listener.onError(-1, e.getMessage());
            e.printStackTrace();
            return;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // COM links on tags other than 15, 17 and 19 skip the check step. If the recorded speed is
        // not 460800, the device is power-cycled and, after 1500 ms, re-initialised with sdkInit
        // and switched with setDeviceBaudRate. It is then power-cycled again with 460800 recorded.
        // The listed link types and those three tags call sdkCheckData instead.
        if (connectType == ConnectTypeEnum.COM && tag != 15 && tag != 17 && tag != 19) {
            if (getCurSpeed() != 460800) {
                // power off
                sysPowerOff();
                // power on
                sysPowerOn();
                SystemClock.sleep(1500);
                // sdkInit sets connectType again from the tag; for tags 2, 9, 11 and 13 that means
                // COM with 460800 recorded.
                iRet = sdkInit();
                if (iRet != 0) {
                    listener.onError(iRet, "Connect");
                    return;
                }
                LogUtils.debug("Switch to 03 speed");
                iRet = setDeviceBaudRate();
                if (iRet != 0) {
                    listener.onError(iRet, "SwitchBaudRate");
                    return;
                }
                uartSpeed = 460800;
                sysPowerOff();
                sysPowerOn();
            }
        } else if (connectType == ConnectTypeEnum.SPI ||
                connectType == ConnectTypeEnum.USB ||
                connectType == ConnectTypeEnum.IIC ||
                connectType == ConnectTypeEnum.BLUETOOTH ||
                tag == 15 || tag == 17 || tag == 19) {
            //校验文件
            iRet = posJni.sdkCheckData();
            if (iRet != 0) {
                listener.onError(iRet, "CheckData");
                return;
            }
        }
        listener.onSuccess();
    }

    /**
     * If the file cannot be opened, the listener gets onError(-1, message). The file is closed
     * whichever step ends the update.
     */
    public void updateFirmware(File file, UpdateListener listener) {
        try (InputStream inputStream = new FileInputStream(file)) {
            updateFirmware(inputStream, listener);
        } catch (IOException e) {
            listener.onError(-1, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same sequence as updateFirmware(InputStream, UpdateListener) but without any tag logic. The
     * link type is left as set before, the handshake always runs, no power cycle follows the
     * transfer, and sdkCheckData always ends the update.
     */
    public void bluetoothDeviceUpdateFirmware(InputStream inputStream, final UpdateListener listener) {
        boolean hasJumpedToBoot = false;

        //进入boot可更新模式
        int iRet = posJni.sdkJumpBoot();
        if (iRet != 0) {
            // power off
            Log.d("Debug", "sdkSysPowerOff and enter boot update mode");
            posJni.sdkSysPowerOff();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // power on
            posJni.sdkSysPowerOn();
            Log.d("Debug", "sdkSysPowerOn");

            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // enter boot update mode
            iRet = posJni.sdkJumpBoot();
            if (iRet != 0) {
                listener.onError(iRet, "JumpBoot");
                return;
            }
            hasJumpedToBoot = true;
            Log.d("Debug", "enter boot update mode sucess");
        }
        //握手
        Log.d("Debug", "connectType=" + connectType);
        iRet = posJni.DeviceShakeHand();
        if (iRet != 0) {
            listener.onError(iRet, "ShakeHand");
            return;
        }
        //选中待更新的固件
        iRet = posJni.sdkLoadType();
        if (iRet != 0) {
            listener.onError(iRet, "LoadType");
            return;
        }

        try {
            //获取更新文件字节总长度
            int available = inputStream.available();
            LogUtils.d("Update firmware", "File size:  " + available);
            if (available == 0) {
                Log.e("Update firmware", "This file does not exist");
                listener.onError(-1, "File does not exist");
                return;
            }
            //通知设备 文件大小
            iRet = posJni.sdkLoadSize(available);
            if (iRet != 0) {
                listener.onError(iRet, "LoadSize");
                return;
            }
            byte[] bytes = new byte[1024];
            int len = -1;
            int totalSendCount = 0;
            //循环读取数据，发送给设备
            while ((len = inputStream.read(bytes)) != -1) {  //发送数据  处理异常
                iRet = posJni.sdkLoadData(len, bytes);
                LogUtils.d("Update firmware", "send len:  " + len);
                if (iRet != 0) {
                    listener.onError(iRet, "LodaData");
                    return;
                }
                //进度变化会回调此方法
                totalSendCount += len;

                listener.onProgressChange(totalSendCount, available);
            }

        } catch (IOException e) {
            listener.onError(-1, e.getMessage());
            e.printStackTrace();
            return;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //校验文件
        iRet = posJni.sdkCheckData();
        if (iRet != 0) {
            listener.onError(iRet, "CheckData");
            return;
        }
        listener.onSuccess();
    }


    /**
     * Closes the file stream it opens; a failure to open the file goes to onError(-1, message).
     */
    public void bluetoothDeviceUpdateFirmware(File file, UpdateListener listener) {
        try (InputStream inputStream = new FileInputStream(file)) {
            bluetoothDeviceUpdateFirmware(inputStream, listener);
        } catch (IOException e) {
            listener.onError(-1, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Follows updateFirmware(InputStream, UpdateListener) step for step, except that
     * sdkLoadFontType selects the font library as the target; a failure there is still reported
     * with the step name LoadType.
     */
    public void updateFontLib(InputStream inputStream, final UpdateListener listener) {
        boolean hasJumpedToBoot = false;
        int tag = posJni.sdkGetDeviceplatformTag();
        //进入boot可更新模式
        int iRet = posJni.sdkJumpBoot();
        if (iRet != 0) {
            if (tag == 2 || tag == 9 || tag == 11 || tag == 13) {
                connectType = ConnectTypeEnum.COM;
                setUartSpeed(230400);
            } else {
                connectType = ConnectTypeEnum.SPI;
            }

            // power off
            Log.d("Debug", "sdkSysPowerOff and enter boot update mode");
            posJni.sdkSysPowerOff();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // power on
            posJni.sdkSysPowerOn();
            Log.d("Debug", "sdkSysPowerOn");

            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // enter boot update mode
            iRet = posJni.sdkJumpBoot();
            if (iRet != 0) {
                listener.onError(iRet, "JumpBoot");
                return;
            }
            hasJumpedToBoot = true;
            Log.d("Debug", "enter boot update mode sucess");
        }
        //握手
        if (tag == 2 || tag == 9 || tag == 11 || tag == 13) {
            connectType = ConnectTypeEnum.COM;
            setUartSpeed(230400);
        } else if (tag == 15) {
            connectType = ConnectTypeEnum.COM;
            setUartSpeed(921600);
        } else if (tag == 17 || tag == 19) {
            connectType = ConnectTypeEnum.COM;
        }

        Log.d("Debug", "connectType=" + connectType);

        if (connectType == ConnectTypeEnum.COM) {
            if (tag != 17 && tag != 19 && !hasJumpedToBoot) {
                SystemClock.sleep(250);
                if (getCurSpeed() == 115200) {
                    setUartSpeed(115200);
                } else {
                    setUartSpeed(230400);
                }
            }
            iRet = posJni.DeviceShakeHand();
            if (iRet != 0) {
                listener.onError(iRet, "ShakeHand");
                return;
            }
        } else if (connectType == ConnectTypeEnum.SPI) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (connectType == ConnectTypeEnum.IIC) {
            iRet = posJni.DeviceShakeHand();
            if (iRet != 0) {
                listener.onError(iRet, "ShakeHand");
                return;
            }
        }

        //选中待更新的字库
        iRet = posJni.sdkLoadFontType();
        if (iRet != 0) {
            listener.onError(iRet, "LoadType");
            return;
        }

        try {
            //获取更新文件字节总长度
            int available = inputStream.available();
            LogUtils.d("Update fontLib", "File size:  " + available);
            if (available == 0) {
                Log.e("Update fontLib", "This file does not exist");
                listener.onError(-1, "File does not exist");
                return;
            }
            //通知设备 文件大小
            iRet = posJni.sdkLoadSize(available);
            if (iRet != 0) {
                listener.onError(iRet, "LoadSize");
                return;
            }
            byte[] bytes = new byte[1024];
            int len = -1;
            int totalSendCount = 0;
            //循环读取数据，发送给设备
            while ((len = inputStream.read(bytes)) != -1) {  //发送数据  处理异常
                iRet = posJni.sdkLoadData(len, bytes);
                LogUtils.d("Update fontLib", "send len:  " + len);
                if (iRet != 0) {
                    listener.onError(iRet, "LodaData");
                    return;
                }
                //进度变化会回调此方法
                totalSendCount += len;

                listener.onProgressChange(totalSendCount, available);
            }

        } catch (IOException e) {
            listener.onError(-1, e.getMessage());
            e.printStackTrace();
            return;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (connectType == ConnectTypeEnum.COM && tag != 15 && tag != 17 && tag != 19) {
            if (getCurSpeed() != 460800) {
                // power off
                sysPowerOff();
                // power on
                sysPowerOn();
                SystemClock.sleep(1500);
                iRet = sdkInit();
                if (iRet != 0) {
                    listener.onError(iRet, "Connect");
                    return;
                }
                LogUtils.debug("Switch to 03 speed");
                iRet = setDeviceBaudRate();
                if (iRet != 0) {
                    listener.onError(iRet, "SwitchBaudRate");
                    return;
                }
                uartSpeed = 460800;
                sysPowerOff();
                sysPowerOn();
            }
        } else if (connectType == ConnectTypeEnum.SPI ||
                connectType == ConnectTypeEnum.USB ||
                connectType == ConnectTypeEnum.IIC ||
                connectType == ConnectTypeEnum.BLUETOOTH ||
                tag == 15 || tag == 17 || tag == 19) {
            //校验文件
            iRet = posJni.sdkCheckData();
            if (iRet != 0) {
                listener.onError(iRet, "CheckData");
                return;
            }
        }
        listener.onSuccess();
    }

    public void updateFontLib(File file, UpdateListener listener) {
        try (InputStream inputStream = new FileInputStream(file)) {
            updateFontLib(inputStream, listener);
        } catch (IOException e) {
            listener.onError(-1, e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * onProgressChange receives the bytes sent so far and the available() total. onError receives
     * a native code, or -1, together with a step name. onSuccess comes only after every step has
     * passed.
     */
    public interface UpdateListener {
        void onSuccess();

        void onProgressChange(long progress, long total);

        void onError(int error, String msg);
    }


    /**
     * set system clock time
     *
     * @param context
     * @param timestamp
     */
    public void setSystemClock(Context context, String timestamp) {
        // One-way broadcast: the timestamp is passed unchanged along with the format yyyyMMdd, and
        // nothing here checks that a receiver handled it.
        Intent intent = new Intent();
        intent.setAction("com.android.action.SYSTEMTIME");
        intent.putExtra("format", "yyyyMMdd");
        intent.putExtra("systemtime", timestamp);
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * install android app by app apk path
     *
     * @param context
     * @param path    the new app path
     */
    public int installApp(Context context, String path) {
        // On the main thread bindSilenceService returns without waiting, so a first call there
        // finds silenceService null and returns -1; a later call can succeed once the connection
        // arrives. On other threads the bind blocks until a connection callback.
        if (!serviceBound) {
            bindSilenceService(context);
        }
        int ret = -1;
        if (silenceService == null) {
            return ret;
        }
        try {
            // The runInstall result is overwritten. queryInstallStatus is polled every 200 ms
            // while it returns 1, and the first other value is returned. On a RemoteException or
            // an interrupt, the last value assigned to ret is returned, or -1 if nothing was
            // assigned.
            ret = silenceService.runInstall(path);
            ret = silenceService.queryInstallStatus();
            while (ret == 1) {
                Thread.sleep(200);
                ret = silenceService.queryInstallStatus();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * By the app's packageNme uninstall the specified android app
     *
     * @param context
     * @param packageNme
     */
    public int uninstallApp(Context context, String packageNme) {
        if (!serviceBound) {
            bindSilenceService(context);
        }
        int ret = -1;
        if (silenceService == null) {
            return ret;
        }

        try {
            // Same polling as installApp: queryInstallStatus is also read to track the uninstall,
            // every 200 ms while it returns 1.
            ret = silenceService.runUninstall(packageNme);
            ret = silenceService.queryInstallStatus();
            while (ret == 1) {
                Thread.sleep(200);
                ret = silenceService.queryInstallStatus();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 安装指定android包
     *
     * @param context
     * @param path
     * @param needauth
     */
    private void sendSilenceInstall(Context context, String path, boolean needauth) {
        Intent intent = new Intent();
        intent.setAction("com.android.action.SILENCE_INSTALL");
        intent.putExtra("installpath", path);
        // The installauth extra is added only when needauth is false, so installApp2 sends the
        // path alone and installApp2NoAuth adds the extra.
        if (!needauth) {
            intent.putExtra("installauth", "silenceinstall");
        }
        context.getApplicationContext().sendBroadcast(intent);
    }

    public void installApp2(Context context, String path) {
        sendSilenceInstall(context, path, true);
    }

    public void installApp2NoAuth(Context context, String path) {
        sendSilenceInstall(context, path, false);
    }

    /**
     * 卸载指定android包
     *
     * @param context
     * @param packageNme
     */
    public void uninstallApp2(Context context, String packageNme) {
        Intent intent = new Intent();
        intent.setAction("com.android.action.SILENCE_UNINSTALL");
        intent.putExtra("packagename", packageNme);
        context.getApplicationContext().sendBroadcast(intent);
    }

    private void bindSilenceService(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.fentavel.customized", "com.fentavel.customized.SilenceService"));
        intent.setPackage("com.fentavel.customized");
        // The latch is replaced before binding, so the callbacks for this bind release this wait.
        connectLatch = new CountDownLatch(1);
        if (!context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                || Looper.myLooper() == Looper.getMainLooper()) {
            // no service to connect to, or its connection comes on this very thread once the call
            // returns: the latch would never be released
            return;
        }
        try {
            // Blocks with no timeout until onServiceConnected or onServiceDisconnected counts
            // down; an interrupt just ends the wait.
            connectLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void resetSettingsPin(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.android.settings.pin");
        context.getApplicationContext().sendBroadcast(intent);
    }


    /**
     * LCD展示位图
     *
     * @param bitMap 位图
     * @param colorDither 是否抖动
     */
    public int showBitmapOnLcd(Bitmap bitMap, boolean colorDither) {
        // The optional dither returns a new black-and-white bitmap, which is then packed into
        // column bytes in bands of 8 rows.
        if(colorDither) {
            bitMap = ditherBitmap(bitMap);
        }
        byte[] bytes = bitmapToBytes(bitMap);
        // The whole packed buffer and its length go to the native call in one piece.
        return posJni.sdkLCDBitmapShow(bytes.length, bytes);
    }

    /**
     * LCD展示字符串
     */
    public int showStringOnLcd(int row, int col, String string, boolean isClear) {
        // isClear maps to 1, otherwise 0; the text goes in the default charset followed by a zero
        // byte.
        int clear = 0;
        if (isClear) {
            clear = 1;
        }
        return posJni.sdkLCDStrShow(row, col, toNullTerminatedBytes(string), clear);
    }

    /**
     * Lcd 回主界面
     */
    public int showLcdMainScreen() {
        return posJni.sdkLCDMainScreen();
    }

    /**
     * Copies the encoded bytes into an array one longer. The new array's last slot already holds
     * 0, and the explicit store only makes that plain. Example: a 5-byte encoding yields 6 bytes.
     */
    private byte[] toNullTerminatedBytes(String data) {
        byte[] tmp = data.getBytes();
        int length = tmp.length;
        byte[] ret = new byte[length + 1];
        for (int i = 0; i < length; i++) {
            ret[i] = tmp[i];
        }
        ret[length] = 0;
        return ret;
    }

    /**
     * 获取打印配置信息，失败时重新初始化后再读取一次
     */
    public int getPrinterInfo(byte[] pbuffer) {
        int ret = posJni.sdkPrnGetInfo(pbuffer);
        // On failure the system is initialised again and the read is repeated into the same
        // buffer; the repeat's result is returned.
        if(ret != 0) {
            // Uses sdkSysInit, not sdkSysInitialize, and leaves connectType as it is.
            posJni.sdkSysInit();
            ret = posJni.sdkPrnGetInfo(pbuffer);
        }
        return ret;
    }

    public int bluetoothDeivcePoweroff(){
        return posJni.sdkCheckData();
    }

    // 将Bitmap 行位图（8px一竖列） 打印设备可用的byte数组
    private byte[] bitmapToBytes(Bitmap bm) {
        // Packs a bitmap into bands of 8 rows. Each band gives one byte per column, with bit 0
        // holding the band's top row.
        int width, height, i, j;
        int temprgb = 0;
        width = bm.getWidth();
        height = bm.getHeight();
        List<byte[]> dataList = new ArrayList<>();
        StringBuffer sr = new StringBuffer();
        //打印一行像素，即一个字节8个像素点
        int temp = height / 8;
        // Height is rounded up to whole 8-pixel bands: 20 rows give 3 bands, the last with 4 rows
        // of padding.
        if (height % 8 != 0) {
            temp += 1;
        }
        byte[] data;
        for (j = 0; j < temp; j++) {
            // Each band yields exactly width bytes, one per column, because 8 bits are collected
            // per column before moving on.
            data = new byte[width];
            int contentIndex = 0;
            sr.setLength(0);
            for (i = 0; i < width; i++) {
                for (int k = 0; k < 8; k++) {
                    int y = j * 8 + k;
                    // 超出图片高度的像素按白色处理
                    temprgb = y < height ? bm.getPixel(i, y) : 0xFFFFFFFF;
                    // Shifts bind tighter than &, so each test isolates red, green or blue. A
                    // pixel counts as dark (1) only when all three are at most 200, and alpha is
                    // ignored. Padding pixels have all three at 255, so they give 0.
                    if ((temprgb >> 16 & 0xFF) <= 200 && (temprgb >> 8 & 0xFF) <= 200 && (temprgb & 0xFF) <= 200) {
                        sr.append("1");
                    } else {
                        sr.append("0");
                    }


                    if (sr.length() == 8) {
                        // Bits were appended top to bottom, so reversing puts the top pixel in the
                        // least significant bit. Example: only the top pixel dark gives 00000001,
                        // value 1; only the bottom one gives 10000000, which is 128 and stored as
                        // the byte -128.
                        String s = sr.reverse().toString();
                        byte datanum = (byte) Integer.parseInt(s, 2);
                        data[contentIndex++] = datanum;
                        sr.setLength(0);
                    }

                }
            }

            dataList.add(data);
        }

        // The per-band arrays, in band order, go to Printer.sysCopy, and its result is what this
        // method returns.
        byte[] result = Printer.sysCopy(dataList);
        if (LogUtils.isDebug()) {
            // Debug-only dump: the regex appends " ,0x" after every two hex characters.
            LogUtils.e("Convert bytes", StringUtils.convertBytesToHex(result).replaceAll("..", "$0 ,0x"));
        }
        return result;
    }
    // 图片抖动
    private static Bitmap ditherBitmap(Bitmap bmp) {
        // Error-diffusion dither: each pixel becomes grey, is set to black or white at the 128
        // threshold, and its error is pushed to neighbours that have not been visited yet.
        int[] pixels;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] gray = new int[h * w];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int p = pixels[w * row + col];
                // Luminance weights of 0.299, 0.587 and 0.114 are applied to red, green and blue,
                // and the result is truncated to an int; alpha plays no part.
                gray[w * row + col] = (int) (((p >> 16) & 0xFF) * 0.299 + ((p >> 8) & 0xFF) * 0.587
                        + (p & 0xFF) * 0.114);
            }
        }
        int grayError;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int g = gray[w * row + col];
                // Spread error can push values below 0 or above 255; they are only ever compared
                // with 128. Example: g = 100 becomes black with error 100, and g = 200 becomes
                // white with error -55.
                if (g >= 128) {
                    pixels[w * row + col] = 0xffffffff;
                    grayError = g - 255;
                } else {
                    pixels[w * row + col] = 0xff000000;
                    grayError = g;
                }
                // Inside the image, 3/8 of the error goes right, 3/8 down and 1/4 down-right, with
                // integer division truncating toward zero: an error of 100 gives 37, 37 and 25,
                // and -55 gives -20, -20 and -13. The last column passes only the down share, the
                // last row only 1/4 to the right, and the bottom-right pixel passes nothing.
                if (col < w - 1 && row < h - 1) {
                    gray[w * row + col + 1] += 3 * grayError / 8;
                    gray[w * (row + 1) + col] += 3 * grayError / 8;
                    gray[w * (row + 1) + col + 1] += grayError / 4;
                } else if (col == w - 1 && row < h - 1) { //右侧边界处理
                    gray[w * (row + 1) + col] += 3 * grayError / 8;
                } else if (col < w - 1 && row == h - 1) {  //底部边界处理
                    gray[w * row + col + 1] += grayError / 4;
                }
            }
        }
        // The pixels now hold only opaque black or white, which RGB_565 stores exactly; the input
        // bitmap is left unchanged.
        Bitmap mbitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mbitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return mbitmap;
    }
}
