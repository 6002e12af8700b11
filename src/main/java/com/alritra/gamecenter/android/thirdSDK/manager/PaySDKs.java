package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKPay;

/** Pay channels by pay type ("googleiab.v3", ...). */
public class PaySDKs extends SDKs<SDKPay> {
    private static final PaySDKs sIns = new PaySDKs();

    public static PaySDKs get() {
        return sIns;
    }
}
