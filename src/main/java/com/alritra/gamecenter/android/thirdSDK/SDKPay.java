package com.alritra.gamecenter.android.thirdSDK;

import com.alritra.gamesdk.event.data.PayEventData;

/** A pay channel, found in PaySDKs by pay type (payData.payType.paytype). */
public interface SDKPay extends SDK {
    /** Places the order on the server, then pays it. */
    void order(PayEventData.PayData payData);

    /** Pays an order already placed. */
    void pay(PayEventData.PayData payData);
}
