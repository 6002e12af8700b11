/*
 * Immutable record of an earned reward: the ad value, which the constructor accepts even when
 * null, plus the reward's label and amount.
 */
package com.garlelio.sdk.ad.callback;

import com.garlelio.sdk.ad.AdValue;

/** The reward earned by a rewarded ad. */
public class AdRewardInfo {
    public final AdValue adValue;
    public final String rewardLabel;
    public final int rewardAmount;

    public AdRewardInfo(AdValue adValue, String rewardLabel, int rewardAmount) {
        this.adValue = adValue;
        this.rewardLabel = rewardLabel;
        this.rewardAmount = rewardAmount;
    }
}
