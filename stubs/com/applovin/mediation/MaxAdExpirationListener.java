package com.applovin.mediation;

/** Stand-in for AppLovin MAX's MaxAdExpirationListener. */
public interface MaxAdExpirationListener {
    void onExpiredAdReloaded(MaxAd expiredAd, MaxAd newAd);
}
