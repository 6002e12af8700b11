/*
 * Adapts the game SDK's exit callback to the game's ExitGameCallback; its one override turns the
 * SDK's no-confirm-UI signal into onSDKWithoutExitConfirmUI.
 */
package com.alritra.sdk.sdk_inter_login_impl;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.sdk.sdk_inter_layer.interfaces.ExitGameCallback;

/** Hands the exit outcome on. */
public class ExitCallbackImpl implements SDKCallBack.Exit {
    private final ExitGameCallback callback;

    public ExitCallbackImpl(ExitGameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onNoExitConfirmUI() {
        callback.onSDKWithoutExitConfirmUI();
    }
}
