/*
 * Sends messages to Android's Log at debug, info or error level, under the fixed tag unless a tag
 * is given.
 */
package com.alritra.gamesdk.util;

import android.util.Log;

/** The game SDK's log, under one tag. */
public final class SDKLog {
    private static final String TAG = "AlriTraSDK";

    private SDKLog() {
    }

    public static void d(String msg) {
        // String.valueOf turns a null message into the text "null", so a null never reaches Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}
