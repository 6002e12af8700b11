package com.garlelio.sdk.consent;

/** The SDK runs consent; with delayConsent the flow waits for showConsentForm. */
public class GarleLioConsentConfig implements ConsentProviderConfig {
    public final boolean delayConsent;

    public GarleLioConsentConfig(boolean delayConsent) {
        this.delayConsent = delayConsent;
    }
}
