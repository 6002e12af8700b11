package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Result of a logout, user-started or automatic.
 */
public interface LogoutCallback {
    void onSucc(int code, String msg);

    void onFail(int code, String msg);
}
