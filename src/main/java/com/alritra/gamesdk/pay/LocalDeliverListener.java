package com.alritra.gamesdk.pay;

/** The game grants a purchase delivered by the SDK itself and confirms it through cb. */
public interface LocalDeliverListener {
    void notifyDeliver(String json, VerifyCallback cb);

    interface VerifyCallback {
        void onConfirm();
    }
}
