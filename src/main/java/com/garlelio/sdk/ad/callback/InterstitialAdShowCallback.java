/*
 * Host listener for one interstitial show: shown, clicked, closed, show failure and paid revenue.
 */
package com.garlelio.sdk.ad.callback;

/** Events of one interstitial show. */
public interface InterstitialAdShowCallback {
    void onAdShown(AdShowInfo info);

    void onAdClicked(AdShowInfo info);

    void onAdClosed(AdShowInfo info);

    void onAdShowFailed(AdError error);

    void onAdRevenuePaid(AdRevenueInfo info);
}
