package com.alritra.pushbase.params;

import android.content.Context;

import com.alritra.pushbase.manager.SDKManager;

/**
 * The push channels. The type goes to the server and to GA; the token report goes to the base URL
 * of the string setting growsdk_push_token_url (no trailing slash: the path is appended).
 */
public enum PushEnum {
    DEFAULT("default"),
    FIREBASE("firebase");

    private final String type;

    PushEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getTokenUrl() {
        Context context = SDKManager.getInstance().getmContext();
        return context.getString(context.getResources().getIdentifier("growsdk_push_token_url", "string", context.getPackageName()));
    }
}
