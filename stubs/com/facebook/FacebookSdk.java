package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk: it keeps the application, from which the other
 * stand-ins read the device's Facebook settings (a system property first, else a string setting).
 */
public final class FacebookSdk {
    private static Context sContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
    }

    static String setting(String property, String name) {
        String value = System.getProperty(property);
        if (value != null || sContext == null) {
            return value == null ? "" : value;
        }
        int id = sContext.getResources().getIdentifier(name, "string", sContext.getPackageName());
        return id == 0 ? "" : sContext.getString(id);
    }
}
