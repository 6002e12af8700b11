/*
 * Pairs one interstitial and one rewarded AdValueInfo in final fields with no setters. empty() is
 * the starting state, with both set to an UNKNOWN tag and a null second value, and only code in
 * this package can build other pairs.
 */
package com.garlelio.sdk.ad;

/**
 * 展示级 ad-value 的不可变快照，分别持有插页与激励的 {@link AdValueInfo}。
 */
public final class AdValueSnapshot {

    private final AdValueInfo interstitial;
    private final AdValueInfo rewarded;

    AdValueSnapshot(AdValueInfo interstitial, AdValueInfo rewarded) {
        this.interstitial = interstitial;
        this.rewarded = rewarded;
    }

    /** 初始全 UNKNOWN。 */
    public static AdValueSnapshot empty() {
        return new AdValueSnapshot(
                new AdValueInfo(AdValueTag.UNKNOWN, null),
                new AdValueInfo(AdValueTag.UNKNOWN, null));
    }

    public AdValueInfo getInterstitial() { return interstitial; }
    public AdValueInfo getRewarded() { return rewarded; }
}
