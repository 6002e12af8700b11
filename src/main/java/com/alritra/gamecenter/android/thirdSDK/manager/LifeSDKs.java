package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKLife;

/** Channels that follow the activity (pause, resume, results), one each by class. */
public class LifeSDKs extends SDKs<SDKLife> {
    private static final LifeSDKs sIns = new LifeSDKs();

    public static LifeSDKs get() {
        return sIns;
    }

    public void regist(SDKLife sdk) {
        regist(sdk.getClass().getName(), sdk);
    }
}
