package com.alritra.sdk.sdk_inter_layer;

import android.app.Application;

import com.alritra.sdk.sdk_inter_layer.interfaces.AndroidLifecycleListener;

/** Keeps the Application for the GA module, which builds its GA instance from it. */
public class GAAndroidLifecycleListener implements AndroidLifecycleListener {
    public static Application sApp;

    @Override
    public void onApplicationCreate(Application application) {
        sApp = application;
    }
}
