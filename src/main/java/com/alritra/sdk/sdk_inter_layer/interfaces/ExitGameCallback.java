package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Outcome of an exit request.
 */
public interface ExitGameCallback {
    void onSDKWithoutExitConfirmUI();

    void onUserConfirmExit();

    void onUserCancelExit();
}
