package com.alritra.sdk.sdk_inter_layer_unity;

import android.os.Handler;
import android.os.Looper;

/**
 * Moves Unity's calls onto the Android main thread.
 */
public final class ThreadUtil {

    private ThreadUtil() {
    }

    /**
     * Always posts, even when called on the main thread, so the caller returns before r runs.
     */
    public static void runOnUIThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
