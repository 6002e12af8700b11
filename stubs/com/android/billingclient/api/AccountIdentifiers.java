package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's AccountIdentifiers (the members called): the obfuscated ids
 * the app gave the purchase flow.
 */
public final class AccountIdentifiers {
    private final String accountId;
    private final String profileId;

    AccountIdentifiers(String accountId, String profileId) {
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public String getObfuscatedAccountId() {
        return accountId;
    }

    public String getObfuscatedProfileId() {
        return profileId;
    }
}
