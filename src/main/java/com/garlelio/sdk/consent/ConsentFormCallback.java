package com.garlelio.sdk.consent;

/** The result of a consent or privacy options form; an empty or null message is success. */
public interface ConsentFormCallback {
    void onConsentFormDismissed(ConsentStatus status, String errorMessage);
}
