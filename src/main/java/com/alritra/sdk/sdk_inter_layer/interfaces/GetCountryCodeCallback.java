package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Result of the store country (region) query.
 */
public interface GetCountryCodeCallback {
    void onSucc(int code, String msg);

    void onFail(int code, String msg);
}
