package com.android.billingclient.api;

/** Stand-in for Google Play Billing's BillingConfig (the members called). */
public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    /** The Play account's country, ISO 3166-1 alpha-2. */
    public String getCountryCode() {
        return countryCode;
    }
}
