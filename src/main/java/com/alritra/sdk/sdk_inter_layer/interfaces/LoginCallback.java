package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Result of a login call.
 */
public interface LoginCallback {
    void onSucc(int code, String msg);

    void onFail(int code, String msg);
}
