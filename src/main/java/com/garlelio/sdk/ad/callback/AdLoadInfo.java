package com.garlelio.sdk.ad.callback;

import com.garlelio.sdk.ad.AdValue;

/** The ad value that comes with this event; may be null. */
public class AdLoadInfo {
    public final AdValue adValue;

    public AdLoadInfo(AdValue adValue) {
        this.adValue = adValue;
    }
}
