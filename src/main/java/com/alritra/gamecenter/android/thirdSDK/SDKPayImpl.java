package com.alritra.gamecenter.android.thirdSDK;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.pay.network.PayNetMsgCenter;
import com.alritra.gamesdk.util.SDKLog;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A pay channel's base: order() places the order on the game SDK server (pay type, product and
 * the channel's extra params), then pays it with pay(). An order the server does not place
 * answers the game's pay callback with 1.
 */
public abstract class SDKPayImpl implements SDKPay {
    @Override
    public void onAttachBaseContext(Context base, Application application) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void order(final PayEventData.PayData payData) {
        payData.extraMap.putAll(getExtraParamsMap());
        PayNetMsgCenter.getIns().getOrderInfo(payData).subscribe(json -> {
            JSONObject result = json.optJSONObject("result");
            if (result == null || result.optInt("code", -1) != 0) {
                orderFailed(result == null ? json.toString() : result.optString("info"));
                return;
            }
            PayEventData.OrderInfo order = new PayEventData.OrderInfo();
            order.platformOrderId = result.optString("platformOrderId");
            order.chargeData = result.optJSONObject("chargeData");
            payData.orderInfo = order;
            pay(payData);
        }, e -> orderFailed(String.valueOf(e.getMessage())));
    }

    private static void orderFailed(String msg) {
        SDKLog.e("order failed: " + msg);
        SDKCallBack.Pay callback = SDKCallBacks.getIns().getPayCallBack();
        if (callback != null) {
            callback.callback(1, msg);
        }
    }

    public abstract void exit(LoginEventData.Login... loginList);

    /** The channel's params sent with its orders. */
    protected HashMap<String, String> getExtraParamsMap() {
        return new HashMap<>();
    }
}
