package com.garlelio.sdk.consent;

/** Who runs consent: ExternalConsentConfig, GarleLioConsentConfig or MaxConsentConfig. */
public interface ConsentProviderConfig {
}
