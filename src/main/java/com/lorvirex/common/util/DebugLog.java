package com.lorvirex.common.util;

import android.util.Log;

/**
 * Log wrapper with the SDK's tag; a null message is logged as "null".
 */
public class DebugLog {
    private static final String TAG = "MWSDK";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
