package com.fentavel.sdk.util;

import android.util.Log;

/**
 * SDK logging; debug output is off until Sys.showLog turns it on.
 */
public class LogUtils {

    private static final String TAG = "SmartPosSdk";
    private static boolean debug = false;

    public static void setDebugEnable(boolean enable) {
        debug = enable;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void debug(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
