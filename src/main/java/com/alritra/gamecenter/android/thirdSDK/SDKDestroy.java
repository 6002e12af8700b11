package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;

/** A channel that releases what it holds when the activity goes. */
public interface SDKDestroy {
    void onActivityDestroy(Activity activity);
}
