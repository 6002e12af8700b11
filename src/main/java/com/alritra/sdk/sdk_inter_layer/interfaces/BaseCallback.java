package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Generic result: onSucc for success, onFail with the error code otherwise.
 */
public interface BaseCallback {
    void onSucc(int code, String msg);

    void onFail(int code, String msg);
}
