package com.alritra.gamesdk.util;

import android.text.TextUtils;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.pay.network.PayNetMsgCenter;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;

/**
 * After the channel took the payment: asks the server for the order until it is paid, then the
 * game's pay callback gets 0 and the order ({"platformOrderId", "prodId", "status"}). An order
 * still unpaid after TRIES answers (one a second) gets 1: the server delivers it when the
 * channel's report reaches it. A channel order made only at its report (no platform order id)
 * gets 0 at once.
 */
public class QueryOrder {
    private static final int TRIES = 10;

    public void queryOrderStatus(final PayEventData.PayData data) {
        final SDKCallBack.Pay callback = SDKCallBacks.getIns().getPayCallBack();
        final String orderId = data.orderInfo == null ? "" : data.orderInfo.platformOrderId;
        if (TextUtils.isEmpty(orderId)) {
            if (callback != null) {
                callback.callback(0, ActionRecord.PAY_EVENT_SUCESS);
            }
            return;
        }
        final AtomicInteger tries = new AtomicInteger(0);
        Observable.defer(() -> PayNetMsgCenter.getIns().queryOrder(orderId, data.payType.paytype, new HashMap<>()))
                .flatMap(json -> {
                    JSONObject result = json.optJSONObject("result");
                    String status = result == null ? "" : result.optString("status");
                    return "paid".equals(status) || "delivered".equals(status) ? Observable.just(result)
                            : Observable.<JSONObject>error(new IllegalStateException("order " + orderId + " is not paid yet: " + json));
                })
                .retryWhen(errors -> errors.flatMap(e -> tries.incrementAndGet() < TRIES
                        ? Observable.timer(1, TimeUnit.SECONDS) : Observable.error(e)))
                .subscribe(result -> {
                    if (callback != null) {
                        callback.callback(0, result.toString());
                    }
                }, e -> {
                    SDKLog.e("queryOrderStatus: " + e.getMessage());
                    if (callback != null) {
                        callback.callback(1, String.valueOf(e.getMessage()));
                    }
                });
    }
}
