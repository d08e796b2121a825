/*
 * Builds framed hex commands for a fingerprint sensor, exchanges them through the native interface
 * and reports the outcome as return values and to registered listeners. generateCmd assembles each
 * frame. sendAndRecv converts it to bytes, sends it, reads the reply and passes the hex reply to
 * onCallBackData, which decodes it by the command byte at offset 9. Capture, enroll and verify are
 * queued on a single-thread executor and report only to listeners, while the template and
 * enrolled-id commands run on the caller's thread and return a Result. A successful capture queues
 * 40 image-page commands whose payloads are joined into one image. Because sendAndRecv is
 * synchronized, one command sequence at a time uses the sensor, and fields such as fingerId,
 * enrollCount and imgBuf carry state from sending to decoding.
 */
package com.fentavel.sdk.fingerprint;

import android.util.Log;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Fingerprint {

    private static final String TAG = "Fingerprint";

    /**
     * Static and replaced by every getInstance call.
     */
    private static SmartPosJni smartPosJni;

    // 单线程池，按顺序将任务提交给线程执行
    private final ExecutorService sigleThreadExecutor;

    /**
     * A copy-on-write list lets listeners be added or removed while a background command is
     * iterating over them.
     */
    private List<FingerprintListener> listeners;

    private Fingerprint() {

        listeners = new CopyOnWriteArrayList<FingerprintListener>();

        sigleThreadExecutor = Executors.newSingleThreadExecutor();
    }


    private static Fingerprint fingerprint = null;

    protected static Fingerprint getInstance(SmartPosJni jni) {
        // Assigned before the null check, so every call switches the native interface of the
        // shared instance.
        smartPosJni = jni;
        if (fingerprint == null) {
            synchronized (Fingerprint.class) {
                if (fingerprint == null) {
                    fingerprint = new Fingerprint();
                }
            }
        }
        return fingerprint;
    }

    protected void addListener(FingerprintListener l) {
        listeners.add(l);
    }

    protected void removeListener(FingerprintListener l) {
        listeners.remove(l);
    }

    protected void clearListener() {
        listeners.clear();
    }

    int openFinger () {
        return  smartPosJni.sdkFingerOpen();
    }

    int closeFinger() {
        return smartPosJni.sdkFingerClose();
    }

    int fingerSend(byte[] sendData, int sendDataLen) {
        return  smartPosJni.sdkFingerSend(sendData,sendDataLen);
    }

    /**
     * sendAndRecv always passes 3000 as overTime.
     */
    int fingerRecv(byte[] recvData, int recvDataLen, int overTime) {
        return smartPosJni.sdkFingerRecv(recvData,recvDataLen,overTime);
    }

    protected void capture(int timeout) {
        // The payload is the code, a zero byte and timeout*5 as one hex byte. For example, a
        // timeout of 10 gives "710032".
        String cmd = fingerprint.generateCmd(toHexString(0x71) + "00" + toHexString(timeout * 5));
        fingerprint.send(new String[]{cmd});
    }

    protected void captureAndFeature(int timeout) {
        String cmd = fingerprint.generateCmd(toHexString(0x72) + toHexString(timeout * 5));
        // The -1 flag selects the 500-byte receive buffer, which is trimmed to the real frame
        // length.
        fingerprint.send(new String[]{cmd}, -1);
    }

    protected void captureAndGetISOFeature(int timeout) {
        String cmd = fingerprint.generateCmd(toHexString(0x62) + toHexString(timeout * 5));
        fingerprint.send(new String[]{cmd}, -1);
    }

    protected void enroll(int id, int count, int timeout) {
        // Payload order is code, timeout*5, count, id. sendAndRecv reads count and id back from
        // frame bytes 11 and 12 to report progress.
        String cmd = fingerprint.generateCmd(toHexString(0x73) + toHexString(timeout * 5)
                + toHexString(count) + toHexString(id));
        fingerprint.send(new String[]{cmd});
    }

    protected void verify(int id, int timeout) {
        // The id sits right after the code, at frame byte 10, where sendAndRecv reads it back for
        // the listeners.
        String cmd = fingerprint.generateCmd(toHexString(0x74) + toHexString(id) + toHexString(timeout * 5));
        fingerprint.send(new String[]{cmd});
    }

    protected void verify(int timeout) {
        // No id is sent. The matched finger id is parsed from the reply.
        String cmd = fingerprint.generateCmd(toHexString(0x75) + toHexString(timeout * 5));
        fingerprint.send(new String[]{cmd});
    }

    protected com.fentavel.sdk.fingerprint.Result getTemplateCount() {
        String cmd = fingerprint.generateCmd(toHexString(0x76));
        return fingerprint.sendSync(new String[]{cmd});
    }

    protected com.fentavel.sdk.fingerprint.Result getTemplate(int featureId, int fingerId) {
        // The payload is the feature id, a zero byte, then the finger id.
        String cmd = fingerprint.generateCmd(toHexString(0x77) + toHexString(featureId) + "00" + toHexString(fingerId));
        // The template comes back like a feature, so it takes the 500-byte receive buffer.
        return fingerprint.sendSync(new String[]{cmd}, -1);
    }

    protected com.fentavel.sdk.fingerprint.Result emptyTemplate() {
        String cmd = fingerprint.generateCmd(toHexString(0x78));
        return fingerprint.sendSync(new String[]{cmd});
    }

    protected com.fentavel.sdk.fingerprint.Result deleteTemplate(int fingerId) {
        // The id follows a zero byte, forming a two-byte id.
        String cmd = fingerprint.generateCmd(toHexString(0x79) + "00" + toHexString(fingerId));
        return fingerprint.sendSync(new String[]{cmd});
    }

    protected com.fentavel.sdk.fingerprint.Result getEnrolledIdList() {
        // The code is followed by one zero byte.
        String cmd = fingerprint.generateCmd(toHexString(0x1e) + "00");
        return fingerprint.sendSync(new String[]{cmd});
    }

    private void send(final String[] command) {
        send(command, 0);
    }

    /**
     * isBigData chooses the receive buffer: 1 gives 2350 bytes (image pages), 0 gives 20, and any
     * other value gives 500. Tasks run one at a time in submission order.
     */
    private void send(final String[] command, final int isBigData) {
        sigleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendAndRecv(command, isBigData);
            }
        });
    }

    /**
     * Runs on the calling thread and is not queued behind tasks already waiting on the executor;
     * it waits only for a command sequence that is talking to the sensor.
     */
    private com.fentavel.sdk.fingerprint.Result sendSync(final String[] command) {
        return sendSync(command, 0);
    }

    private com.fentavel.sdk.fingerprint.Result sendSync(final String[] command, final int isBigData) {
        return sendAndRecv(command, isBigData);
    }

    /**
     * Holds the hex reply of the current command. It is cleared before each receive and touched
     * only inside the synchronized sendAndRecv.
     */
    private StringBuffer sb = new StringBuffer();
    private synchronized final com.fentavel.sdk.fingerprint.Result sendAndRecv(final String[] command, final int isBigData) {
        // Status 25 is returned when no reply is parsed, for example when an exception ends the
        // loop; the listeners of that command then get status 25 too.
        com.fentavel.sdk.fingerprint.Result result = new com.fentavel.sdk.fingerprint.Result(25, (byte[]) null);
        // Keeps the last command byte so the catch block can send a failure to the matching
        // callback.
        byte code = 0;
        try {

            byte[] recvData;
            int iRet;
            int sent = 0;
            if (isBigData == 1) {
                recvData = new byte[2350];
            } else if (isBigData == 0) {
                recvData = new byte[20];
            } else {
                recvData = new byte[500];
            }

            for (String cmd : command) {
                sent++;
                LogUtils.d(TAG, "Fingerprint send cmd => " + cmd);
                final byte[] send = StringUtils.convertHexToBytes(cmd);
                // Frame bytes 0-1 are "ef01", 2-5 the address, 6 the pid and 7-8 the length, so
                // byte 9 is the first payload byte, the command code.
                code = send[9];

                if (send[9] == (byte) 0x73) {
                    fingerId = send[12];
                    enrollCount = send[11];
                }

                if (send[9] == (byte) 0x74) {
                    fingerId = send[10];
                }

                // The send result is only logged. A failed exchange shows up through the receive
                // result.
                iRet = fingerSend(send, send.length);
                LogUtils.d(TAG, "Fingerprint send iRet = " + iRet);

                sb.setLength(0);
                iRet = fingerRecv(recvData, recvData.length, 3000);
                LogUtils.d(TAG, "Fingerprint recv iRet[" + sent + "] = " + iRet);

                LogUtils.d(TAG, "Fingerprint recv <= " + StringUtils.convertBytesToHex(recvData));
                // Only a positive receive result adds reply data. Otherwise the reply stays empty,
                // and getRespStatus turns it into the negative result or 25.
                if (iRet > 0) {
                    int len = recvData.length;
                    // Only the 500-byte buffer is trimmed to the frame length read from its
                    // header. The 20- and 2350-byte buffers are kept whole.
                    if (len == 500) {
                        len = getRealRespLen(recvData);
                    }
                    byte[] recvTmp = new byte[len];
                    System.arraycopy(recvData, 0, recvTmp, 0, len);
                    sb.append(StringUtils.convertBytesToHex(recvTmp));
                }
                if(sent<=command.length){
                    // Each command's reply is decoded as it arrives, and result keeps the last
                    // one. For an image batch, that is the last page's.
                    result = onCallBackData(iRet,send[9], sb.toString());
                }
            }
        } catch (Exception e) {
            Log.e("Fingerprint", "Send data fail: " + e.getMessage());
            // A failed image-page exchange ends the image with onGetImageComplete(25, null) rather
            // than a decode.
            if (code == (byte) 0x0a) {
                onGetImageComplete(25, null);
            } else {
                onCallBackData(25, code, "");
            }
        }
        return result;
    }

    /**
     * Dispatches on the command byte. An unknown code returns Result(25) and calls no listener.
     */
    private com.fentavel.sdk.fingerprint.Result onCallBackData(int ret, byte cmd, String res) {
        int error = 25;
        byte[] data = new byte[0];
        List<Integer> list = new ArrayList<>();
        int arg1 = 0;
        int arg2 = 0;
        com.fentavel.sdk.fingerprint.Result result = new com.fentavel.sdk.fingerprint.Result(error);
        switch (cmd) {
            case (byte)0x71://capture
                error = getRespStatus(ret, res);
                if (error == 0) {
                    // A good capture queues 40 image-page commands. Since this runs inside an
                    // executor task, the pages are fetched after the current task ends.
                    getImageDataTotal();
                }else{
                    onGetImageComplete(error, null);
                }
                result = new com.fentavel.sdk.fingerprint.Result(error);
                break;
            case (byte)0x72://captureAndFeature
                error = getRespStatus(ret, res);
                data = StringUtils.convertHexToBytes(getRealData(res));
                result = new com.fentavel.sdk.fingerprint.Result(error, data);
                onGetImageFeature(error, data);
                break;
            case (byte)0x62://captureAndGetISOFeature
                error = getRespStatus(ret, res);
                data = StringUtils.convertHexToBytes(getRealData(res));
                result = new com.fentavel.sdk.fingerprint.Result(error, data);
                onGetImageISOFeature(error, data);
                break;
            case (byte)0x73://enroll
                error = getRespStatus(ret, res);
                arg1 = this.fingerId;
                // Reported as 3 minus the count sent, so a count of 1 gives 2.
                arg2 = 3-enrollCount;
                result = new com.fentavel.sdk.fingerprint.Result(error, arg1, arg2, data);
                onEnrollmentProgress(this.fingerId, 3-enrollCount, error);
                break;
            case (byte)0x74://verify
                error = getRespStatus(ret, res);
                arg1 = fingerId;
                arg2 = getVerifyScore(res);
                result = new com.fentavel.sdk.fingerprint.Result(error, arg1, arg2, data);
                onAuthentication(error, arg2);
                break;
            case (byte)0x75://verify All Finger
                // For the all-finger verify, the matched id comes from the reply and is stored in
                // fingerId, which onAuthentication then passes on.
                fingerId = getFullVerifyFingerId(res);
                error = getRespStatus(ret, res);
                arg1 = fingerId;
                arg2 = getFullVerifyScore(res);
                result = new com.fentavel.sdk.fingerprint.Result(error, arg1, arg2, data);
                onAuthentication(error, arg2);
                break;
            case (byte)0x76://getTemplateCount
                error = getRespStatus(ret, res);
                arg1 = getTemplateCount(res);
                result = new com.fentavel.sdk.fingerprint.Result(error, arg1, arg2, data);
                break;
            case (byte)0x77://getTemplate
                error = getRespStatus(ret, res);
                data = StringUtils.convertHexToBytes(getRealData(res));
                result = new com.fentavel.sdk.fingerprint.Result(error, data);
                break;
            case (byte)0x78://emptyTemplate
                error = getRespStatus(ret, res);
                result = new com.fentavel.sdk.fingerprint.Result(error);
                break;
            case (byte)0x79://deleteTemplate
                error = getRespStatus(ret, res);
                result = new com.fentavel.sdk.fingerprint.Result(error);
                break;
            case (byte)0x1e://getEnrolledIdList
                error = getRespStatus(ret, res);
                list = getEnrolledList(res);
                result = new com.fentavel.sdk.fingerprint.Result(error, list);
                break;
            case (byte)0x0a://UploadImage
                fpCount++;
                // Skips the first 18 hex characters (9 bytes, through the length field) and takes
                // 4608 hex characters, which is 2304 bytes per page. So 40 pages make 92160 bytes.
                String imageData = res.substring(18,4626);
                LogUtils.d(TAG, "fpCount: " + fpCount);
                // Only the last page hands the joined image to the listeners. Earlier pages return
                // the default Result(25).
                if (fpCount == fpTotal){
                    imgBuf.append(imageData);
                    data = StringUtils.convertHexToBytes(imgBuf.toString());
                    result =  new com.fentavel.sdk.fingerprint.Result(0, data);
                    onGetImageComplete(0, data);
                }else{
                    imgBuf.append(imageData);
                }
                break;
        }
        return result;
    }

    /**
     * Number of image pages requested after a capture. It also ends the page count in
     * onCallBackData.
     */
    private int fpTotal = 40;
    /**
     * fpCount and imgBuf are reset by getImageDataTotal before each new batch.
     */
    private int fpCount = 0;
    private StringBuffer imgBuf = new StringBuffer();
    /**
     * fingerId and enrollCount are set in sendAndRecv from the outgoing frame, or from the reply
     * for the all-finger verify, and read while decoding.
     */
    private int fingerId = 0;
    private int enrollCount = 0;
    private void getImageDataTotal() {
        imgBuf.setLength(0);
        fpCount = 0;
        String[] cmds = new String[fpTotal];
        for (int i = 0; i < fpTotal; i++) {
            // Each page index is one hex byte: 0 gives "00" and 39 gives "27".
            cmds[i] = getImageData(toHexString(i));
        }
        // Sent as one batch with the 2350-byte buffer.
        fingerprint.send(cmds, 1);
    }

    private String getImageData(){
        // Uses sub-code "02" with no page index and logs the frame.
        String cmd = fingerprint.generateCmd(toHexString(0x0a) + "02");
        LogUtils.d(TAG,"mPosFingerprintUploadImg:" + cmd);
        return cmd;
    }
    private String getImageData(String index){
        // Sub-code "04" followed by the page index.
        return fingerprint.generateCmd(toHexString(0x0a) + "04" + index);
    }

    private void onEnrollmentProgress(int id, int count, int result) {
        for (FingerprintListener l : listeners) {
            l.onEnrollmentProgress(id, count, result);
        }
    }

    protected void onGetImageComplete(int result, byte[] recvData) {
        for (FingerprintListener l : listeners) {
            l.onGetImageComplete(result, recvData);
        }
    }

    protected void onGetImageFeature(int result, byte[] feature) {
        for (FingerprintListener l : listeners) {
            l.onGetImageFeature(result, feature);
        }
    }

    protected void onGetImageISOFeature(int result, byte[] recvData) {
        for (FingerprintListener l : listeners) {
            l.onGetImageISOFeature(result, recvData);
        }
    }

    /**
     * The id reported on success is the fingerId field set during that command's send or decode.
     */
    protected void onAuthentication(int result, int score) {
        for (FingerprintListener l : listeners) {
            if (result == 0) {
                l.onAuthenticationSucceeded(fingerId, score);
            } else {
                l.onAuthenticationFailed(result);
            }
        }
    }

    /**
     * Reads the payload as a bitmap, where bit j of byte i, counted from the low bit, means id
     * i*8+j is enrolled. For example, bytes 05 80 give ids 0, 2 and 15. An empty list comes back
     * when the payload cannot be converted.
     */
    private List<Integer> getEnrolledList(String data) {
        List<Integer> list = new ArrayList<Integer>();
        data = getData(data);
        byte[] datas = StringUtils.convertHexToBytes(data);

        if (datas == null) {
            return list;
        }

        int len = datas.length;
        for (int i = 0; i < len; i++) {
            for (int j = 0; j < 8; j++) {
                if (((datas[i]>>j)&0x01)==1) {
                    list.add(i*8+j);
                }
            }
        }

        return list;
    }

    /**
     * The reply layout is "ef01" (chars 0-3), address (4-11), pid (12-13), length (14-17), status
     * (18-19), then data. The count is the two data bytes at 20-23.
     */
    private int getTemplateCount(String data) {
        if (data!=null && data.length()>22) {
            String count = data.substring(20, 24);
            return Integer.parseInt(count,16);
        }
        return 0;
    }

    /**
     * The score is the two bytes after the matched id, at characters 24-27.
     */
    private int getFullVerifyScore(String data) {
        if (data!=null && data.length()>22) {
            String score = data.substring(24, 28);
            return Integer.parseInt(score,16);
        }
        return 0;
    }

    private int getFullVerifyFingerId(String data) {
        if (data!=null && data.length()>22) {
            String id = data.substring(20, 24);
            return Integer.parseInt(id,16);
        }
        // -1 means the reply was too short to hold an id.
        return -1;
    }

    private int getVerifyScore(String data) {
        if (data!=null && data.length()>22) {
            // For a single-finger verify, the score is the first two data bytes.
            String score = data.substring(20, 24);
            return Integer.parseInt(score,16);
        }
        return 0;
    }

    /**
     * A negative receive result is passed through as it is. A reply too short to hold a status,
     * such as an empty one, gives 25.
     */
    private int getRespStatus(int ret,String data) {
        if (ret < 0) return ret;
        if (data!=null && data.length()>22) {
            String status = data.substring(18, 20);
            return Integer.parseInt(status, 16);
        }
        return 25;
    }

    private String getData(String data) {
        if (data!=null && data.length()>22) {
            String len = data.substring(14, 18);
            // The length counts the status byte, the data and the 2 sum bytes: a length of 0x0005
            // gives (5-3)*2 = 4 hex characters of data, read from character 20.
            int datalen = (Integer.parseInt(len,16)-3)*2;
            String datas = data.substring(20,20+datalen);
            return datas;
        }
        // Null when the reply is too short to hold a length and status.
        return null;
    }

    /**
     * Finds the last "ef01ffffffff" header and returns everything from the status byte up to the
     * two sum bytes. For example, "ef01ffffffff070005" + "00abcd" + sum gives "00abcd", and null
     * comes back when no header is found.
     */
    private String getRealData(String recv) {
        String tag = "ef01ffffffff";
        int tagLen = tag.length();
        int index = -1;
        if (recv.contains(tag)) {
            index = recv.lastIndexOf(tag);
            index = index + tagLen + 2;
            String data = recv.substring(index+4, recv.length()-4);
            return data;
        }
        return null;
    }

    /**
     * Returns the frame length in bytes as header offset + 9 + length field. For example, a header
     * at 0 with length 0x0005 gives 7 + 2 + 5 = 14, and -1 comes back when no header is found.
     */
    private int getRealRespLen(byte[] recvData) {
        String tag = "ef01ffffffff";
        int tagLen = tag.length();
        int index = -1;
        String recv = StringUtils.convertBytesToHex(recvData);
        if (recv.contains(tag)) {
            index = recv.lastIndexOf(tag);
            index = index + tagLen + 2;
            String hexDataLen = recv.substring(index, index + 4);
            int dataLen = Integer.parseInt(hexDataLen, 16);
            index = index/2 + 2 + dataLen;
        }
        return index;
    }

    /**
     * Pads to two characters only below 16: 10 gives "0a", 255 gives "ff" and 300 gives "12c".
     */
    private String toHexString(int i) {
        if (i<16) return "0" + Integer.toHexString(i);
        return Integer.toHexString(i);
    }

    private String generateCmd(String simpledata) {
        return generateCmd("01", simpledata);
    }

    private String generateCmd(String pid, String simpledata) {
        return generateCmd("ffffffff", pid, simpledata);
    }

    /**
     * The length counts the payload bytes plus 2 for the sum. For example, payload "710032" gives
     * length "0005" and sum 01+00+05+71+00+32 = 0xa9, so the frame is "ef01ffffffff010005710032"
     * followed by "00a9".
     */
    private String generateCmd(String address, String pid, String simpledata) {
        StringBuffer sb = new StringBuffer();
        sb.append("ef01");
        sb.append(address);
        sb.append(pid);
        int len = simpledata.length()/2 + 2;
        String hexLen = getHexL(len);
        sb.append(hexLen);//L
        sb.append(simpledata);
        String sum = getSum(pid, hexLen, simpledata);
        sb.append(sum);
        return sb.toString();
    }

    /**
     * Adds every byte of pid, length and payload, then left-pads the hex sum to four characters.
     */
    private String getSum(String pid, String hexLen, String simpledata) {
        int sum = 0;
        String data = pid + hexLen + simpledata;
        for (int i = 0; i < data.length(); i+=2) {
            sum += Integer.parseInt(data.substring(i, i+2), 16);
        }
        String hexSum = Integer.toHexString(sum);
        int lenth = hexSum.length();
        StringBuilder sbb = new StringBuilder();
        for (int i = 0; i < 4 - lenth; i++) {
            sbb.append("0");
        }
        sbb.append(hexSum);
        return sbb.toString();
    }

    /**
     * Left-pads the length to four hex characters. A longer value keeps only its first four.
     */
    private String getHexL(int len) {
        String hex = Integer.toHexString(len);
        int lenth = hex.length();
        StringBuilder sbb = new StringBuilder();
        if (lenth > 4) {
            return hex.substring(0,4);
        }
        for (int i = 0; i < 4 - lenth; i++) {
            sbb.append("0");
        }
        sbb.append(hex);
        return sbb.toString();
    }

    /**
     * Recomputes the sum over pid, length and the status-plus-data run starting at character 18.
     * It returns that run when the sum matches the last four characters, otherwise an empty
     * string.
     */
    private String analysis(String data) {
        if (data!=null && data.length()>22) {
            String sum = data.substring(data.length()-4);
            String pid = data.substring(12, 14);
            String len = data.substring(14,18);
            int datalen = (Integer.parseInt(len,16)-2)*2;
            String datas = data.substring(18,18+datalen);
            String checksum = getSum(pid, len, datas);
            if (sum.equalsIgnoreCase(checksum)) {
                return datas;
            }
        }
        return "";
    }

    /**
     * Same check as analysis, but a match returns the pid in front of the data.
     */
    private String analysis2(String data) {
        if (data!=null && data.length()>22) {
            String sum = data.substring(data.length()-4);
            String pid = data.substring(12, 14);
            String len = data.substring(14,18);
            int datalen = (Integer.parseInt(len,16)-2)*2;
            String datas = data.substring(18,18+datalen);
            String checksum = getSum(pid, len, datas);
            if (sum.equalsIgnoreCase(checksum)) {
                return pid + datas;
            }
        }
        return "";
    }
}
