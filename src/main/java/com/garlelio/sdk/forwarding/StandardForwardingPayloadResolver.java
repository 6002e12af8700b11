/*
 * Turns a ForwardingEventContext into per-target string maps. resolveRevenue builds a fixed field
 * set for "facebook", "appsflyer" or "firebase", and returns null to skip the target for invalid
 * revenue, a missing appsflyer network or an unknown target. resolveCustomEvent emits only the
 * keys a configured event lists, dropping revenue-only keys unless the event's trigger is
 * "onRevenuePaid". The trimming helpers turn blank values into null, so empty fields are left out
 * instead of sent as empty strings.
 */
package com.garlelio.sdk.forwarding;

import com.garlelio.sdk.infra.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** 将 MAX 标准化收益字段转换为各 provider 的参数名。 */
final class StandardForwardingPayloadResolver implements ForwardingPayloadResolver {

    private static final String TAG = "ForwardingPayloadResolver";
    private static final String APPSFLYER_MEDIATION_NETWORK = "applovinmax";
    private static final String APPLOVIN_PLATFORM = "AppLovin";
    private static final String MAX_REVENUE_CURRENCY = "USD";

    private static final String AF_MONETIZATION_NETWORK = "monetizationNetwork";
    private static final String AF_MEDIATION_NETWORK = "mediationNetwork";
    private static final String AF_CURRENCY = "currencyIso4217Code";
    private static final String AF_REVENUE = "revenue";
    private static final String AF_AD_UNIT = "ad_unit";
    private static final String AF_AD_TYPE = "ad_type";
    private static final String AF_PLACEMENT = "placement";
    private static final String FIREBASE_AD_PLATFORM = "ad_platform";
    private static final String FIREBASE_AD_SOURCE = "ad_source";
    private static final String FIREBASE_AD_FORMAT = "ad_format";
    private static final String FIREBASE_AD_UNIT_NAME = "ad_unit_name";
    private static final String FIREBASE_VALUE = "value";
    private static final String FIREBASE_CURRENCY = "currency";
    /**
     * Keys allowed only for custom events whose trigger is "onRevenuePaid".
     */
    private static final Set<String> REVENUE_ONLY_CUSTOM_PARAMS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "value",
                    "currency",
                    "revenue_precision",
                    "precision")));

    @Override
    public HashMap<String, String> resolveRevenue(String target, ForwardingEventContext context) {
        // Checked before the target switch, so invalid revenue skips every target, unknown ones
        // included.
        if (!isValidRevenue(context.revenue)) {
            Logger.w(TAG, "Invalid ad revenue; skip target=" + target
                    + ", revenue=" + context.revenue);
            return null;
        }
        // The "facebook" map carries no revenue amount, only the currency and a mapped ad type
        // when one applies.
        if ("facebook".equals(target)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("fb_currency", resolveCurrency(context.currency));
            putIfNotEmpty(params, "ad_type",
                    resolveFacebookAdType(context.adType));
            return params;
        }
        if ("appsflyer".equals(target)) {
            String monetizationNetwork = trimToNull(context.network);
            // A missing network skips the whole "appsflyer" report instead of sending it without
            // that field.
            if (monetizationNetwork == null) {
                Logger.w(TAG, "Missing AppsFlyer monetization network; skip showId="
                        + context.showId);
                return null;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put(AF_MONETIZATION_NETWORK, monetizationNetwork);
            params.put(AF_MEDIATION_NETWORK, APPSFLYER_MEDIATION_NETWORK);
            params.put(AF_CURRENCY, resolveCurrency(context.currency));
            // Double.toString gives "0.0125" for 0.0125 but "1.0E-4" for 0.0001.
            params.put(AF_REVENUE, Double.toString(context.revenue));
            putIfNotEmpty(params, AF_AD_UNIT, context.adUnitId);
            // The format is preferred over adType, and maxPlacement over placement, each only when
            // non-blank after trimming.
            putIfNotEmpty(params, AF_AD_TYPE, firstNotEmpty(context.format, context.adType));
            putIfNotEmpty(params, AF_PLACEMENT, firstNotEmpty(context.maxPlacement,
                    context.placement));
            return params;
        }
        if ("firebase".equals(target)) {
            HashMap<String, String> params = new HashMap<>();
            params.put(FIREBASE_AD_PLATFORM, APPLOVIN_PLATFORM);
            putIfNotEmpty(params, FIREBASE_AD_SOURCE, context.network);
            putIfNotEmpty(params, FIREBASE_AD_FORMAT, firstNotEmpty(context.format,
                    context.adType));
            putIfNotEmpty(params, FIREBASE_AD_UNIT_NAME, context.adUnitId);
            // Value and currency are always present for "firebase", unlike the optional fields
            // above.
            params.put(FIREBASE_VALUE, Double.toString(context.revenue));
            params.put(FIREBASE_CURRENCY, resolveCurrency(context.currency));
            return params;
        }
        Logger.w(TAG, "Unsupported revenue target=" + target);
        return null;
    }

    @Override
    public HashMap<String, String> resolveCustomEvent(
            String target, EventForwardingConfig.CustomEvent customEvent,
            ForwardingEventContext context) {
        HashMap<String, String> params = new HashMap<>();
        List<String> eventParams = customEvent.params;
        if (eventParams == null || eventParams.isEmpty()) {
            // Returns an empty map, not null, when the event lists no params.
            return params;
        }
        boolean allowRevenueParams =
                "onRevenuePaid".equals(customEvent.trigger);
        for (String key : eventParams) {
            // Null keys are skipped; unknown keys resolve to null below and are omitted.
            if (key == null || !allowRevenueParams && REVENUE_ONLY_CUSTOM_PARAMS.contains(key)) {
                continue;
            }
            String value = resolveCustomParam(key, context);
            if (value != null) {
                params.put(key, value);
            }
        }
        return params;
    }

    static boolean isValidRevenue(double revenue) {
        // Zero counts as valid; NaN, infinities and negatives do not.
        return !Double.isNaN(revenue) && !Double.isInfinite(revenue) && revenue >= 0d;
    }

    /**
     * Null input, or a value that is not exactly three characters after trimming, falls back to
     * "USD". Example: " eur " gives "EUR" and "EURO" gives "USD".
     */
    private static String resolveCurrency(String currency) {
        if (currency == null) {
            return MAX_REVENUE_CURRENCY;
        }
        String normalized = currency.trim().toUpperCase(Locale.US);
        return normalized.length() == 3 ? normalized : MAX_REVENUE_CURRENCY;
    }

    /**
     * Matched case-insensitively, e.g. "Rewarded" gives "rewarded_video"; an unrecognized type
     * gives null, so putIfNotEmpty leaves the key out.
     */
    private static String resolveFacebookAdType(String adType) {
        String normalized = trimToNull(adType);
        if (normalized == null) {
            return null;
        }
        String lower = normalized.toLowerCase(Locale.US);
        switch (lower) {
            case "banner":
                return "banner";
            case "native":
                return "native";
            case "interstitial":
                return "interstitial";
            case "reward":
            case "rewarded":
                return "rewarded_video";
            default:
                return null;
        }
    }

    /**
     * Numeric fields always produce a string, e.g. a precision of 0 gives "0"; string fields are
     * trimmed to null, except showId, which is returned as is and is omitted only when null.
     * "value" repeats the revenue check because custom events are not filtered by it earlier.
     */
    private static String resolveCustomParam(String key, ForwardingEventContext context) {
        switch (key) {
            case "value":
                return isValidRevenue(context.revenue) ? Double.toString(context.revenue) : null;
            case "currency":
                return resolveCurrency(context.currency);
            case "ad_platform":
                return APPLOVIN_PLATFORM;
            case "ad_source":
                return trimToNull(context.network);
            case "ad_format":
                return trimToNull(firstNotEmpty(context.format, context.adType));
            case "ad_unit_name":
                return trimToNull(context.adUnitId);
            case "ad_type":
                return trimToNull(context.adType);
            case "revenue_precision":
                return trimToNull(context.revenuePrecision);
            case "precision":
                return Integer.toString(context.precision);
            case "show_id":
                return context.showId;
            case "max_placement":
                return trimToNull(context.maxPlacement);
            case "placement":
                return trimToNull(context.placement);
            case "creative_id":
                return trimToNull(context.creativeId);
            case "network_placement":
                return trimToNull(context.networkPlacement);
            case "waterfall_name":
                return trimToNull(context.waterfallName);
            case "request_latency_ms":
                return Long.toString(context.requestLatencyMillis);
            case "waterfall_latency_ms":
                return Long.toString(context.waterfallLatencyMillis);
            case "banner_refresh_sequence":
                return Integer.toString(context.bannerRefreshSequence);
            case "dsp_id":
                return trimToNull(context.dspId);
            case "dsp_name":
                return trimToNull(context.dspName);
            case "mid":
                return trimToNull(context.mid);
            default:
                return null;
        }
    }

    private static void putIfNotEmpty(HashMap<String, String> params, String key, String value) {
        String trimmed = trimToNull(value);
        if (trimmed != null) {
            params.put(key, trimmed);
        }
    }

    /**
     * Example: first "  " and second "banner" give "banner"; both blank gives null.
     */
    private static String firstNotEmpty(String first, String second) {
        String trimmed = trimToNull(first);
        return trimmed == null ? trimToNull(second) : trimmed;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
