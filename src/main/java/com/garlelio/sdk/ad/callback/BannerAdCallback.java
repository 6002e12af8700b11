/*
 * Host-side listener for a banner's life: creation and load outcomes, display failure, click,
 * expand and collapse, and paid revenue.
 */
package com.garlelio.sdk.ad.callback;

/** Events of the banner. */
public interface BannerAdCallback {
    void onAdCreateFailed(AdError error);

    void onAdLoaded(AdLoadInfo info);

    void onAdLoadFailed(AdError error);

    void onAdDisplayFailed(AdError error);

    void onAdClicked(AdShowInfo info);

    void onAdExpanded(AdShowInfo info);

    void onAdCollapsed(AdShowInfo info);

    void onAdRevenuePaid(AdRevenueInfo info);
}
