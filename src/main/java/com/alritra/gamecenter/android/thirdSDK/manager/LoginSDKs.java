package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKLogin;

/** Login channels by channel type ("hwGuest", "hwGoogle"). */
public class LoginSDKs extends SDKs<SDKLogin> {
    private static final LoginSDKs sIns = new LoginSDKs();

    public static LoginSDKs get() {
        return sIns;
    }
}
