package com.applovin.sdk;

import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for AppLovin MAX's AppLovinSdkConfiguration. The consent geography comes from the
 * device's country (the real SDK asks its servers): the EEA, the UK and Switzerland are GDPR.
 */
public class AppLovinSdkConfiguration {
    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    static final java.util.List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");

    volatile ConsentDialogState dialogState = ConsentDialogState.UNKNOWN;

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        String country = Locale.getDefault().getCountry();
        if (country.isEmpty()) {
            return ConsentFlowUserGeography.UNKNOWN;
        }
        return GDPR_COUNTRIES.contains(country) ? ConsentFlowUserGeography.GDPR : ConsentFlowUserGeography.OTHER;
    }

    public ConsentDialogState getConsentDialogState() {
        return dialogState;
    }
}
