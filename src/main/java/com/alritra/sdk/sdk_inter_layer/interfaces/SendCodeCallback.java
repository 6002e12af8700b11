package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Result of sending an email verification code.
 */
public interface SendCodeCallback {
    void onSucc(int code, String msg);

    void onFail(int code, String msg);
}
