/*
 * Holds the mutable record of one ad load. It starts with mediation and ad-unit identity copied
 * from the strategy by of, collects diagnostics about the load and the cache, and merges facts
 * about the loaded ad reported by the mediation adapter. freezeCacheValue gives the record a cache
 * order number and an eCPM value, once only. showSnapshot copies the identity and load facts into
 * a new record for the show phase. toEventParams flattens the record into analytics parameters,
 * writing empty strings rather than leaving a key out for most identity fields.
 */
package com.garlelio.sdk.ad;

import com.garlelio.sdk.infra.AmountUtil;
import com.garlelio.sdk.mediation.IMediationAdapter;
import com.garlelio.sdk.strategy.StrategyAttribution;
import com.garlelio.sdk.strategy.StrategyManager;
import com.garlelio.sdk.strategy.model.StrategyPackage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Identity plus loaded-ad diagnostics shared across one load.
 */
public class AdContext {
    /**
     * A counter shared by every context; the first frozen context gets 1, so a cacheSequence of 0
     * means not yet frozen.
     */
    private static final AtomicLong CACHE_SEQUENCE = new AtomicLong();

    public final String adType;
    public String mid;
    public String midVersion;
    public String mediationPlatform;
    public String probeRole;
    public int sortOrder;
    public int trafficWeight;
    public String adUnitId;
    public String adUnitVersion;
    public String pid;
    public double floorPrice;
    public String floorCurrency;
    /**
     * -1 means the index is unknown, and toEventParams then leaves out sdk_ad_unit_floor_rank.
     */
    public int adUnitIndexInMid = -1;
    public int adUnitCount;
    public StrategyAttribution strategyAttribution;
    public String loadPlacement;
    public String showPlacement;
    public String requestId;
    public String loadDecisionId;
    public boolean fromPreload;
    boolean failureReported;

    // Cache diagnostics.
    long requestStartedAt;
    public String preloadId;
    public long loadedAt;
    public long cacheSequence;
    @Deprecated public long cacheTtlMs;
    public double effectiveEcpm;
    boolean cacheValueKnown;

    // Probe identity.
    public long probeRound;
    public String probeStrategyKey;

    // Loaded-ad facts reported by the mediation adapter.
    public String loadedNetwork;
    public String loadedNetworkPlacement;
    public String loadedDspName;
    public String loadedDspId;
    public String loadedMaxPlacement;
    public String loadedFormat;
    public String loadedCreativeId;
    public String loadedAdReviewCreativeId;
    public String loadedWaterfallName;
    public long loadedWaterfallLatencyMillis;
    public long loadedRequestLatencyMillis;
    public double loadedRevenue;
    public String loadedCurrency;
    public String loadedRevenuePrecision;
    public int loadedPrecision;

    enum FillTerminalState {
        NONE,
        FILLED,
        FAILED,
        TIMED_OUT
    }

    /**
     * Every new context starts in NONE, and showSnapshot does not copy this state.
     */
    FillTerminalState fillTerminalState = FillTerminalState.NONE;
    boolean rewardPreloadChecked;
    long displayedAtElapsed;
    boolean showTimedOut;
    boolean showConsumedFreshCache;
    boolean showDisplayed;
    boolean showEnded;
    boolean showSuperseded;
    boolean showOccupancyReleased;
    AdContext refillShowSource;
    ScheduledFuture<?> fillTimeout;
    public StrategyPackage strategySnapshot;

    public AdContext(String adType) {
        this.adType = adType;
    }

    /**
     * The early return makes freezing happen once: later calls keep the first sequence and eCPM
     * even if revenue changes. Because && binds tighter than ||, the value counts as known when
     * the eCPM is positive or the revenue is finite and non-negative. So a revenue of 0.0 is known
     * with eCPM 0, while NaN revenue is known only if a floor lifts the eCPM above 0.
     */
    void freezeCacheValue() {
        if (cacheSequence != 0L) return;
        cacheSequence = CACHE_SEQUENCE.incrementAndGet();
        effectiveEcpm = effectiveEcpm(loadedRevenue, loadedNetwork, floorPrice);
        cacheValueKnown = effectiveEcpm > 0.0 || !Double.isNaN(loadedRevenue)
                && !Double.isInfinite(loadedRevenue) && loadedRevenue >= 0.0;
    }

    /**
     * Scales revenue by 1000 and clamps NaN, infinite or negative results to 0. Only the network
     * names "meta audience network", "facebook" and "meta" (case-insensitive, trimmed) get the
     * floor applied. For example, revenue 0.0005 with floor 1.2 gives 1.2 for "Facebook" and 0.5
     * for "AdMob".
     */
    static double effectiveEcpm(double revenueUsd, String network, double strategyFloorUsd) {
        double revenue = revenueUsd * 1000.0;
        if (Double.isNaN(revenue) || Double.isInfinite(revenue) || revenue < 0.0) revenue = 0.0;
        String normalized = network == null ? "" : network.trim().toLowerCase(Locale.ROOT);
        if (!"meta audience network".equals(normalized)
                && !"facebook".equals(normalized)
                && !"meta".equals(normalized)) {
            return revenue;
        }
        double floor = strategyFloorUsd;
        if (Double.isNaN(floor) || Double.isInfinite(floor) || floor < 0.0) floor = 0.0;
        return Math.max(floor, revenue);
    }

    /**
     * Copies identity, load, cache and loaded-ad fields. Show-state flags, fillTerminalState,
     * fillTimeout, refillShowSource, displayedAtElapsed, rewardPreloadChecked and strategySnapshot
     * are left at their defaults. Object fields such as strategyAttribution are shared, not
     * copied.
     */
    AdContext showSnapshot() {
        AdContext snapshot = new AdContext(adType);
        snapshot.mid = mid;
        snapshot.midVersion = midVersion;
        snapshot.mediationPlatform = mediationPlatform;
        snapshot.probeRole = probeRole;
        snapshot.sortOrder = sortOrder;
        snapshot.trafficWeight = trafficWeight;
        snapshot.adUnitId = adUnitId;
        snapshot.adUnitVersion = adUnitVersion;
        snapshot.pid = pid;
        snapshot.floorPrice = floorPrice;
        snapshot.floorCurrency = floorCurrency;
        snapshot.adUnitIndexInMid = adUnitIndexInMid;
        snapshot.adUnitCount = adUnitCount;
        snapshot.strategyAttribution = strategyAttribution;
        snapshot.loadPlacement = loadPlacement;
        snapshot.showPlacement = showPlacement;
        snapshot.requestId = requestId;
        snapshot.loadDecisionId = loadDecisionId;
        snapshot.fromPreload = fromPreload;
        snapshot.failureReported = failureReported;
        snapshot.requestStartedAt = requestStartedAt;
        snapshot.preloadId = preloadId;
        snapshot.loadedAt = loadedAt;
        snapshot.cacheSequence = cacheSequence;
        snapshot.cacheTtlMs = cacheTtlMs;
        snapshot.effectiveEcpm = effectiveEcpm;
        snapshot.cacheValueKnown = cacheValueKnown;
        snapshot.probeRound = probeRound;
        snapshot.probeStrategyKey = probeStrategyKey;
        snapshot.loadedNetwork = loadedNetwork;
        snapshot.loadedNetworkPlacement = loadedNetworkPlacement;
        snapshot.loadedDspName = loadedDspName;
        snapshot.loadedDspId = loadedDspId;
        snapshot.loadedMaxPlacement = loadedMaxPlacement;
        snapshot.loadedFormat = loadedFormat;
        snapshot.loadedCreativeId = loadedCreativeId;
        snapshot.loadedAdReviewCreativeId = loadedAdReviewCreativeId;
        snapshot.loadedWaterfallName = loadedWaterfallName;
        snapshot.loadedWaterfallLatencyMillis = loadedWaterfallLatencyMillis;
        snapshot.loadedRequestLatencyMillis = loadedRequestLatencyMillis;
        snapshot.loadedRevenue = loadedRevenue;
        snapshot.loadedCurrency = loadedCurrency;
        snapshot.loadedRevenuePrecision = loadedRevenuePrecision;
        snapshot.loadedPrecision = loadedPrecision;
        return snapshot;
    }

    /**
     * Clears the string and latency fields first, so a value from a previously loaded ad cannot
     * survive when the new info leaves it null. Revenue and precision need no clearing because
     * applyLoadedAdInfo always overwrites them.
     */
    void replaceLoadedAdInfo(IMediationAdapter.AdInfo info) {
        loadedNetwork = null;
        loadedNetworkPlacement = null;
        loadedDspName = null;
        loadedDspId = null;
        loadedMaxPlacement = null;
        loadedFormat = null;
        loadedCreativeId = null;
        loadedAdReviewCreativeId = null;
        loadedWaterfallName = null;
        loadedWaterfallLatencyMillis = 0L;
        loadedRequestLatencyMillis = 0L;
        loadedCurrency = null;
        loadedRevenuePrecision = null;
        applyLoadedAdInfo(info);
    }

    /**
     * Merges rather than replaces. Null values, empty network names and creative ids, blank
     * currencies and latencies of 0 or less keep the current value. Revenue and precision are
     * always overwritten. The info must be non-null.
     */
    public void applyLoadedAdInfo(IMediationAdapter.AdInfo info) {
        if (info.networkName != null && !info.networkName.isEmpty()) loadedNetwork = info.networkName;
        if (info.networkPlacement != null) loadedNetworkPlacement = info.networkPlacement;
        if (info.dspName != null) loadedDspName = info.dspName;
        if (info.dspId != null) loadedDspId = info.dspId;
        if (info.maxPlacement != null) loadedMaxPlacement = info.maxPlacement;
        if (info.format != null) loadedFormat = info.format;
        if (info.creativeId != null && !info.creativeId.isEmpty()) loadedCreativeId = info.creativeId;
        if (info.adReviewCreativeId != null) loadedAdReviewCreativeId = info.adReviewCreativeId;
        if (info.waterfallName != null) loadedWaterfallName = info.waterfallName;
        if (info.waterfallLatencyMillis > 0L) loadedWaterfallLatencyMillis = info.waterfallLatencyMillis;
        if (info.requestLatencyMillis > 0L) loadedRequestLatencyMillis = info.requestLatencyMillis;
        loadedRevenue = info.revenue;
        if (info.currency != null && !info.currency.trim().isEmpty()) loadedCurrency = info.currency;
        if (info.revenuePrecision != null) loadedRevenuePrecision = info.revenuePrecision;
        loadedPrecision = info.precision;
    }

    /**
     * Attribution comes from the strategy that StrategyManager holds now, not from the mediation
     * argument. adUnitCount falls back to 0 when the mediation has no ad-unit list, and
     * strategySnapshot is not set here.
     */
    public static AdContext of(String adType, StrategyPackage.Mediation mediation,
                               StrategyPackage.AdUnit adUnit, int adUnitIndexInMid) {
        AdContext context = new AdContext(adType);
        context.strategyAttribution = StrategyAttribution.fromStrategy(
                StrategyManager.getInstance().current());
        context.mid = mediation.mid;
        context.midVersion = mediation.midVersion;
        context.mediationPlatform = mediation.mediationPlatform;
        context.probeRole = mediation.probeRole;
        context.sortOrder = mediation.sortOrder;
        context.trafficWeight = mediation.trafficWeight;
        context.adUnitId = adUnit.adUnitId;
        context.adUnitVersion = adUnit.adUnitVersion;
        context.pid = adUnit.pid;
        context.floorPrice = adUnit.floorPrice;
        context.floorCurrency = adUnit.floorCurrency;
        context.adUnitIndexInMid = adUnitIndexInMid;
        context.adUnitCount = mediation.adUnits != null ? mediation.adUnits.size() : 0;
        return context;
    }

    /**
     * Convert this context into event parameters.
     */
    public Map<String, Object> toEventParams() {
        // Strategy parameters go in before the fields below, so any key they share is overwritten
        // by this context's value.
        Map<String, Object> p = new HashMap<>();
        // The decision id and the diagnostics version marker are written together or not at all.
        if (loadDecisionId != null) {
            p.put("sdk_refill_diag_version", "1");
            p.put("sdk_load_decision_id", loadDecisionId);
        }
        if (strategyAttribution != null) {
            p.putAll(strategyAttribution.toStrategyEventParams());
        }

        // ---- 层 1:mediation 维度 ----
        putAlways(p, "sdk_mid", mid);
        putAlways(p, "sdk_mid_version", midVersion);
        putAlways(p, "sdk_mediation_platform", mediationPlatform);
        putIfNotNull(p, "sdk_probe_role", probeRole);
        p.put("sdk_sort_order", sortOrder);
        p.put("sdk_traffic_weight", trafficWeight);

        // ---- 层 2:ad_unit 维度 ----
        p.put("sdk_ad_type", adType);
        putAlways(p, "sdk_ad_unit_id", adUnitId);
        putAlways(p, "sdk_ad_unit_version", adUnitVersion);
        // 0-indexed 内部 → 1-indexed 输出
        if (adUnitIndexInMid >= 0) {
            // An internal index of 0 is reported as rank 1.
            p.put("sdk_ad_unit_floor_rank", adUnitIndexInMid + 1);
        }
        // A count of 0, which is also the fallback when the mediation had no ad-unit list, leaves
        // the key out.
        if (adUnitCount > 0) {
            p.put("sdk_ad_unit_count", adUnitCount);
        }

        // ---- 层 3:pid 维度(始终带)----
        putAlways(p, "sdk_pid", pid);
        // The scene id is the show placement if set, else the load placement, else the empty
        // string.
        putAlways(p, "sdk_scene_id", effectiveSceneId());

        // ---- 层 4:业务维度(始终带)----
        p.put("sdk_floor_price", AmountUtil.nonNegative(floorPrice));
        putAlways(p, "sdk_floor_currency", floorCurrency);
        putAlways(p, "sdk_secondary_network", loadedNetwork);
        putAlways(p, "sdk_creative_id", loadedCreativeId);

        return p;
    }

    private String effectiveSceneId() {
        // For show "" and load "home", the result is "home", because empty strings count as unset
        // just like null.
        if (showPlacement != null && !showPlacement.isEmpty()) return showPlacement;
        if (loadPlacement != null && !loadPlacement.isEmpty()) return loadPlacement;
        return "";
    }

    /** 字段为 null 时不写入 params。 */
    private static void putIfNotNull(Map<String, Object> p, String key, Object v) {
        if (v != null) p.put(key, v);
    }

    /** 字段为 null → 写空字符串,而非缺失。*/
    private static void putAlways(Map<String, Object> p, String key, Object v) {
        p.put(key, v == null ? "" : v);
    }
}
