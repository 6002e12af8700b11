package com.applovin.mediation;

/** Stand-in for AppLovin MAX's MaxAdRequestListener. */
public interface MaxAdRequestListener {
    void onAdRequestStarted(String adUnitId);
}
