package com.alritra.sdk.sdk_inter_layer;

import android.util.Log;

/**
 * Debug logging for the sdk layer.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
