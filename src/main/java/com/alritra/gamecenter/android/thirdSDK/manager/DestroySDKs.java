package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKDestroy;

/** Channels that release what they hold when the activity goes. */
public class DestroySDKs extends SDKs<SDKDestroy> {
    private static final DestroySDKs sIns = new DestroySDKs();

    public static DestroySDKs get() {
        return sIns;
    }
}
