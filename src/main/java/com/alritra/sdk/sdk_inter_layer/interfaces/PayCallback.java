package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Result of a pay or charge call.
 */
public interface PayCallback {
    void onSucc(int code, String msg);

    void onFail(int code, String msg);
}
