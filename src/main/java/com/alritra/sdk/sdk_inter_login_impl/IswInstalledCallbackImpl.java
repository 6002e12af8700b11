package com.alritra.sdk.sdk_inter_login_impl;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.sdk.sdk_inter_layer.interfaces.BaseCallback;

/** Hands an extension result on: code 0 succeeds, any other fails. */
public class IswInstalledCallbackImpl implements SDKCallBack.Extend {
    private final BaseCallback callback;

    public IswInstalledCallbackImpl(BaseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void callback(int code, String msg) {
        if (code == 0) {
            callback.onSucc(code, msg);
        } else {
            callback.onFail(code, msg);
        }
    }
}
