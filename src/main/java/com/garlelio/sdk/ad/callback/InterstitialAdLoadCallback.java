package com.garlelio.sdk.ad.callback;

/** The outcome of a load. */
public interface InterstitialAdLoadCallback {
    void onAdLoaded(AdLoadInfo info);

    void onAdLoadFailed(AdError error);
}
