package com.alritra.sdk.sdk_inter_login_impl;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.sdk.sdk_inter_layer.params.PayParams;

/** Hands a purchase result to the game's pay callback: code 0 succeeds, any other fails. */
public class PayImpl implements SDKCallBack.Pay {
    private final PayParams payParams;

    public PayImpl(PayParams payParams) {
        this.payParams = payParams;
    }

    @Override
    public void callback(int code, String msg) {
        if (payParams.payCallback == null) {
            return;
        }
        if (code == 0) {
            payParams.payCallback.onSucc(code, msg);
        } else {
            payParams.payCallback.onFail(code, msg);
        }
    }
}
