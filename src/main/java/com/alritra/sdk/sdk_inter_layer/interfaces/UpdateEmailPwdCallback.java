package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Result of changing the email account's password.
 */
public interface UpdateEmailPwdCallback {
    void onSucc(int code, String msg);

    void onFail(int code, String msg);
}
