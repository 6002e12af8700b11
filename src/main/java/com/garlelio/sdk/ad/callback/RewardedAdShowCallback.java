/*
 * Host listener for one rewarded show: the interstitial-style events, plus the earned reward and
 * the video's completion.
 */
package com.garlelio.sdk.ad.callback;

/** Events of one rewarded show. */
public interface RewardedAdShowCallback {
    void onAdShown(AdShowInfo info);

    void onAdClicked(AdShowInfo info);

    void onAdClosed(AdShowInfo info);

    void onAdShowFailed(AdError error);

    void onAdRevenuePaid(AdRevenueInfo info);

    void onAdRewarded(AdRewardInfo info);

    void onAdVideoCompleted(AdShowInfo info);
}
