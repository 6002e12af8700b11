package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.sdk.AppLovinSdkUtils;

/**
 * Part of the AppLovin MAX stand-in: the ad server it plays. A load fills after loadDelayMs with
 * a new creative whose revenue (USD per impression) is the unit's price plus a little per fill;
 * loadErrorCode, when not 0, makes loads fail with that MAX code instead (204 is no fill). A shown
 * full-screen ad stays open for showDurationMs.
 */
public final class StandInAds {
    public static volatile long loadDelayMs = 300;
    public static volatile long showDurationMs = 1000;
    public static volatile int loadErrorCode;

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final java.util.Map<String, java.util.List<Long>> LOADS = new java.util.HashMap<>();
    private static int sFills;
    /** The full-screen ad on screen, or null. */
    static MaxAd sShowing;

    private StandInAds() {
    }

    /** When (wall-clock ms) each load request for the unit was made. */
    public static synchronized java.util.List<Long> loads(String adUnitId) {
        return new java.util.ArrayList<>(LOADS.getOrDefault(adUnitId, java.util.Collections.emptyList()));
    }

    static synchronized void requested(String adUnitId) {
        LOADS.computeIfAbsent(adUnitId, k -> new java.util.ArrayList<>()).add(System.currentTimeMillis());
    }

    static synchronized Ad fill(String adUnitId, MaxAdFormat format, long requestedAt) {
        int fill = ++sFills;
        // Unlike MAX, where revenue comes from the serving network, the price here depends only on
        // the unit id: floorMod keeps it in 1 to 40 ten-thousandths, so 0.0001 to 0.0040 USD. A
        // unit priced 0.0012 on the third fill overall reports 0.001203.
        double unitPrice = (1 + Math.floorMod(adUnitId.hashCode(), 40)) / 10000.0;
        return new Ad(adUnitId, format, unitPrice + fill / 1_000_000.0, "creative-" + fill,
                SystemClock.uptimeMillis() - requestedAt);
    }

    static MaxError error(int code) {
        String message = code == 204 ? "No Fill" : code == -23 ? "Attempting to show ad while another ad is showing"
                : code == -24 ? "Attempting to show ad that is not ready" : "Ad failed with code " + code;
        return new MaxError() {
            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            public int getMediatedNetworkErrorCode() {
                return code == 204 ? 3 : -1;
            }

            public String getMediatedNetworkErrorMessage() {
                return message;
            }
        };
    }

    static MaxReward reward() {
        return new MaxReward() {
            public String getLabel() {
                return "reward";
            }

            public int getAmount() {
                return 1;
            }
        };
    }

    static final class Ad implements MaxAd, MaxAdWaterfallInfo {
        private final String adUnitId;
        private final MaxAdFormat format;
        private final double revenue;
        private final String creativeId;
        private final long latency;
        String placement;

        Ad(String adUnitId, MaxAdFormat format, double revenue, String creativeId, long latency) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.revenue = revenue;
            this.creativeId = creativeId;
            this.latency = latency;
        }

        public String getAdUnitId() { return adUnitId; }
        public String getCreativeId() { return creativeId; }
        public String getAdReviewCreativeId() { return "review-" + creativeId; }
        /**
         * These getters return a fixed network name, DSP and precision, unlike MAX, which reports
         * the network and precision of each served ad.
         */
        public String getNetworkName() { return "StandInNetwork"; }
        public String getNetworkPlacement() { return "standin-" + adUnitId; }
        public String getDspName() { return null; }
        public String getDspId() { return null; }
        public String getPlacement() { return placement; }
        public MaxAdFormat getFormat() { return format; }
        public MaxAdWaterfallInfo getWaterfall() { return this; }
        public long getRequestLatencyMillis() { return latency; }
        public double getRevenue() { return revenue; }
        public String getRevenuePrecision() { return "exact"; }
        public String getAdValue(String key) { return "currency".equals(key) ? "USD" : null; }
        public AppLovinSdkUtils.Size getSize() { return format.getSize(); }
        public String getName() { return "standin_waterfall"; }
        public long getLatencyMillis() { return latency; }
    }
}
