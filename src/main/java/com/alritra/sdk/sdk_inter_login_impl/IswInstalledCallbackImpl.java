package com.alritra.sdk.sdk_inter_login_impl;

import com.alritra.sdk.sdk_inter_layer.interfaces.BaseCallback;

/** Hands an extension result on as GetSKuDetailsImpl does: code 0 succeeds, any other fails. */
public class IswInstalledCallbackImpl extends GetSKuDetailsImpl {
    public IswInstalledCallbackImpl(BaseCallback callback) {
        super(callback);
    }
}
