package com.appsflyer;

/** Stand-in for AppsFlyer's MediationNetwork: the mediation platforms this game can name. */
public enum MediationNetwork {
    APPLOVIN_MAX("applovinmax"),
    GOOGLE_ADMOB("googleadmob"),
    IRONSOURCE("ironsource"),
    CUSTOM_MEDIATION("customMediation"),
    DIRECT_MONETIZATION_NETWORK("directMonetizationNetwork");

    private final String value;

    MediationNetwork(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
