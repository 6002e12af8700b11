package com.applovin.mediation.ads;

import android.os.SystemClock;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppLovin MAX's banner view. Like the real one it takes its context from the SDK.
 * loadAd reports the request, then a fill with its revenue; while auto-refresh is on, the view
 * loads again every ad_refresh_seconds (10 by default).
 */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Map<String, String> extras = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdRequestListener requestListener;
    private String placement;
    private boolean autoRefresh = true;
    private boolean destroyed;
    private boolean loadedOnce;
    private final Runnable refresh = this::loadAd;

    /**
     * The configuration is ignored here, while AppLovin's view sizes its banner from it.
     */
    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        super(AppLovinSdk.applicationContext());
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setRequestListener(MaxAdRequestListener listener) {
        requestListener = listener;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setExtraParameter(String key, String value) {
        extras.put(key, value);
    }

    /**
     * Always BANNER, while AppLovin's view reports the format of its ad unit, such as MREC.
     */
    public MaxAdFormat getAdFormat() {
        return MaxAdFormat.BANNER;
    }

    public void loadAd() {
        if (destroyed) {
            return;
        }
        StandInAds.MAIN.removeCallbacks(refresh);
        if (requestListener != null) {
            requestListener.onAdRequestStarted(adUnitId);
        }
        long requestedAt = SystemClock.uptimeMillis();
        StandInAds.MAIN.postDelayed(() -> {
            if (destroyed || listener == null) {
                return;
            }
            loadedOnce = true;
            int code = StandInAds.loadErrorCode;
            if (code != 0) {
                listener.onAdLoadFailed(adUnitId, StandInAds.error(code));
            } else {
                StandInAds.Ad ad = StandInAds.fill(adUnitId, MaxAdFormat.BANNER, requestedAt);
                ad.placement = placement;
                listener.onAdLoaded(ad);
                if (revenueListener != null) {
                    revenueListener.onAdRevenuePaid(ad);
                }
            }
            scheduleRefresh();
        }, StandInAds.loadDelayMs);
    }

    private void scheduleRefresh() {
        if (autoRefresh && !destroyed) {
            String seconds = extras.get("ad_refresh_seconds");
            StandInAds.MAIN.postDelayed(refresh, (seconds == null ? 10 : Long.parseLong(seconds)) * 1000L);
        }
    }

    public void startAutoRefresh() {
        autoRefresh = true;
        if (loadedOnce) {
            StandInAds.MAIN.removeCallbacks(refresh);
            scheduleRefresh();
        }
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        StandInAds.MAIN.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        StandInAds.MAIN.removeCallbacks(refresh);
    }
}
