package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * Part of the AppLovin MAX stand-in: one full-screen ad unit. loadAd fills (or fails) after a
 * delay; showAd shows the loaded creative: displayed, revenue paid, the reward for rewarded ads,
 * then hidden when the user closes it. Callbacks come on the main looper.
 */
abstract class FullscreenAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean loading;
    private boolean destroyed;
    private StandInAds.Ad loaded;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setExpirationListener(MaxAdExpirationListener listener) {
        // Creatives of the stand-in do not expire.
    }

    public void loadAd() {
        if (loading || destroyed || loaded != null) {
            return;
        }
        loading = true;
        StandInAds.requested(adUnitId);
        long requestedAt = SystemClock.uptimeMillis();
        StandInAds.MAIN.postDelayed(() -> {
            loading = false;
            if (destroyed) {
                return;
            }
            int code = StandInAds.loadErrorCode;
            if (code != 0) {
                listener.onAdLoadFailed(adUnitId, StandInAds.error(code));
                return;
            }
            loaded = StandInAds.fill(adUnitId, format, requestedAt);
            listener.onAdLoaded(loaded);
        }, StandInAds.loadDelayMs);
    }

    public boolean isReady() {
        return loaded != null && !destroyed;
    }

    public void showAd(Activity activity) {
        StandInAds.Ad ad = loaded;
        if (ad == null || StandInAds.sShowing != null) {
            StandInAds.Ad failed = ad != null ? ad : StandInAds.fill(adUnitId, format, SystemClock.uptimeMillis());
            int code = ad == null ? -24 : -23;
            StandInAds.MAIN.post(() -> listener.onAdDisplayFailed(failed, StandInAds.error(code)));
            return;
        }
        loaded = null;
        StandInAds.sShowing = ad;
        System.out.println("applovin: showing " + format.getLabel() + " " + adUnitId + " " + ad.getCreativeId());
        StandInAds.MAIN.post(() -> {
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
        // The ad closes itself after showDurationMs, unlike MAX, where onAdHidden comes only when
        // the user dismisses the ad.
        StandInAds.MAIN.postDelayed(() -> {
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, StandInAds.reward());
            }
            StandInAds.sShowing = null;
            listener.onAdHidden(ad);
        }, StandInAds.showDurationMs);
    }

    public void destroy() {
        destroyed = true;
        loaded = null;
    }
}
