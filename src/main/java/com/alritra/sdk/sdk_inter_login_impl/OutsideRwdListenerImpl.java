package com.alritra.sdk.sdk_inter_login_impl;

import com.alritra.sdk.sdk_inter_layer.interfaces.OutsideRwdListener;

/** Hands the SDK's outside-reward orders to the game's listener, and its role id back. */
public class OutsideRwdListenerImpl implements com.alritra.gamesdk.pay.OutsideRwdListener {
    private final OutsideRwdListener listener;

    public OutsideRwdListenerImpl(OutsideRwdListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyOutsideRwd(String orderId, final RoleCallback cb) {
        listener.notifyOutsideRwd(orderId, cb::onRoleId);
    }
}
