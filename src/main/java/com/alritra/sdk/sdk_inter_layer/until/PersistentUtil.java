package com.alritra.sdk.sdk_inter_layer.until;

import android.content.Context;

/**
 * Keeps the application context for persistent storage. ServerManager sets it in
 * onApplicationCreate, before any lifecycle listener runs.
 */
public final class PersistentUtil {
    private static Context sContext;

    private PersistentUtil() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
