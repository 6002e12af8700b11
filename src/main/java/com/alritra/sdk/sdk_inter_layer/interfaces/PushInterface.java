/*
 * Push contract, implemented by PushImpl over the Firebase channel. MessageHandler receives each
 * message's push type as a string, together with the message text.
 */
package com.alritra.sdk.sdk_inter_layer.interfaces;

import android.app.Activity;

import com.alritra.sdk.sdk_inter_layer.params.InitParams;

/**
 * Push module: user binding, notification permission and the message handler.
 */
public interface PushInterface {
    void init(InitParams initParams, Activity activity);

    void setUserID(String userID);

    void setMessageHandler(MessageHandler handler);

    void requestNotificationPermission();

    interface MessageHandler {
        void onMessageReceive(String type, String data);

        void onMessageClick(String type, String data);
    }
}
