package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Outcome of a share.
 */
public interface ShareCallback {
    void onShareSucc();

    void onShareFail(String msg);

    void onShareCancel();
}
