package com.applovin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AppLovin MAX's CMP service (it hands on to Google UMP in the real SDK): the form
 * for an existing user is shown as the UMP stand-in's privacy options form.
 */
public class AppLovinCmpService {
    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    public boolean hasSupportedCmp() {
        return true;
    }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        com.google.android.ump.UserMessagingPlatform.getConsentInformation(activity).requestConsentInfoUpdate(activity,
                new com.google.android.ump.ConsentRequestParameters.Builder().build(),
                () -> com.google.android.ump.UserMessagingPlatform.showPrivacyOptionsForm(activity, error ->
                        listener.onCompleted(error == null ? null : new AppLovinCmpError(error.getMessage()))),
                error -> new Handler(Looper.getMainLooper()).post(() ->
                        listener.onCompleted(new AppLovinCmpError(error.getMessage()))));
    }
}
