package com.alritra.gamecenter.android.third.hwgoogleplay;

/**
 * Switches for trying the billing flow in parts: sending the purchase JSON to the server,
 * notifying the server, consuming. A released build has every step on, as this one does.
 */
public final class TestUtil {
    private TestUtil() {
    }

    public static boolean enableOriginalJson() {
        return true;
    }

    public static boolean enableNotifyServer() {
        return true;
    }

    public static boolean enableConsume() {
        return true;
    }
}
