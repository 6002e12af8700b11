package com.garlelio.sdk.consent;

/** The host runs consent and reports whether ads may be requested. */
public class ExternalConsentConfig implements ConsentProviderConfig {
}
