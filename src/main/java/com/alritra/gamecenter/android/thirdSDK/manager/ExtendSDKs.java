package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKExtend;

/** Channels that answer commands (SDKAPI.thirdExtend), by channel name. */
public class ExtendSDKs extends SDKs<SDKExtend> {
    private static final ExtendSDKs sIns = new ExtendSDKs();

    public static ExtendSDKs get() {
        return sIns;
    }
}
