package com.alritra.sdk.sdk_inter_layer.interfaces;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * Host lifecycle events that ServerManager hands to each registered listener. Every method does
 * nothing by default, so a listener overrides only the events it needs.
 */
public interface AndroidLifecycleListener {

    default void onAttachBaseContext(Application application, Context base) {
    }

    default void onApplicationCreate(Application application) {
    }

    default void onActivityCreate(Activity activity) {
    }

    default void onActivityStart(Activity activity) {
    }

    default void onActivityRestart(Activity activity) {
    }

    default void onActivityResume(Activity activity) {
    }

    default void onActivityPause(Activity activity) {
    }

    default void onActivityStop(Activity activity) {
    }

    default void onActivityDestroy(Activity activity) {
    }

    default void onNewIntent(Activity activity, Intent intent) {
    }

    default void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
