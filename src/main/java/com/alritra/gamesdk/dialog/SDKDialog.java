package com.alritra.gamesdk.dialog;

/** Callbacks of the SDK's dialogs. */
public final class SDKDialog {
    private SDKDialog() {
    }

    public interface Base {
        void onClose();
    }
}
