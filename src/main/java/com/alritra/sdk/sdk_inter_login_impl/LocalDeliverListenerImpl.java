package com.alritra.sdk.sdk_inter_login_impl;

import com.alritra.sdk.sdk_inter_layer.interfaces.LocalDeliverListener;

/** Hands the SDK's local deliveries to the game's listener, and its confirmation back. */
public class LocalDeliverListenerImpl implements com.alritra.gamesdk.pay.LocalDeliverListener {
    private final LocalDeliverListener listener;

    public LocalDeliverListenerImpl(LocalDeliverListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDeliver(String json, final VerifyCallback cb) {
        listener.notifyDeliver(json, cb::onConfirm);
    }
}
