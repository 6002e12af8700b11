package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Result of the Google age range query.
 */
public interface GetGoogleAgeCallback {
    void onSucc(int code, String msg);

    void onFail(int code, String msg);
}
