package com.garlelio.sdk.ad.callback;

/** The outcome of a load. */
public interface RewardedAdLoadCallback {
    void onAdLoaded(AdLoadInfo info);

    void onAdLoadFailed(AdError error);
}
