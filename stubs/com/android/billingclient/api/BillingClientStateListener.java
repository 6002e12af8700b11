package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingClientStateListener (the members called).
 * Tells of the connection to Play.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
