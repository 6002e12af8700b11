package com.alritra.gamecenter.android.thirdSDK;

/** A channel that keeps its own sign-in, ended on logout. */
public interface SDKLogout {
    void logout();
}
