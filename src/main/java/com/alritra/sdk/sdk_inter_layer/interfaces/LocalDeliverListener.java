package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * The game's listener for purchases delivered locally (for example a purchase redelivered
 * offline). The game calls VerifyCallback.onConfirm once it has granted the goods.
 */
public interface LocalDeliverListener {
    void notifyDeliver(String json, VerifyCallback cb);

    interface VerifyCallback {
        void onConfirm();
    }
}
