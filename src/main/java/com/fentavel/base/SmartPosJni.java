/*
 * Loads a native library named SmartPosJni and exposes its functions as native instance methods,
 * grouped under section comments, on one shared object that callers must obtain first. The library
 * loads once in the static initializer. createClass builds the shared instance lazily using
 * double-checked locking. getJni builds it and then passes it by reflection to the setJni method
 * of a class looked up by name. Most native methods return an int and take caller-allocated byte[]
 * or int[] arrays for their data. Four non-native instance methods on the same object carry bytes
 * over Bluetooth and USB through the BluetoothManager and UsbHandler singletons, and they turn any
 * failure into -1 or null.
 */
package com.fentavel.base;

import com.fentavel.sdk.bluetooth.BluetoothManager;
import com.fentavel.sdk.usb.UsbHandler;
import com.fentavel.sdk.util.StringUtils;

import java.lang.reflect.Method;

/**
 * Every native method here is non-static, so each call needs an object. The private constructor
 * leaves createClass() as the only way to get that object, and the static instance field is the
 * only Java state the class holds.
 */
public class SmartPosJni {
    /**
     * This method returns void, so the caller gets no status back, unlike most methods in this
     * class. Its JNI symbol resolves against the library loaded in the static block below, which
     * runs before any instance can exist.
     */
    public native void sdkShowLog(int iOnOrOff);

    static {
        // Runs once, when the class is initialised, before createClass() can return an object. The
        // name is mapped to a platform file name, for example libSmartPosJni.so on Linux and
        // Android. If the library is missing, UnsatisfiedLinkError aborts class initialisation,
        // and every later use of the class fails with NoClassDefFoundError.
        System.loadLibrary("SmartPosJni");
    }

    /*************************************************************
     ********** 单例模式
     * 1.构造函数私有，不允许外部创建实例
     * 2.提供公开的获取实例的方法
     * 3.使用同步代码块，避免多线程环境下的重复实例化问题
     *
     * 示例：
     * SmartPosJni ins = SmartPosJni.createClass();
     *************************************************************/
    private static SmartPosJni instance = null;

    /**
     * Being private, this constructor can only be called from inside the class, so createClass()
     * decides when the single object is built.
     */
    private SmartPosJni(){
    }

    /**************************************************************************************
     * JNI和Java 务必要一一对应，单例模式的类名是SmartPosJni,则头文件就是什么SmartPosJni
     * JNI的文件命名是 com_fentavel_base_SmartPosJni 对应包名.类名（包名.类名，_分割）
     **************************************************************************************/
    public static SmartPosJni createClass() {
        // This first check lets every call after the first one return without taking the lock.
        if (instance == null) {
            // Two threads can both see null at the outer check. The lock on the class object makes
            // them enter one at a time.
            synchronized (SmartPosJni.class) {
                // This second check is required. Without it, the thread that waits for the lock
                // would build a second object and overwrite the first.
                if (instance == null) {
                    instance = new SmartPosJni();
                }
            }
        }
        // Every call after the first returns the same object. Native methods called on it reach
        // the same loaded library.
        return instance;
    }

    /**
     * 通过反射创建 com.fentavel.sdk.DriverManager 并调用其 setJni，把单例传给SDK
     */
    public static void getJni() {
        // This call guarantees that instance is non-null before it is handed to setJni below.
        // Without it, the first getJni() call would pass null.
        SmartPosJni.createClass();      // 确保单例模式生成
        try {
            // Class.forName throws ClassNotFoundException when the class is not on the classpath.
            // The catch below swallows it, so the hand-off silently does not happen.
            Class<?> clazz = Class.forName("com.fentavel.sdk.DriverManager");    // 反射
            // newInstance needs an accessible no-argument constructor. Each getJni() call creates
            // a fresh DriverManager object, so only the setJni call, not the object, links the two
            // classes.
            Object obj = clazz.newInstance();       // 生成实例
            // getMethod finds only public methods, and the parameter type must be exactly
            // SmartPosJni. A method declared with a supertype or a different name causes
            // NoSuchMethodException.
            Method method = clazz.getMethod("setJni", SmartPosJni.class);   
            // The singleton is passed as the only argument. An exception thrown inside setJni
            // arrives here wrapped in InvocationTargetException.
            method.invoke(obj, instance);
        } catch (Exception e) {
            // Every failure ends here: missing class, missing constructor, missing method, or a
            // throw inside setJni. The stack trace is printed and the method returns normally, so
            // callers cannot tell whether the hand-off happened.
            e.printStackTrace();
        }
    }

    //----------------------------------------- DebugTool --------------------------------------------------------------------------------------
    public native int sdkDebugHexMsg(byte[] mac, byte[] cData, int uiLen);

    //----------------------------------------- COM --------------------------------------------------------------------------------------
    public native int sdkSpiTest();

    /**
     * Port numbers and many other parameters in this class are Java bytes, which are signed (-128
     * to 127). A value such as 0x80 must be written as (byte)0x80, which Java holds as -128.
     */
    public native int sdkUartOpen (byte ucCom, int uiBaud);

    public native int sdkUartClear (byte  ucCom);

    public native int sdkUartSend (byte ucCom, byte[] cData, int uiLen);

    /**
     * A Java array cannot be resized from native code. A receive buffer like cData must therefore
     * be allocated by the caller at its full size before the call, and uiLen is passed separately
     * from the array.
     */
    public native int sdkUartRecv (byte ucCom, byte[] cData, int uiLen);

    public native int sdkUartClose (byte  ucCom);

    public native int sdkFingerOpen();

    /**
     * Unlike sdkFingerOpen above, this variant takes the serial device name as a Java String,
     * which JNI code reads through the string functions rather than as a byte[].
     */
    public native int sdkFingerOpenNew(String serialName);

    public native int sdkFingerClose();

    public native int sdkFingerSend(byte[] cData, int uiLen);

    public native int sdkFingerRecv(byte[] cData, int uiLen, int uiOverTime);

    public native int sdkSetDeviceBaudRate(byte ucCom);

    public native int sdkSetUartSpeed(int param);

    public native int sdkSetUartName(byte[] param);

    //----------------------------------------- SYS --------------------------------------------------------------------------------------
    public native int sdkSysInit();

    public native int sdkSysInitialize(byte mode);

    public native int sdkSysRandom(byte[] random, byte transLe);

    public native int sdkSysGetTimer();

    public native int sdkSysGetTimerEnd(int iTimeMs, int iTimer);

    public native int sdkSysReadBaseSDKVer(byte[] cVer);

    public native int sdkSysDelayMs(int uiMs);

    public native int sdkSysGetSn(byte[] sData);

    /**
     * 读取软件固件版本
     */
    public native int sdkSysFirmwareVer(byte[] ucCVer);

    /**
     * 读取用户SN
     */
    public native int sdkSysGetCustomerSn(byte[] cSn);

    /**
     * 打开蜂鸣器
     */
    public native int sdkSysBeep(int iOnMs, int iOffMs);

    public native int sdkSysSetLed(byte ucOn, byte ucLedNo);

    public native int sdkOpenBox();

    public native int sdkSysPowerOn();

    public native int sdkSysPowerOff();

    //----------------------------------------- kernel test  --------------------------------------------------------------------------------------
    public native int sdkGetDevName(byte[] name);

    public native int sdkPadSM4Encrypt(byte src, byte[] devIn, byte[] devOut);

    public native int sdkSysDonwLoadSn(byte[] snData,byte snLen);

    public native int sdkBluePri(int length,byte[] data);

    public native int sdkSysSetCustomerSn(byte[] inSnData);

    public native int sdkGetSpStatus(byte[] config);
    //external serial port ,
	//rec :The external serial port read return data
	//send:Sending data to external serial port
    public native int sdkSetExternalPort(byte speed, int psBits, byte[] streamData);
    public native int sdkExternalPortSend(int len, byte[] data);
    /**
     * Java passes an int argument by value. The int[] dataLen parameter is what lets this
     * signature give a count back to the caller, and a one-element array is enough for one value.
     */
    public native int sdkExternalPortRcv(int[] dataLen, byte[] data);


    public native int sdkSetDeviceInfo(byte[] data, int offset);

    /**
     * The offset here is a byte[], while sdkSetDeviceInfo above takes an int offset. The two calls
     * are therefore not symmetric, and callers must build different arguments for each.
     */
    public native int sdkGetDeviceInfo(byte[] data, byte[] offset);
    //----------------------------------------- MAG --------------------------------------------------------------------------------------
    public native int sdkMagOpen();

    /**
     * Like sdkShowLog, this method returns void, so closing the reader gives no status to check.
     */
    public native void sdkMagClose();

    public native int sdkMagIfBrush();

    public native int sdkMagClearData();

    public native int sdkMagReadEncryptData(byte []cTrackData1, byte []cTrackData2, byte []cTrackData3, byte []cTrackData4, byte []cTrackData5, byte []cTrackData6, byte Wait,byte Enc);

    public native int sdkMagParseData(byte cData1[], byte cData2[], byte cData3[], byte cData4[],byte cData5[]);
    
    public native int sdkMagReadData(byte[] trackData1, byte[] trackData2, byte[] trackData3, byte[] trackData4, byte[] trackData5, byte[] isoXVerifyData);

    //----------------------------------------- SCI --------------------------------------------------------------------------------------
    public native int sdkIccPowerDown(byte ucSlot);

    public native int sdkIccGetStatus(byte ucSlot);

    /**
     * The ATR bytes go into cAtr, which the caller must size in advance. iAtrLen is a one-element
     * int[] slot because a plain int argument could not carry a length back.
     */
    public native int sdkIccReset(byte ucSlot, byte[] cAtr, int[] iAtrLen);

    public native int sdkIccResetExt(byte ucSlot, byte ucVoltage, int Mode, byte[] cAtr, int[] iAtrLen);

    /**
     * 执行APDU指令
     * 1、ucSlot must input ICC_USER
     * 2、uiInLen : ucInData长度
     * 3、pOutLen : ucOutData长度
     */
    public native int sdkIccExchangeAPDU(byte ucSlot, byte[] ucInData, int uiInLen, byte[] ucOutData, int[] pOutLen);

    public native int sdkSetIccApduTimeOut(int iTimeOut);

    //----------------------------------------- SLE4442 --------------------------------------------------------------------------------------
    public native int sdkSle4442Init(byte ucSlot);

    public native int sdkSle4442VerifyKey(byte ucSlot, byte[] pKey);

    public native int sdkSle4442ReadData(byte ucSlot, byte ucAddr, byte ucLen, byte[] pBuf);

    public native int sdkSle4442WriteData(byte ucSlot, byte ucAddr, byte ucLen, byte[] pBuf);

    public native int sdkSle4442ReadPerso(byte ucSlot, byte[] pBuf);

    public native int sdkSle4442WritePerso(byte ucSlot, byte ucPB, byte ucPB2, byte[] pBuf);

    public native int sdkSle4442ChangeKey(byte ucSlot, byte[] pKey);

    public native int sdkSle4442ReadErrCounterAndKey(byte ucSlot, byte[] pBuf);

    //----------------------------------------- SLE4428 --------------------------------------------------------------------------------------
    public native int sdkSle4428Init(byte ucSlot);

    public native int sdkSle4428VerifyKey(byte ucSlot, byte[] pKey);

    /**
     * Unlike the SLE4442 calls above, which take a byte address and a byte length, this family
     * takes int Addr and int number, so values above 127 need no cast.
     */
    public native int sdkSle4428ReadData(byte ucSlot, int Addr, int number, byte[] ucOut);

    public native int sdkSle4428WriteData(byte ucSlot, int Addr, int number, byte[] ucIn);

    public native int sdkSle4428ReadPerso(byte ucSlot, int number,int bitno, byte[] ucOut);

    public native int sdkSle4428WriteDataWithPerso(byte ucSlot, int Addr, int number, byte[] ucIn);

    public native int sdkSle4428ChangeKey(byte ucSlot, byte[] pKey);

    public native int sdkSle4428ReadErrCounterAndKey(byte ucSlot, byte[] pBuf);

    //----------------------------------------- AT88SC102 ------------------------------------------------------------------------------------
    public native int sdkAt88sc102Init(byte ucSlot);

    public native int sdkAt88sc102VerifyKey(byte ucSlot, byte[] pKey);

    public native int sdkAt88sc102ReadData(byte ucSlot, byte ucZone, byte ucAddr, byte[] pBuf);

    public native int sdkAt88sc102BefPersonaldErase(byte ucSlot, byte ucZone, byte ucAddr);

    public native int sdkAt88sc102EraseApData1(byte ucSlot, byte[] pData);

    public native int sdkAt88sc102EraseApData2(byte ucSlot, byte ucZone, byte[] pData);

    public native int sdkAt88sc102WriteData(byte ucSlot, byte ucZone, byte ucAddr, byte[] pData);

    public native int sdkAt88sc102ChangeKey(byte ucSlot, byte ucType, byte[] pKey);

    public native int sdkAt88sc102Personal(byte ucSlot, byte ucSupportKey);

    public native int sdkAt88sc102Fuse(byte ucSlot, byte ucType);

    //----------------------------------------- AT88SC1608 ------------------------------------------------------------------------------------
    public native int sdkAt88sc1608Init(byte ucSlot);

    public native int sdkAt88sc1608VerifyKey(byte ucSlot, byte ucKeyArea, byte[] pKey);

    public native int sdkAt88sc1608ReadData(byte ucSlot, byte ucZone, byte ucAddr, byte ucLen, byte[] pBuf);

    public native int sdkAt88sc1608WriteData(byte ucSlot, byte ucZone, byte ucAddr, byte ucLen, byte[] pData);

    public native int sdkAt88sc1608ReadFuse(byte ucSlot, byte[] pData);

    public native int sdkAt88sc1608WriteFuse(byte ucSlot);

    public native int sdkAt88sc1608AuthenticationInit(byte ucSlot, byte[] pChallenge);

    public native int sdkAt88sc1608Authentication(byte ucSlot, byte[] pPassword);

    public native int sdkAt88sc1608ChangeKey(byte ucSlot, byte ucKeyArea, byte[] pKey);

    //----------------------------------------- AT88SC1604 ------------------------------------------------------------------------------------
    public native int sdkAt88sc1604Init(byte ucSlot);

    public native int sdkAt88sc1604VerifyKey(byte ucSlot, byte ucType, byte[] pKey);

    public native int sdkAt88sc1604ReadData(byte ucSlot, byte ucZone, byte ucAddr, byte[] pBuf);

    public native int sdkAt88sc1604WriteData(byte ucSlot, byte ucZone, byte ucAddr, byte[] pData);

    public native int sdkAt88sc1604EraseData(byte ucSlot, int ucZone, int ucAddr);

    public native int sdkAt88sc1604ChangeKey(byte ucSlot, int ucType, byte[] pKey);

    /**
     * This native symbol is bound by its exact name, ssdkAt88sc1604Personal, which does not match
     * the sdkAt88sc1604 prefix of its neighbours. Renaming it in Java alone would break the JNI
     * link.
     */
    public native int ssdkAt88sc1604Personal(byte ucSlot, byte ucSupportKey);

    //----------------------------------------- AT88SC153 ------------------------------------------------------------------------------------
    public native int sdkAt88sc153Init(byte ucSlot);

    public native int sdkAt88sc153VerifyKey(byte ucSlot, byte ucKeyArea, byte[] pKey);

    public native int sdkAt88sc153ReadData(byte ucSlot, byte ucZone, byte ucAddr, byte ucLen, byte[] pBuf);

    public native int sdkAt88sc153WriteData(byte ucSlot, byte ucZone, byte ucAddr, byte ucLen, byte[] pData);

    public native int sdkAt88sc153ReadFuse(byte ucSlot, byte[] pData);

    public native int sdkAt88sc153WriteFuse(byte ucSlot);

    public native int sdkAt88sc153AuthenticationInit(byte ucSlot, byte[] pChallenge);

    public native int sdkAt88sc153Authentication(byte ucSlot, byte[] pPassword);

    public native int sdkAt88sc153ChangeKey(byte ucSlot, byte ucKeyArea, byte[] pKey);

    //----------------------------------------- AT24CXX --------------------------------------------------------------------------------------
    public native int sdkAt24xxInit(byte ucType);

    public native int sdkAt24xxReadData(byte ucType, byte ucSlot, int iAddr, int iLen, byte[] pBuf);

    public native int sdkAt24xxWriteData(byte ucType, byte ucSlot, int iAddr, int iLen, byte[] pBuf);

    //----------------------------------------- RF --------------------------------------------------------------------------------------
    public native int sdkRfPowerOn();

    public native int sdkRfPowerDown();

    public native int sdkRfSearchCard(byte mode, byte[] pAtqa, byte[] pUID, byte[] pSAK, byte[] pOut, byte[] pAtsLen);

    public native int sdkRfMoveCard();

    /**
     * The APDU exchange mirrors sdkIccExchangeAPDU, except that it has no slot byte: the input
     * length is passed by value and the output length comes back through the piOutLen slot.
     */
    public native int sdkRfExchangeAPDU(byte[] pIn, int iInLen, byte[] pOut, int[] piOutLen);

    public native int sdkMifVerifyKey(byte ucType, byte ucBlkNo, byte[] pKey, byte ucBlkCntInKey);

    public native int sdkMifReadBlock(byte ucBlkNo, byte[] pBuf);

    public native int sdkMifWriteBlock(byte ucBlkNo, byte[] pBuf);

    public native int sdkMifchangeKey(byte ucType, byte ucBlkNo, byte[] pKey);

    public native int sdkMifValueOperate(byte ucType, byte ucBlkNo, int iValue);

    /**
     * piValue is an int[] so that a read value can be returned, since the int result is taken by
     * the status code.
     */
    public native int sdkMifReadValue(byte ucBlkNo, int[] piValue);

    public native int sdkRfCpuReset(int[] atr_len, byte[] atr);
	
	public native int sdkCardType(byte[] card_type);

    public native int sdkIDCardUid(byte[] id_uid);

    
    public native int sdkMfPlusWritePerso(byte[] cData);

	public native int sdkMfPlusCommitPerso();

	public native int sdkMfPlusSwitchLevel(byte mfLevel, byte[] cIn);

    public native int sdkMfPlusFirstAuthen(byte[] key, byte[] uid);

    public native int sdkMfPlusL3Read(byte[] blkaddr, byte lenBlockNum, byte[] pcData);

    public native int sdkMfPlusL3Write(byte[] blkaddr, byte lenBlockNum, byte[] pcData);

	public native int sdkMifSetFelicaTime(int timeOut);
	
	public native int sdkNtagVersion(byte[] cData);

	public native int sdkNtagFastRead(byte ucIndex, byte ucLen, byte[] cData);

	public native int sdkNtagFastWrite(byte ucIndex, byte[] cData);

	public native int sdkNtagVerifyKey(byte[] key);

	public native int sdkNtagChangeKey(byte[] key);

	public native int sdkNtagReadCnt(byte[] cData);

	public native int sdkNtagKeyProtect(byte ucAccess, byte ucPages);

    //----------------------------------------- DESFire ----------------------------------------------------------------------

    public native int sdkDesfireAuthenticate(byte keyNo, byte[] keyData, byte authType);

    public native int sdkDesfireChangeKeySettings(byte KeySettingAfterAuth);

    public native int sdkDesfireGetKeySettings(byte[] KeyDataOut);

    public native int sdkDesfireChangeKey(byte KeyNoAfterAuth, byte[] pLastKeyData, byte[] pNewKeyData);

    public native int sdkDesfireGetKeyVersion(byte[] KeyDataOut);

    public native int sdkDesfireCreateApplication(byte[] pDesFAid, byte KeySetting, byte maxKey);

    public native int sdkDesfireDeleteApplication(byte[] pDesFAid);

    /**
     * aIDLen is an int[] so that the length of the ID list can come back with aIDList. The caller
     * still sizes aIDList in advance because native code cannot grow it.
     */
    public native int sdkDesfireGetApplicationIDs(byte[] aIDList, int[] aIDLen);

    public native int sdkDesfireSelectApplication(byte[] pDesFAid);

    public native int sdkDesfireFormatPICC();

    public native int sdkDesfireGetVersion(byte[] pBuf);

    public native int sdkDesfireGetFileIDs(byte[] fID,int[] fIDLen);

    /**
     * pLenExOut is an int[] so that the length of the settings written into pFileParamExOut can
     * come back with them.
     */
    public native int sdkDesfireGetFileSettings(byte fileNo, byte[] pFileParamExOut, int[] pLenExOut);

    public native int sdkDesfireChangeFileSettings(byte FileID, byte Comset, byte[]AccParam);

    public native int sdkDesfireCreateStdDataFile(byte fileNo, byte comset, byte[]AccParam, int fileSize);

    public native int sdkDesfireCreateBackupDataFile(byte fileNo, byte comset, byte[]AccParam, int fileSize);

    public native int sdkDesfireCreateValueFile(byte fileNo, byte comset, byte[]AccParam, int lovalue, int hivalue, int limitValue, byte EnableLmtCrd);

    public native int sdkDesfireCreateLinearRecordFile(byte fileNo, byte comset, byte[]AccParam, int recordSize, int maxRecordNum);

    public native int sdkDesfireCreateCyclicRecordFile(byte fileNo, byte comset, byte[]AccParam, int recordSize, int maxRecordNum);

    public native int sdkDesfireDeleteFile(byte fileNo);

    /**
     * offsetValueExIn and DataLenExIn are plain ints passed by value. DataOutExOut must already be
     * at least DataLenExIn bytes long, because native code can fill a Java array but not resize
     * it.
     */
    public native int sdkDesfireReadData(byte fileNo, int offsetValueExIn, int DataLenExIn, byte[] DataOutExOut);

    public native int sdkDesfireWriteData(byte fileNo, int offsetValueExIn, int DataLenExIn, byte[] DataInExIn);

    public native int sdkDesfireGetValue(byte fileNo, byte[] ValueOut);

    public native int sdkDesfireCredit(byte fileNo, byte[] pValueIn);

    public native int sdkDesfireDebit(byte fileNo, byte[] pValueIn);

    public native int sdkDesfireLimitedCredit(byte fileNo, byte[] pValueIn);

    public native int sdkDesfireWriteRecord(byte fileNo, int offsetValueExIn, int DataLenExIn, byte[] DataInExIn);

    public native int sdkDesfireReadRecords(byte fileNo, int offsetValueExIn, int DataLenExIn, byte[] DataOutExOut);

    public native int sdkDesfireClearRecordFile(byte fileNo);

    public native int sdkDesfireCommitTransaction();

    public native int sdkDesfireAbortTransaction();

    //----------------------------------------- DESF enhanced  --------------------------------------------------------------------------------------
    public native int sdkDesfireAuthenticateISO(byte KeyNo,byte[] KeyDataEx,byte DefKeyType);
    public native int sdkDesfireAuthenticateAES(byte KeyNo,byte[] KeyData, byte DefKeyType);
    public native int sdkDesfireAuthenticateEV2First(byte KeyNo,byte[] KeyDataExIn, byte DefKeyType,byte LenCapExIn,byte[] CapDataExIn);
    public native int sdkDesfireAuthenticateEV2NonFirst(byte bKeyNo, byte[] KeyData, byte bDefKeyType);
    public native int sdkDesfireChangeKeyExtend(byte KeyNo, byte[] OldKeyDataEx, byte[] NewKeyDataEx, byte DefKeyType,byte AESKeyVer);
    public native int sdkDesfireFreeMem(byte[] FreeMenExValue);
    public native int sdkDesfireGetCardUID(byte[] CardUidExOut);
    /**
     * Unlike sdkDesfireReadData, this variant also takes a CommSet byte ahead of the offset and
     * length, so the two overloads of intent are not interchangeable at the call site.
     */
    public native int sdkDesfireReadDataExtend(byte FileNo, byte CommSet, int Offset, int Length, byte[] OutDataExOut);
    public native int sdkDesfireWriteDataExtend(byte FileNo, byte CommSet, int Offset, int Length, byte[] InDataExIn);
    public native int sdkDesfireGetValueExtend(byte fileNo, byte CommSet, byte[] ValOutEx);
    public native int sdkDesfireCreditExtend(byte fileNo, byte CommSet, byte[] ValInEx);
    public native int sdkDesfireDebitExtend(byte fileNo, byte CommSet, byte[] ValInEx);
    public native int sdkDesfireLimitedCreditExtend(byte fileNo, byte CommSet, byte[] ValInEx);
    public native int sdkDesfireWriteRecordExtend(byte FileNo, byte CommSet, int Offset, int Length, byte[] InDataExIn);
    public native int sdkDesfireReadRecordsExtend(byte FileNo, byte CommSet, int Offset, int Length, byte[] OutDataExOut);
	
	//---------------------------------CARD EMULATION--------------------------------------
	
    public native int sdkCardEmulationData(int iLength,byte[] pdata);

    //----------------------------------------- PAD --------------------------------------------------------------------------------------

    public native int sdkPadRandom(byte[] ucOut);

    public native int sdkPadSetAlgorithmMode(byte ucMode);

    /**
     * Key lengths here are Java bytes. A length of 16 or 24 fits directly, but anything above 127
     * would have to be cast and would be seen by Java as negative, for example (byte)200 is -56.
     */
    public native int sdkPadUpMastKey(int ucMkIdx, byte[] pKey, byte ucKeyLen);

    /**
     * The input key, the check data and the output key each have their own byte length argument.
     * The caller must keep each length consistent with its array, because nothing on the Java side
     * checks them.
     */
    public native int sdkPadUpWorkKey(int ucMkIdx, byte[] pKeyIn, byte ucInKeyLen,byte[] pCheckData, byte ucCheckLen, byte[] pKeyOut, byte ucKeyLen);

    public native int sdkPadUpEncryptKey(int ucMkIdx, byte[] pKeyData, byte ucKeyLen, byte ucEncDecMode);

    public native int sdkPadEncryptTrackData(int ucMkIdx, byte ucEncDecMode, byte[] pIn, byte ucLen, byte[] pOut);

    public native int sdkPadMac(int ucMkIdx, byte ucSMSA, byte []pIn, int uiLen, byte []pOut);

    public native int sdkPadEncryptData(int ucMkIdx, byte ucEncDecMode, int ucAlg, byte[] pIn, byte[] pOut);

    public native int sdkPadUpEncrypedMastKey(int ucMkIdx, byte[] pKey, byte ucKeyLen, byte ucDecMode);

    public native int sdkPadInputPin(byte ucMkIdx, byte ucTimeLimit, int input_mode, byte timeout_ms);

    public native int sdkPadShowPINRandNum(byte[] pOut);

    public native int sdkPadSetPINIndex(byte[] cIn,byte nLen);

    public native int sdkPedInputPin(byte ucMkIdx, byte[] pCardBlk1,byte ucOffPinCntrl,int timeoutS,byte[] pPinBlk);

    public native int sdkPedOfflinePlaintextPin(byte ucOffPinCntrl,byte[] pDispMsg);

    public native int sdkPedOfflineCiperPin(byte ucOffPinCntrl,byte[] pDispMsg,byte[] pRandomIn,int nRandomInlen,byte[] pEcPinOut);

    public native int sdkDownLoadPubKey(int keyIndex,byte[] data);

    /**
     * keyIndex is an int[] rather than an int, unlike in sdkDownLoadPubKey. This lets this
     * signature return an index together with the key data.
     */
    public native int sdkReadPubKey(int[] keyIndex,byte[] data);

    public native int sdkDownLoadDukptKey(int ID,byte index,byte[] key,byte[] ksn);

    public native int sdkDukptMac(int TMK, byte index, byte[] ksn, int datalen, byte[] data, byte[] outdata);

    public native int sdkPadEncrypedDukptKey(int TMK, byte index, byte[] ksn, int datalen, byte[] data,  byte[] outdata);

    /**
     * All the lengths and indices in this call are bytes, so a PAN length above 127 cannot be
     * passed without a cast to a negative Java value.
     */
    public native int sdkPedDukptGetOnlinePin(byte timerout,byte TMK, byte ksnIndex, byte[] pan, byte panLen, byte[] ksn, byte[] data);

    //----------------------------------------- PRN --------------------------------------------------------------------------------------
    /******	Printer     **************************************************************************************/
    public native int sdkPrnSetSpeed(byte ucSpeed);

    public native int  sdkPrnSetGray(byte ucGray);

    public native int  sdkPrnGetCoverStatus(byte[] pStatus);

    public native int  sdkPrnSetAlign(byte ucAlign);

    public native int sdkPrnSetFontSize(int uiFontSize) ;

    public native int  sdkPrnSetRowGap(int ucGap);

    public native int  sdkPrnBitmap(byte[] pSrcData, int uiSrcLine);

    public native int  sdkPrnStr(byte[] pMsg);

    public native int  sdkPrnPaperForward(int uiPixel);

    public native int sdkPrnStatus();

    //--------------------------------- some add  ----------------------------------------------------------------------------------------
    public native int sdkSelectPrnId(byte id);
    public native int sdkSetPrnType (byte type);

    public native int sdkPrnSetFontLib(byte font);
    /**
     * Unlike sdkPrnBitmap, which takes only a line count, this call also takes a mode byte, an
     * explicit data length and x and y positions.
     */
    public native int sdkPrnBitmap2(byte mode, byte[] bmpdata, int datalen, int x, int y);

    public native int sdkLocationkFeed();
    public native int sdkForwardFeed(int drift_line);
    public native int sdkBackFeed(int drift_line);
    public native int sdkSetLabelLength(int param);


    //---------------------------------ENCRY----------------------------------------------------------------------------------------
    public native int sdkGetPubEncData(byte[] DataIn ,byte[]DataOut,byte EncMode);
    public native int sdkDownLoadKey(int TMK, byte[] KeyData);

    //---------------------------------abnormal disposition----------------------------------------------------------------------------
    public native int sdkRequestUnLock(byte[] cRandom);
    public native int sdkUnLock(int keyidx, byte[] pswd);
    public native int sdkUpdataSdkKey(byte keyIndex,byte[] cData);
    public native int sdkUpdataDevKey(byte keyIndex,byte[] cData);
    public native int sdkJumpBoot();

    //---------------------------------------------------------------------------------------------------------------------------------------------------
    public native int DeviceShakeHand();
    public native int sdkLoadType();
    public native int sdkLoadFontType();
    public native int sdkLoadSize(int totalSize);
    public native int sdkLoadData(int Len,byte[]cData);
    public native int sdkCheckData();


    //-------------------------------------t family-------------------------------------------------------------------------------------------------
    public native int sdkIccGetStatusT(byte ucSlot);
    /**
     * The methods in this group repeat the parameter lists of sdkIccGetStatus, sdkIccReset,
     * sdkIccResetExt, sdkIccExchangeAPDU, sdkIccPowerDown and the loading calls. Each one is a
     * separate native symbol, though, so the T-suffixed and plain versions can behave differently.
     */
    public native int sdkIccResetT(byte ucSlot, byte[] cAtr, int[] iAtrLen);
    public native int sdkIccResetExtT(byte ucSlot, byte ucVoltage, int Mode, byte[] cAtr, int[] iAtrLen);
    public native int sdkIccExchangeAPDUT(byte ucSlot,  byte[] ucInData, int uiInLen, byte[] ucOutData, int[] pOutLen);
    public native int sdkIccPowerDownT(byte ucSlot);
    public native int sdkJumpBootT();
    public native int DeviceShakeHandT();
    public native int sdkLoadTypeT();
    public native int sdkLoadSizeT(int totalSize);
    public native int sdkLoadDataT(int Len,byte[]cData);
    public native int sdkCheckDataT();

    public native int sdkUpdateClock(byte[] timeout);

    public native int sdkPadClose();

    //-------------------------------------A80 serials family-------------------------------------------------------------------------------------------------
    public native int sdkLCDMainScreen();
    public native int sdkLCDAmount(int amount);

    /**
     * This name is overloaded by the next method. JNI then has to bind each overload through a
     * symbol that carries its argument signature after a double underscore, not through the short
     * name alone.
     */
    public native int sdkLCDBitmapShow(byte x,byte y,int datalen,byte[] cData);
    /**
     * Java picks this overload when called with an int and a byte[], and the one above when called
     * with three numbers followed by a byte[].
     */
    public native int sdkLCDBitmapShow(int aWidth,  byte[] data);

    public native int sdkLCDQRCodeShow(int aX, int aY, byte[] aStr);
    //-------------------------------------add KernalAPI-------------------------------------------------------------------------------------------------
    public native int sdkSearchCard(byte Mode,byte SlotNo,byte CardMode,byte[]ATRSNO);
    public native int sdkCancelSearch();
    public native int sdkSetTags(byte len,byte[]data);
    public native int sdkGetTagValue(byte[] tag,byte[] data,byte[] datalen);
    public native int sdkGet55Filed(byte len,int[]data55Len,byte[]datalen);
    public native int sdkGetTrack(byte trackNo,byte[] trackData,byte[] len);
    public native int sdkGetCardNo(byte trackNo, byte[] cardNoData,byte[] len);
    public native int sdkEmvPro(byte cardMode, int timeOut,byte[]data,byte result);

    //------------------------------- Bluetooth pay ----------------------------------------------------------------------
    public native int sdkBlePayOpen();
    public native int sdkBlePayClose();
    public native int sdkBlePayRequest();
    public native int sdkBlePayCancel();
    public native int sdkBlePayReset();
    public native int sdkBlePayDFU();
	
	//----------------------------------- DISPLAY  ----------------------------------------------------------------------

    // uiX X coordinate from left to right, uiY Y coordinate from top to bottom
    public native int sdkLCDStrShow(int uiX,int uiY,byte[] pStr,int uiLen);

    public native int sdkSysBeepFrequence(int iOnMs);

	public native int sdkSysBeepOn (int iOnMs );

    public native int blePayTransmitData(int mode, byte[] in);

    public native  int  blePayGetCardInfo(byte[] DataRet,byte[] Apdu);

    public native  int  blePayControl(byte[] Name,int mode,byte[] Key,int[] field);

    /**
     * The raw bytes are turned into a hex string before BluetoothManager sends them, so the
     * Bluetooth link carries text rather than the original bytes.
     */
    public int sdkOnBluetoothSend(byte[] ucSend)
    {
        try
        {
            String str = StringUtils.convertBytesToHex(ucSend);
            boolean ret = BluetoothManager.getInstance().send(str);
            // BluetoothManager reports a boolean. true maps to 0 and false maps to -1, matching
            // the int status style of the native methods.
            return (ret)?0:-1 ;
        } catch ( Exception e )
        {
            // A thrown exception also yields -1, so the caller cannot tell a failed send from an
            // exception except through the printed trace.
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * uiOverTime is passed through unchanged to BluetoothManager.recv. The received hex text is
     * converted back into bytes, reversing the conversion done in sdkOnBluetoothSend.
     */
    public byte[] sdkOnBluetoothRecv ( int uiOverTime )
    {
        try
        {
            String str = BluetoothManager.getInstance().recv(uiOverTime);
            // A null string returns null without calling convertHexToBytes, so an empty receive
            // never reaches the hex parser.
            return (str==null)? null:StringUtils.convertHexToBytes(str);
        } catch ( Exception e )
        {
            e.printStackTrace();
            // Both an exception and a null from recv end in null, so callers must treat null as
            // "no data" without knowing which case occurred.
            return null;

        }
    }

    /**
     * Unlike the Bluetooth path, no hex conversion happens here: the byte array goes to UsbHandler
     * as is, and true or false maps to 0 or -1.
     */
    public int sdkOnUsbSend(byte[] ucSend)
    {
        try
        {
            boolean ret = UsbHandler.getInstance().send(ucSend);
            return (ret)?0:-1 ;
        } catch ( Exception e )
        {
            e.printStackTrace();
            return -1;
        }
    }

    public byte[] sdkOnUsbRecv ( int uiOverTime )
    {
        try
        {
            // Whatever UsbHandler returns, including null, is passed back unchanged. Only an
            // exception is turned into null here.
            return UsbHandler.getInstance().recv(uiOverTime);
        } catch ( Exception e )
        {
            e.printStackTrace();
            return null;

        }
    }

    public native int UsbConnect(int timeout);

    public native int UsbDisConnect();

    public native int sdkIDCardReset(byte[] cAtr);
    public native int sdkIDCardReadData(byte[] cData);
    public native int sdkIDCardPowerOff();
    public native int sdkIDCardPowerOn();
    public native int sdkIDCardHalt();

    public native int sdkPadKeyValueRead(byte[] KeyValue);

    public  native int sdkPadInputCancel();

    public native int sdkExStartPinPadEntry(int uiTimeOutMS, int userPinType, int wKeyMode, byte cpinLenth);
    public native int sdkQRScanerCtrl(byte ctrl);

    public native int sdkSysQRScanerPowerCtrl(byte ctrl);
    public native int sdkZ91mVoltsOn();
    public native int sdkZ91mVoltsOff();

    public native  int sdkGetDeviceplatformTag();

    public native int sdkPrnCutter(byte number);
    public native int sdkPrnGetInfo(byte[] info);

    public native int sdkGetThailandIDInfo(byte cardMode,byte[] name,byte[] nidNo,byte[] peason,byte[] address);
    public native int sdkGetThailandIDInfoWithPhoto(byte cardMode,byte[] name,byte[] nidNo,byte[] peason,byte[] address,byte[] photo);


    /**
     * Of these four calls, only open takes a device name and baud rate. Close, read and write each
     * take an int first parameter instead.
     */
    public native int openSerialPort(byte[] mDevice,int mDeviceBaudrate);
    public native int closeSerialPort(int mfd);
    public native int readSerialPort(int mfd, byte[] cData,int uiLen);
    public native int writeSerialPort(int mfd,byte[] cData,int uiLen);

    public native  int sdkQRScanConnect();
    public native  int sdkQRScanDisConnect();
    public native   int sdkQRScaSendData(byte[]pSr, int uiSrLen);
    public native   int sdkQRScaReadData(byte[]pOut, int uiOutLen);

    /**
     * out_len is an int[] so that the produced length can come back together with out. src_len is
     * given separately from psrc, so the two must agree.
     */
    public native int sdkTdes(int flag, byte[]key, byte[] psrc, int src_len, byte[] out, int[] out_len);

    public native int sdkVerifyCustomerKey(byte[] key);

    /**
     * Both the old and the new key are passed as byte arrays whose lengths are not given
     * separately, so the native side sees only the array sizes the caller chose.
     */
    public native int sdkModifyCustomerKey(byte[] oldkey, byte[] newkey);
    
    public native int sdkSetSCP03Key(byte[] mac, byte[] enc);
}
