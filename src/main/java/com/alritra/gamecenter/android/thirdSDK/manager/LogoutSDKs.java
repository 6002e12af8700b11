package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKLogout;

/** Channels with a sign-in of their own, by channel type. */
public class LogoutSDKs extends SDKs<SDKLogout> {
    private static final LogoutSDKs sIns = new LogoutSDKs();

    public static LogoutSDKs get() {
        return sIns;
    }
}
