package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * A channel adapter that ThirdSDKManager creates by class name; in onApplicationCreate it
 * registers itself with the managers of what it offers (LoginSDKs, PaySDKs, ExtendSDKs...).
 */
public interface SDK {
    void onApplicationCreate(Application application);

    void onAttachBaseContext(Context base, Application application);

    void onConfigurationChanged(Configuration newConfig);

    void onActivityCreate(Activity activity);
}
