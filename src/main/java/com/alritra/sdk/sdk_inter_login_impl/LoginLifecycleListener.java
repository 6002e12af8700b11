package com.alritra.sdk.sdk_inter_login_impl;

import android.app.Application;
import android.content.Context;

import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.sdk.sdk_inter_layer.interfaces.AndroidLifecycleListener;

/**
 * The host's lifecycle for the game SDK: it gets the application from the start, since it reads
 * settings and stored values before Unity's init.
 */
public class LoginLifecycleListener implements AndroidLifecycleListener {
    @Override
    public void onAttachBaseContext(Application application, Context base) {
        SDKWrapper.getInstance().setContext(application);
    }

    @Override
    public void onApplicationCreate(Application application) {
        SDKWrapper.getInstance().setContext(application);
    }
}
