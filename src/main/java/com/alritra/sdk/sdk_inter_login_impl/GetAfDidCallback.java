package com.alritra.sdk.sdk_inter_login_impl;

import com.alritra.sdk.sdk_inter_layer.interfaces.BaseCallback;

/** Hands an extension result on as GetSKuDetailsImpl does: code 0 succeeds, any other fails. */
public class GetAfDidCallback extends GetSKuDetailsImpl {
    public GetAfDidCallback(BaseCallback callback) {
        super(callback);
    }
}
