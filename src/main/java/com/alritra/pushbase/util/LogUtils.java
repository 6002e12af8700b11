/*
 * Routes log calls to android.util.Log under a shared switch. Debug, verbose, info and warning
 * calls, and m, print only when bLog is true. That happens when the SDKLOG.ENABLE tag is loggable
 * at DEBUG level or SDKManager reports logging enabled. Error calls print regardless.
 */
package com.alritra.pushbase.util;

import android.util.Log;

import com.alritra.pushbase.manager.SDKManager;

public final class LogUtils {

    private static final boolean LOGE = true;

    private static boolean DEBUG_MODE = false;
    private static boolean hasReadDebug = false;

    private static final String TAG = "[GROWSDK: PUSH SDK]: ";

    public static boolean bLog() {
        if (!hasReadDebug) {
            // The system check runs once per process and is cached, so a later property change has
            // no effect. When it is off, SDKManager is asked on every call, so that switch can
            // change at runtime.
            DEBUG_MODE = Log.isLoggable("SDKLOG.ENABLE", Log.DEBUG);
            hasReadDebug = true;
        }

        if (DEBUG_MODE) {
            return true;
        } else {
            return SDKManager.getInstance().isLogEnable();
        }
    }

    /**
     * The single-argument overloads use this fixed tag rather than TAG.
     */
    private static String getTag() {
        return "[GROWSDK]";
    }

    public static void d(String msg) {
        d(getTag(), msg);
    }

    public static void v(String msg) {
        v(getTag(), msg);
    }

    public static void i(String msg) {
        i(getTag(), msg);
    }

    public static void w(String msg) {
        w(getTag(), msg);
    }

    public static void e(String msg) {
        e(getTag(), msg);
    }

    public static void e(String message, Exception ex) {
        Log.e(getTag(), message, ex);
    }

    public static void e(String message, Throwable t) {
        Log.e(getTag(), message, t);
    }

    public static void m(String tag, String message) {
        if (bLog()) {
            Log.i(tag, message);
        }
    }

    /**
     * Prints the message between two banner lines, giving three log entries per call.
     */
    public static void e(String tag, String info) {
        Log.e(tag, "==========================PUSH ERROR============================");
        Log.e(tag, info);
        Log.e(tag, "==========================PUSH ERROR============================");
    }

    public static void e(String tag, String info, Throwable t) {
        // LOGE is the constant true, so this always logs.
        if (LOGE)
            Log.e(tag, info, t);
    }

    public static void w(String tag, String msg) {
        if (bLog()) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, Throwable t) {
        if (bLog()) {
            Log.w(tag, t);
        }
    }

    public static void w(String tag, String msg, Throwable t) {
        if (bLog()) {
            Log.w(tag, msg, t);
        }
    }

    public static void i(String tag, String msg) {
        if (bLog()) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (bLog()) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (bLog()) {
            Log.d(tag, msg, t);
        }
    }

    public static void v(String tag, String msg) {
        if (bLog()) {
            Log.v(tag, msg);
        }
    }
}
