package com.applovin.sdk;

/** Stand-in for AppLovin MAX's AppLovinSdkSettings: keeps what the app sets. */
public class AppLovinSdkSettings {
    volatile boolean muted;
    volatile boolean verboseLogging;
    private final AppLovinTermsAndPrivacyPolicyFlowSettings termsFlow = new AppLovinTermsAndPrivacyPolicyFlowSettings();

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * This stub only stores the flag; AppLovin's SDK then logs verbosely.
     */
    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsFlow;
    }
}
