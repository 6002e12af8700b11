package com.garlelio.sdk.ad.callback;

import com.garlelio.sdk.ad.AdValue;

/** The ad value that comes with this event; may be null. */
public class AdRevenueInfo {
    public final AdValue adValue;

    public AdRevenueInfo(AdValue adValue) {
        this.adValue = adValue;
    }
}
