/*
 * Passes the host's lifecycle into the game SDK wrapper and ThirdSDKManager; LoginStartup
 * registers it. Only attach, application create, activity create, resume, pause, destroy and
 * activity results are forwarded. Start, restart, stop and new intents keep the interface's empty
 * defaults.
 */
package com.alritra.sdk.sdk_inter_login_impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.event.data.GameEventData;
import com.alritra.sdk.sdk_inter_layer.interfaces.AndroidLifecycleListener;

/**
 * The host's lifecycle for the game SDK and its channel adapters (ThirdSDKManager): it gets the
 * application from the start, since it reads settings and stored values before Unity's init.
 */
public class LoginLifecycleListener implements AndroidLifecycleListener {
    @Override
    public void onAttachBaseContext(Application application, Context base) {
        // The wrapper gets the application before ThirdSDKManager sees the event, so channel
        // adapters that run in it find the context already set.
        SDKWrapper.getInstance().setContext(application);
        ThirdSDKManager.onAttachBaseContext(application, base);
    }

    @Override
    public void onApplicationCreate(Application application) {
        // The context is set again here, in the same order before ThirdSDKManager, so the wrapper
        // holds the application even if only this event is delivered.
        SDKWrapper.getInstance().setContext(application);
        ThirdSDKManager.onApplicationCreate(application);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        ThirdSDKManager.onActivityCreate(activity);
    }

    @Override
    public void onActivityResume(Activity activity) {
        ThirdSDKManager.onActivityResume(activity);
    }

    @Override
    public void onActivityPause(Activity activity) {
        ThirdSDKManager.onActivityPause(activity);
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        ThirdSDKManager.onActivityDestroy(activity);
    }

    @Override
    public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The three result values are packed into a GameEventData.ActivityResult; the activity
        // argument is not passed on.
        ThirdSDKManager.onActivityResult(new GameEventData.ActivityResult(requestCode, resultCode, data));
    }
}
