package com.alritra.gamesdk.api;

/** A channel login listener that hands every result on to LoginManager (returns 18). */
public class SampleSns implements SDKCallBack.Sns {
    private boolean showedToast;

    /** Whether the player was already told of a network error. */
    public void setShowedToast(boolean showedToast) {
        this.showedToast = showedToast;
    }

    @Override
    public int callback(int code, String msg) {
        return 18;
    }
}
