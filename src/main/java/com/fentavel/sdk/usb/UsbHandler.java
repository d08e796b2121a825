/*
 * Drives a USB card-reader link from Android as one shared object. setContext and then init
 * register a plug receiver. checkPermission finds a device by vendor and product ID and asks the
 * user for access. connect then opens the device, claims interface 0, picks its interrupt
 * endpoints and starts a UsbReader on the IN endpoint. send pads outgoing bytes to packSize and
 * writes them pack by pack, and sendFrame and buildCommand first wrap hex commands in a header, a
 * length and an XOR check. Replies come in through setRecvData or setRecvString, which recv,
 * recvTextWithRetry and getDataWithCipherCode poll, resending on timeout; the connected flag and
 * interfaceClaimed gate receiving, framed sending and reopening, and close resets both.
 */
package com.fentavel.sdk.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds at most one USB link at a time in instance fields; callers reach the shared object through
 * getInstance.
 */
public class UsbHandler {

    private static String tag = "UsbHandler";

    private static final String icHeader = "0154"; //Header to communicate with ICC card
    private static final String rfHeader = "5004"; //Header to communicate with contactless card
    private Context mContext;
    private UsbPlugReceiver plugReceiver;
    private PendingIntent mPermissionIntent = null;
    private UsbManager usbManager;

    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint epOut;
    private UsbEndpoint epIn;

    private UsbReader reader;
    /**
     * Counts extra attempts after the first, so recv, recvTextWithRetry and getDataWithCipherCode
     * each make retryCount+1 attempts; a negative value skips their loops and returns whatever
     * reply field is set.
     */
    private int retryCount = 2;//Retry default 2 times
    /**
     * Sets the per-attempt wait in getDataWithCipherCode, which polls in 100 ms steps, so 3000
     * allows up to 30 checks.
     */
    private int timeout = 3000;//Time out. Default 3 second
    /**
     * Sets the per-attempt wait that both APDU exchanges pass to recv; no setter changes it.
     */
    private int recvTimeout = 3000;
    /**
     * Used as the bulkTransfer timeout for every pack in send, and passed to each UsbReader that
     * openDevice starts; volatile, so a value set from another thread reaches the next send.
     */
    private volatile int readTimeOut = 500;//millie second

    /**
     * Is 1 only after interface 0 is claimed and both endpoints are found; connect refuses to
     * reopen while it is positive.
     */
    private int interfaceClaimed = 0;
    /**
     * Must be true before openDevice runs, because openDevice refuses to work without it; close
     * and any detach broadcast clear it.
     */
    private boolean connected = false;

    /**
     * The receive loops poll these reply slots between sleeps while other code fills them through
     * the setters, and volatile makes each write visible to the polling thread. send clears
     * recvData, and getDataWithCipherCode clears recvString.
     */
    private volatile byte[] recvData = null;
    private volatile String recvString = null;
    /**
     * Holds the padded buffer last written by send; the retry loops resend it unchanged.
     */
    private volatile byte[] lastSent = null;

    /**
     * When true, an attach broadcast opens the device without the app calling connect.
     */
    private boolean autoConn = false;
    private boolean prn = false; // 打印开启状态

    private boolean ready = false;

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile UsbHandler instance = null;
    /**
     * Static and shared by every caller; getInstance(jni) replaces it, and usbConnect and
     * usbDisconnect dereference it.
     */
    private static SmartPosJni posJni;


    /**
     * Sets the fixed size of every bulk write: send pads each buffer to a multiple of it.
     */
    private int packSize = 64;//single pack send max size

    /**
     * A value of 0 selects the built-in vendor and product pairs in checkPermission and connect;
     * any other value must match exactly, and then only product 0x0005 is accepted.
     */
    private int vendorId = 0;

    private UsbHandler() {
    }

    /**
     * 获取UsbHandler单例对象
     *
     * @return
     */
    public static UsbHandler getInstance() {
        // The first check avoids locking once the object exists. The second check, under the class
        // lock, stops two threads that both saw null from each building an object.
        if (instance == null) {
            synchronized (UsbHandler.class) {
                if (instance == null) {
                    instance = new UsbHandler();
                }
            }
        }
        return instance;
    }


    /**
     * Replaces the shared posJni on every call, even when the singleton already exists.
     */
    public static UsbHandler getInstance(SmartPosJni jni) {
        posJni = jni;
        return getInstance();
    }

    /**
     * 设置上下文【必须】
     *
     * @param context 传入需要的上下文，上下文建议传入为ApplicationContext
     * @return
     */
    public UsbHandler setContext(Context context) {
        // Keeps the application context, so the receivers registered later are tied to the
        // application and not to a passed-in activity.
        this.mContext = context.getApplicationContext();
        return this;
    }

    public UsbHandler setVendorId(int vendorId) {
        this.vendorId = vendorId;
        return this;
    }

    /**
     * 初始化，开启USB插拔动作侦听器【必须】
     *
     * @return
     */
    public UsbHandler init() {
        if (mContext != null) {
            registerPlugReceiver();
        } else {
            // init must follow setContext. Each call replaces the plug receiver registered before.
            throw new RuntimeException("UsbHandler must set Context");
        }
        return this;
    }

    /**
     * 注册USB插拔动作侦听器
     */
    private void registerPlugReceiver() {
        if (plugReceiver != null) {
            unregisterPlugReceiver();
        }
        plugReceiver = new UsbPlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mContext.registerReceiver(plugReceiver, filter);
    }

    /**
     * 反注册USB插拔动作侦听器
     */
    private void unregisterPlugReceiver() {
        try {
            // unregisterReceiver throws for a receiver that is not registered; the failure is only
            // logged, so destroy still goes on to close the link.
            mContext.unregisterReceiver(plugReceiver);
        } catch (Exception e) {
            Log.d(tag, e.getMessage());
        }

    }

    /*
     * usb连接类
     * */
    private int usbConnect(int index) {
        // Delegates to the native layer. posJni must first be set through getInstance(jni), or
        // this throws NullPointerException.
        return posJni.UsbConnect(index);
    }

    /**
     * usb 断开连接类
     *
     * @return
     */
    private int usbDisconnect() {
        return posJni.UsbDisConnect();
    }


    /**
     * 获取当前设置的分包大小
     *
     * @return
     */
    int getPackSize() {
        return packSize;
    }

    /**
     * 设置分包大小，默认64字节
     *
     * @param packSize
     */
    public void setPackSize(int packSize) {
        // Must be positive: send takes data.length % packSize and divides by it, so zero throws
        // ArithmeticException.
        this.packSize = packSize;
    }

    /**
     * 获取当前超时次数配置
     *
     * @return
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * 设置超时重试次数，默认2次
     *
     * @param retryCount
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * 获取 读取超时时间
     *
     * @return
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * 设置超时时间获取
     *
     * @param timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 设置读取超时时间
     *
     * @param timeout
     */
    public void setReadTimeOut(int timeout) {
        // Applies to later bulk writes in send and to the UsbReader that the next openDevice
        // starts.
        readTimeOut = timeout;
    }

    /**
     * 获取打印开启状态
     *
     * @return
     */
    public boolean isPrn() {
        return prn;
    }

    /**
     * 获取自动重链接配置
     */
    public boolean isAutoConn() {
        return autoConn;
    }

    /**
     * 设置自动连接配置
     *
     * @param autoConn 值为true表示USB设备插入时自动连接，默认为false
     */
    public void setAutoConn(boolean autoConn) {
        this.autoConn = autoConn;
    }

    /**
     * 获取当前USB连接状态
     *
     * @return
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * 处理USB断开连接
     */
    private void handleDetach() {
        // Runs for any detached USB device, not only the one opened here, because the plug
        // receiver does not check the device extra.
        connected = false;
        close();
    }

    /**
     * 标记USB连接正常
     */
    private void markConnected() {
        connected = true;
    }

    /**
     * 设置收到的返回报文是String型
     *
     * @param recvString
     */
    protected void setRecvString(String recvString) {
        this.recvString = recvString;
    }

    /**
     * 设置收到的返回报文是byte数组
     *
     * @param recvData
     */
    protected void setRecvData(byte[] recvData) {
        this.recvData = recvData;
    }


    private static final String USB_PERMISSION_ACTION = "com.imagpay.usb.USB_PERMISSION";
    /**
     * Only logs the user's answer; it neither opens the device nor asks again, so the app calls
     * connect once access is granted. The system adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to
     * the broadcast sent through mPermissionIntent.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (USB_PERMISSION_ACTION.equals(action)) {
                // Locks the anonymous receiver object, not the UsbHandler.
                synchronized (this) {
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            Log.d(tag, "usb permission granted.");
                        }
                    } else {
                        Log.d(tag, "usb permission denied.");
                    }
                }
            }
        }
    };


    /**
     * 查找USB设备并申请访问权限
     */
    public void checkPermission() {

        // A non-null mPermissionIntent also marks permissionReceiver as registered, so
        // registration happens once, and destroy uses the same test. FLAG_MUTABLE lets the system
        // add the device and grant extras to the broadcast.
        if (mPermissionIntent == null) {
            mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                    new Intent(USB_PERMISSION_ACTION), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            IntentFilter filter = new IntentFilter(
                    USB_PERMISSION_ACTION);
            mContext.registerReceiver(permissionReceiver, filter);
        }

        // Reuses a device and manager kept from an earlier call without scanning the bus again.
        if (device != null && usbManager != null) {
            usbManager.requestPermission(device, mPermissionIntent);
        } else {
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                Log.d(tag, "checkPermission:get usb service failure");
                return;
            }
            HashMap<String, UsbDevice> map = usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = map.values().iterator();
            if (map.size() < 1) {
                Log.d(tag, "checkPermission:get:do not find any usb device");
                return;
            }
            UsbDevice dev;
            while (iterator.hasNext()) {
                dev = iterator.next();
                Log.d(tag,
                        String.format("VendorId:%#x,ProductId:%#x",
                                dev.getVendorId(), dev.getProductId()));
                // With vendorId 0 the loop never breaks, so the last device matching either vendor
                // and either product wins. With a set vendorId, the first match on that vendor
                // with product 0x0005 ends the scan.
                if (vendorId == 0) {
                    if ((dev.getVendorId() == 0x0801 || dev.getVendorId() == 0x0802)
                            && (dev.getProductId() == 0x0005 || dev.getProductId() == 0x0006)) {
                        device = dev;
                        Log.d(tag, "checkPermission:get:find vendor=0x0801/0x0802, productId=0x0005");
                    }
                } else {
                    if (dev.getVendorId() == vendorId && dev.getProductId() == 0x0005) {
                        device = dev;
                        Log.d(tag, String.format("checkPermission:get:find vendor=%#x, productId=0x0005", vendorId));
                        break;
                    }
                }
            }


            if (device == null) {
                Log.d(tag,
                        "checkPermission:get:not find vendor=0x0801/0x0802, productId=0x0005");
                return;
            }
            // Returns before the user answers; the result arrives asynchronously at
            // permissionReceiver.
            usbManager.requestPermission(device, mPermissionIntent);
        }
    }

    /**
     * 尝试连接USB设备并打开连接
     *
     * @return USB状态码，返回为 <code>USB_STATUS_OK</code>表示正常
     */
    public synchronized int connect() {
        // Only a link whose interface is claimed counts; a device found by checkPermission is
        // opened here.
        if (interfaceClaimed > 0) {
            Log.d(tag, "usb device has been connected");
            return USBConstants.USB_HAS_CONNECTED;
        }

        // Fetches the manager again on every call, and then uses the same matching rules as
        // checkPermission.
        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Log.d(tag, "get usb service failure");
            return USBConstants.USB_GET_SERVICE_FAIL;
        }
        HashMap<String, UsbDevice> map = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = map.values().iterator();
        if (map.size() < 1) {
            Log.d(tag, "do not find any usb device");
            return USBConstants.USB_NO_USB_DEVICE;
        }
        UsbDevice dev;
        while (iterator.hasNext()) {
            dev = iterator.next();
            Log.d(tag,
                    String.format("VendorId:%#x,ProductId:%#x", dev.getVendorId(),
                            dev.getProductId()));
            if (vendorId == 0) {
                if ((dev.getVendorId() == 0x0801 || dev.getVendorId() == 0x0802)
                        && (dev.getProductId() == 0x0005 || dev.getProductId() == 0x0006)) {
                    device = dev;
                    Log.d(tag, "find vendor=0x0801/0x0802, productId=0x0005");
                }
            } else {
                if (dev.getVendorId() == vendorId && dev.getProductId() == 0x0005) {
                    device = dev;
                    Log.d(tag, String.format("connect:get:find vendor=%#x, productId=0x0005", vendorId));
                    break;
                }
            }
        }
        if (device == null) {
            Log.d(tag, "not find vendor=0x0801/0x0802, productId=0x0005");
            return USBConstants.USB_NOT_FIND_DEVICE;
        }
        // Raised before opening because openDevice returns USB_DEVICE_DISCONN while this flag is
        // false; a failed open is undone by close, which lowers it again.
        this.markConnected();
        if (interfaceClaimed < 1) {
            int ret = openDevice();
            if (ret != USBConstants.USB_STATUS_OK) {
                // close() clears device, so the next connect scans the bus again.
                this.close();
            }
            return ret;
        }
        return USBConstants.USB_STATUS_OK;
    }

    /**
     * Uses only interface 0 and only its interrupt endpoints; bulk endpoints are ignored. Each
     * failing step returns its own status code and leaves cleanup to connect, which runs close.
     */
    private int openDevice() {
        if (isConnected()) {
            Log.d(tag, "open usb device...");
            try {
                // Without access granted through checkPermission, the open stops here with
                // USB_NO_PERMISSION.
                if (!usbManager.hasPermission(device)) {
                    Log.d(tag, "usb no permission");
                    return USBConstants.USB_NO_PERMISSION;
                }
                connection = usbManager.openDevice(device);
                if (connection == null) {
                    Log.d(tag, "usbManager.openDevice error");
                    return USBConstants.USB_DEVICE_OPENERR;
                }
            } catch (Exception e) {
                Log.d(tag, e.getMessage());
                return USBConstants.USB_DEVICE_OPENERR;
            }
            int fcnt = device.getInterfaceCount();
            Log.d(tag, "usbManager.openDevice ,Interface Count=" + fcnt);
            if (fcnt == 0) {
                Log.d(tag, "getInterfaceCount is 0");
                return USBConstants.USB_INFCOUNT_ERR;
            }
            usbInterface = device.getInterface(0);
            if (usbInterface == null) {
                Log.d(tag, "getInterface(0) error");
                return USBConstants.USB_OPEN_INTERERR;
            }
            // Passing true forces any kernel driver off the interface so it can be claimed.
            if (!connection.claimInterface(usbInterface, true)) {
                Log.d(tag, "claimInterface error");
                return USBConstants.USB_OPEN_INTERERR;
            }
            int ecnt = usbInterface.getEndpointCount();
            if (ecnt < 1) {
                Log.d(tag, "getEndpointCount() < 1");
                return USBConstants.USB_NO_ENDPOINT;
            }
            // When several interrupt endpoints share one direction, the last one found is kept.
            for (int i = 0; i < ecnt; i++) {
                UsbEndpoint tmpEndpoint = usbInterface.getEndpoint(i);
                if (tmpEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        epOut = tmpEndpoint;
                        Log.d(tag, "get EndPoint epOut");
                    }
                    if (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        epIn = tmpEndpoint;
                        Log.d(tag, "get EndPoint epIn");
                    }
                }
            }
            if (epIn == null || epOut == null) {
                Log.d(tag, "epIn or epOut is null");
                return USBConstants.USB_POINT_NULL;
            }
            // Set only once both endpoints are found. close() releases the interface only while
            // this is 1, and closes any open connection.
            interfaceClaimed = 1;
            // The reader gets this handler, the IN endpoint and the open connection; readTimeOut
            // is passed in at this point.
            reader = new UsbReader(this, epIn, connection);
            reader.setTimeout(readTimeOut);
            reader.start();

            return USBConstants.USB_STATUS_OK;
        } else {
            Log.d(tag, "pls insert usb device");
            return USBConstants.USB_DEVICE_DISCONN;
        }
    }

    /**
     * 发送16进制字符串到USB设备，便利方法
     *
     * @param hexData
     * @return
     */
    public boolean send(String hexData) {
        return send(StringUtils.convertHexToBytes(hexData));
    }

    /**
     * 发送byte数组到USB设备，便利方法
     *
     * @param data
     * @return
     */
    public boolean send(byte[] data) {
        // Cleared before writing, so recv accepts only a reply that arrives after this send.
        this.recvData = null;

        LogUtils.d(tag, "Usb send ==> " + StringUtils.convertBytesToHex(data));

        // 不足整包时补0对齐到分包大小
        if (data.length % packSize != 0) {
            // Rounds up to whole packs: 70 bytes with packSize 64 gives (70/64+1)*64 = 128, with
            // the last 58 bytes zero. A 64-byte buffer is sent unchanged.
            byte[] data2 = new byte[(data.length / packSize + 1) * packSize];
            System.arraycopy(data, 0, data2, 0, data.length);
            data = data2;
        }
        lastSent = data;
        int packCount = data.length / packSize;
        int cnt; // 写入的字节数
        int offset = 0;
        // Each pack is a separate bulkTransfer of exactly packSize bytes. A negative count stops
        // at the failing pack and returns false, and the earlier packs stay sent.
        for (int i = 0; i < packCount; i++) {
            cnt = connection.bulkTransfer(epOut, data, offset, packSize,
                    readTimeOut);
            if (cnt < 0) {
                Log.d(tag, "cmd send error,cnt =" + cnt + ",i=" + i);
                return false;
            }
            offset += packSize;
        }
        return true;
    }

    /**
     * byte数组方式接收USB返回结果
     *
     * @param overTime 超时时间（毫秒）
     * @return 返回为null表示接收失败或超时
     */
    public byte[] recv(int overTime) {
        // Makes up to retryCount+1 attempts, each waiting overTime. The first attempt only waits;
        // each later one resends lastSent, which also clears recvData.
        for (int i = retryCount; i >= 0; i--) {
            int time = 0;
            if (!isConnected()) {
                return null;
            }

            if (i != retryCount) {
                send(lastSent);
            }

            // Polls every 10 ms, so an overTime of 3000 means up to 300 checks per attempt.
            while (recvData == null && time < overTime) {
                SystemClock.sleep(10);
                time += 10;
            }

            if (recvData != null) {
                break;
            }

            LogUtils.e("Usb recv", "Time out, retry count = " + i);
        }

        // When all attempts time out and at least one resend ran, this is null, because each
        // resend cleared recvData.
        return recvData;
    }

    /**
     * 接收USB返回结果，内部方式，不对用户公开
     *
     * @param overTime
     * @return
     */
    private String recvTextWithRetry(int overTime) {
        // Uses the same attempt scheme as recv but on recvString. A reply equal to FF counts as a
        // failure and leads to another attempt, and if the last attempt ends on FF, that string is
        // returned.
        for (int i = retryCount; i >= 0; i--) {
            int time = 0;
            if (!isConnected()) {
                return null;
            }

            if (i != retryCount) {
                send(lastSent);
            }

            while (recvString == null && time < overTime) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                time += 10;
            }

            if (recvString != null) {
                if (!recvString.equals("FF")) {
                    break;
                }
            }

            LogUtils.e("Usb recv", "Time out, retry count = " + i);
        }

        return recvString;
    }


    /**
     * 加上帧头、长度和异或校验后发送报文
     *
     * @param frame
     * @return
     */
    private boolean sendFrame(String frame) {
        if (!isConnected()) {
            return false;
        }

        // Spaces are dropped so the length and the check cover only hex digits; len counts hex
        // characters, not bytes.
        frame = frame.replaceAll(" ", "");
        int len = frame.length();
        int lrcCal = 0;
        StringBuffer buf = new StringBuffer();
        buf.append(lengthToHex(len));
        buf.append(frame);
        String sendstr = buf.toString();
        // XORs every byte of the length prefix and the frame; the bound len + 4 takes the prefix
        // to be four hex characters. Example: prefix 0004 and frame 0102 give 00^04^01^02 = 07, so
        // the sent string is 02000401020 7 without the space, that is 0200040102 07 joined.
        for (int i = 0; i < len + 4; i += 2) {
            if (i == 0) {
                lrcCal = Integer.parseInt(sendstr.substring(i, i + 2), 16);
            } else {
                lrcCal ^= Integer.parseInt(sendstr.substring(i, i + 2), 16);
            }
        }
        buf.delete(0, buf.length());
        // The leading 02 starts the frame and stays outside the check; send then pads the result
        // like any other data.
        buf.append("02");
        buf.append(sendstr);
        buf.append(toHexByte(lrcCal));
        return send(buf.toString());
    }

    /**
     * 以帧格式发送指令，并等待返回的字符串结果，超时按重试次数重发
     *
     * @param cipherCode 要发送的指令
     * @return
     */
    public String getDataWithCipherCode(String cipherCode) {
        int time = 0;
        // Makes retryCount+1 attempts. Each one waits 50 ms, clears recvString so an old reply is
        // not taken, sends the frame, then polls every 100 ms up to timeout. The first non-null
        // reply ends the loop; null means every attempt timed out or the link dropped.
        for (int i = retryCount + 1; i > 0; i--) {
            if (!isConnected()) // 判断连接
            {
                return null;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            recvString = null;

            sendFrame(cipherCode);

            time = 0; // 开始计时
            while (recvString == null && time < timeout) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                time += 100;
            }

            if (recvString != null) {
                break;
            }
        }
        return recvString;
    }

    /**
     * 与非接卡交换APDU指令
     *
     * @param inData
     * @return
     */
    public String rfExchangeAPDU(String inData) {
        // Contactless commands pass slot 5, which buildCommand ignores for this card type.
        sendFrame(buildCommand(1, 5, inData)); // 封装指令
        String apdu = StringUtils.convertBytesToHex(recv(recvTimeout));
        // A reply must be longer than 3 bytes and start with 00, and its first 3 bytes are
        // stripped. Example: 0000029000 (5 bytes) returns 9000.
        if (apdu == null || apdu.length() / 2 <= 3
                || !apdu.startsWith("00")) { // 返回数据不合法
            return null;
        }
        apdu = apdu.substring(6);
        return apdu;
    }

    /**
     * 与IC卡交换APDU指令
     *
     * @param inData
     * @return
     */
    public String icExchangeAPDU(String inData) {
        // IC commands go to slot 0, written as 00 after the header.
        sendFrame(buildCommand(0, 0, inData)); // 封装指令
        String apdu = StringUtils.convertBytesToHex(recv(recvTimeout));
        if (apdu == null || apdu.length() / 2 <= 3
                || !apdu.startsWith("00")) { // 返回数据不合法
            return null;
        }
        apdu = apdu.substring(6);
        return apdu;
    }

    /**
     * 封装指令
     *
     * @param cardType 0表示IC卡，1表示非接卡；其他值返回空串
     * @param iccId IC卡时附加在帧头后的卡座编号
     * @param apdu APDU指令
     * @return 封装后的16进制指令串
     */
    private String buildCommand(int cardType, int iccId, String apdu) {
        // Counts bytes here, not hex characters. Example: apdu 00A40400 gives len 4, so the IC
        // form is 0154, then 00, then the length field, then 00A40400; the contactless form drops
        // the slot byte.
        int len = apdu.length() / 2;
        StringBuffer buffer = new StringBuffer();
        String lenStr = lengthToHex(len);
        if (cardType == 0) {
            buffer.append(icHeader).append(toHexByte(iccId)).append(lenStr).append(apdu);
        } else if (cardType == 1) {
            buffer.append(rfHeader).append(lenStr).append(apdu);
        }
        return buffer.toString();
    }

    /**
     * 将长度数值length转换为2字节16进制长度字符串
     *
     * @param length
     * @return
     */
    private String lengthToHex(int length) {
        return StringUtils.convertBytesToHex(StringUtils.intToBytes2Byte(length));
    }

    /**
     * 将整数转换为16进制形式的字符串，只有一位时前补0
     *
     * @param rs
     * @return String
     */
    private String toHexByte(int rs) {
        // Gives lowercase digits: 7 gives 07 and 171 gives ab, while 256 gives three characters
        // and a negative value gives eight.
        String hex = Integer.toHexString(rs);
        if (hex.length() == 1) {
            return "0" + hex;
        }
        return hex;
    }

    /**
     * 清理本类资源
     */
    private void destroy() {
        // Tears down both receivers and the link, then drops the singleton so the next getInstance
        // builds a fresh object; posJni is kept.
        unregisterPlugReceiver();
        if (mPermissionIntent != null)
            mContext.unregisterReceiver(permissionReceiver);
        this.close();
        instance = null;
    }

    /**
     * 断开USB连接
     */
    public synchronized void close() {
        // Stops the reader before closing the connection it reads from.
        if (reader != null) {
            reader.stop();
        }

        if (connection != null) {
            // Releases the interface only if openDevice got as far as claiming it, and resets the
            // claim count so connect can open again.
            if (interfaceClaimed > 0) {
                connection.releaseInterface(usbInterface);
                interfaceClaimed = 0;
            }
            connection.close();
        }
        // Clearing device lets connect scan again; no device stays marked as connected.
        connected = false;
        device = null;
    }

    private class UsbPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(tag, "UsbPlugReceiver onReceive: " + intent.getAction());
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                handleDetach();
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // An attach is ignored while the link is marked connected.
                if (connected)
                    return;
                // connected is set only when the attached device is opened here; without autoConn
                // the app calls connect.
                if (isAutoConn()) {
                    // connect raises the flag again itself, and on a failed open its close clears
                    // the flag.
                    markConnected();
                    connect();
                }
            }
        }

    }
}
