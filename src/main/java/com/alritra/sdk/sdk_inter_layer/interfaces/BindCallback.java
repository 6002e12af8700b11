package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Result of binding a channel account; code 0 is success, data is the result or error text.
 */
public interface BindCallback {
    void onBindResult(int code, String data);
}
