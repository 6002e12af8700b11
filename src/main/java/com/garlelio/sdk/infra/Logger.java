package com.garlelio.sdk.infra;

import android.util.Log;

/**
 * The SDK's log: android.util.Log under a "GarleLio/" tag. Debug lines and the ad-flow trace are
 * written only while debug logging is on; info, warnings and errors always. Never throws.
 */
public final class Logger {
    private static volatile boolean sDebug;

    private Logger() {
    }

    public static void setDebugEnabled(boolean enabled) {
        sDebug = enabled;
    }

    public static void d(String tag, String msg) {
        if (sDebug) write(Log.DEBUG, tag, msg, null);
    }

    public static void adFlow(String tag, String msg) {
        if (sDebug) write(Log.DEBUG, "AdFlow:" + tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        write(Log.WARN, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    private static void write(int priority, String tag, String msg, Throwable t) {
        try {
            Log.println(priority, "GarleLio/" + tag, t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t));
        } catch (Throwable ignored) {
        }
    }
}
