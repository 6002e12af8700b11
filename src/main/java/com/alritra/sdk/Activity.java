/*
 * Forwards each lifecycle event of the Unity player activity to UnityInterface, passing this
 * activity along. Every forward runs after the matching superclass call, so the Unity player has
 * handled the event first. onCreate also calls UnityPIayerNativeActivity.Init before any of that.
 */
package com.alritra.sdk;

import android.content.Intent;

import com.android.unityengine.UnityPIayerNativeActivity;
import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;

public class Activity extends com.unity3d.player.UnityPlayerActivity
{
    /**
     * Every result is passed on unchanged, whatever its requestCode. UnityInterface.onResult gets
     * the raw codes and the intent.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UnityInterface.onResult(this, requestCode, resultCode, data);
    }

    protected void onCreate(android.os.Bundle bundle) {
        // UnityPIayerNativeActivity.Init gets the activity before super.onCreate runs.
        // UnityInterface.onActivityCreate is only called after super.onCreate returns.
        UnityPIayerNativeActivity.Init(this);
        super.onCreate(bundle);
        UnityInterface.onActivityCreate(this);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UnityInterface.onNewIntent(this, intent);
    }

    protected void onPause() {
        super.onPause();
        UnityInterface.onActivityPause(this);
    }

    protected void onResume() {
        super.onResume();
        UnityInterface.onActivityResume(this);
    }

    protected void onStart() {
        super.onStart();
        UnityInterface.onActivityStart(this);
    }

    protected void onStop() {
        super.onStop();
        UnityInterface.onActivityStop(this);
    }
}
