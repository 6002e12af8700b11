package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

/** Stand-in for AppLovin MAX's MaxAd: the members the adapter reads. */
public interface MaxAd {
    String getAdUnitId();

    String getCreativeId();

    String getAdReviewCreativeId();

    String getNetworkName();

    String getNetworkPlacement();

    String getDspName();

    String getDspId();

    String getPlacement();

    MaxAdFormat getFormat();

    MaxAdWaterfallInfo getWaterfall();

    long getRequestLatencyMillis();

    double getRevenue();

    String getRevenuePrecision();

    String getAdValue(String key);

    AppLovinSdkUtils.Size getSize();
}
