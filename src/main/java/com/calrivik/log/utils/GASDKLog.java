/*
 * Wraps Android's Log under the tag GASDK. Debug, info and JSON lines are written only when sLog
 * is true, and it is fixed at false; error lines are always written.
 */
package com.calrivik.log.utils;

import android.util.Log;

/** The GA library's log; debug and info lines stay off (nothing turns logging on). */
public class GASDKLog {
    private static final String TAG = "GASDK";
    private static final boolean sLog = false;

    public static boolean bLog() {
        return sLog;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (sLog) {
            // String.valueOf turns a null message into "null", since Log does not accept a null
            // message.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (sLog) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void printJson(String tag, String json, String headerMsg) {
        if (sLog) {
            Log.d(tag, headerMsg + "\n" + json);
        }
    }
}
