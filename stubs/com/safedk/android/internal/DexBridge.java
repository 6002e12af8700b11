package com.safedk.android.internal;

import android.app.Application;

/** Stand-in for SafeDK's instrumentation bridge (an ad SDK monitor): does nothing. */
public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
    }
}
