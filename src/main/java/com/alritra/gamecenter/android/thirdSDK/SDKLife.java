/*
 * The host calls these at the activity's pause, resume and result, passing each one on to the
 * channel.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;

import com.alritra.gamesdk.event.data.GameEventData;

/** A channel that follows the activity. */
public interface SDKLife {
    void onPause(Activity activity);

    void onResume(Activity activity);

    void onActivityResult(GameEventData.ActivityResult result);
}
