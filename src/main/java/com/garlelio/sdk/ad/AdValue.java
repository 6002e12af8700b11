/*
 * Immutable record of one paid ad impression: the placement supplied by the caller, ad type and
 * ids from the ad context, upstream network and DSP details, creative and waterfall data,
 * latencies, revenue with its currency and precision, and a banner refresh sequence.
 * Package-private factories build it either from the context's loaded fields or from one of the
 * two adapter callback payloads. With an adapter payload, a null adapter ad unit id falls back to
 * the context's. Every factory starts the refresh sequence at 0. withBannerRefreshSequence is the
 * only way to change that sequence, and it returns a new instance.
 */
package com.garlelio.sdk.ad;

import androidx.annotation.Nullable;

import com.garlelio.sdk.mediation.IMediationAdapter;

/**
 * The {@code OnAdValuePaidListener.onPaid} payload.
 *
 * <p>{@link #currency} and {@link #revenuePrecision} carry the values reported by the network.
 */
public final class AdValue {

    /**
     * Placement name passed in by each factory's caller; no factory reads it from the context or
     * the adapter info, and the copy factory keeps the source's value.
     */
    public final String placement;

    /**
     * In the three context-based factories this always comes from the AdContext, even when every
     * network field comes from adapter info.
     */
    public final String adType;

    /**
     * Like adType, the context-based factories read this from the AdContext rather than from
     * adapter info.
     */
    public final String mid;

    /** The ad unit id this ad actually loaded on. */
    public final String adUnitId;

    /** Upstream network that served the ad. */
    @Nullable public final String network;

    /** Upstream network's placement id. */
    @Nullable public final String networkPlacement;

    /** Winning demand-side platform name. */
    @Nullable public final String dspName;

    /** Downstream DSP placement id. */
    @Nullable public final String dspId;

    /** MAX placement id. */
    @Nullable public final String maxPlacement;

    /** Ad format. */
    @Nullable public final String format;

    /** Creative id. */
    @Nullable public final String creativeId;

    /** Creative review id. */
    @Nullable public final String adReviewCreativeId;

    /** Waterfall name. */
    @Nullable public final String waterfallName;

    /** Milliseconds spent inside the mediation waterfall before delivery. */
    public final long waterfallLatencyMillis;

    /** Milliseconds from load request to delivery. */
    public final long requestLatencyMillis;

    /** Revenue of this impression. */
    public final double revenue;

    /** Currency reported by the upstream network. */
    @Nullable public final String currency;

    /** Revenue precision reported by the upstream network. */
    @Nullable public final String revenuePrecision;

    /** Delivery precision. */
    public final int precision;

    /** Banner refresh sequence of this impression. */
    public final int bannerRefreshSequence;

    /**
     * Stores every argument exactly as given, with no null checks or range validation, so nullable
     * strings, zero latencies and zero revenue pass straight through. Arguments are positional and
     * many are Strings, so callers must keep this exact order.
     */
    public AdValue(String placement, String adType, String mid, String adUnitId,
            @Nullable String network, @Nullable String networkPlacement, @Nullable String dspName,
            @Nullable String dspId, @Nullable String maxPlacement, @Nullable String format,
            @Nullable String creativeId, @Nullable String adReviewCreativeId,
            @Nullable String waterfallName, long waterfallLatencyMillis,
            long requestLatencyMillis, double revenue, @Nullable String currency,
            @Nullable String revenuePrecision, int precision,
            int bannerRefreshSequence) {
        this.placement = placement;
        this.adType = adType;
        this.mid = mid;
        this.adUnitId = adUnitId;
        this.network = network;
        this.networkPlacement = networkPlacement;
        this.dspName = dspName;
        this.dspId = dspId;
        this.maxPlacement = maxPlacement;
        this.format = format;
        this.creativeId = creativeId;
        this.adReviewCreativeId = adReviewCreativeId;
        this.waterfallName = waterfallName;
        this.waterfallLatencyMillis = waterfallLatencyMillis;
        this.requestLatencyMillis = requestLatencyMillis;
        this.revenue = revenue;
        this.currency = currency;
        this.revenuePrecision = revenuePrecision;
        this.precision = precision;
        this.bannerRefreshSequence = bannerRefreshSequence;
    }

    /** Copy with the given banner refresh sequence. */
    static AdValue withBannerRefreshSequence(AdValue source, int bannerRefreshSequence) {
        // Rebuilds the object from the source's other nineteen fields in constructor order.
        // Swapping two adjacent String arguments here would still compile but would put values in
        // the wrong fields.
        return new AdValue(source.placement, source.adType, source.mid, source.adUnitId,
                source.network, source.networkPlacement, source.dspName, source.dspId,
                source.maxPlacement, source.format, source.creativeId, source.adReviewCreativeId,
                source.waterfallName, source.waterfallLatencyMillis, source.requestLatencyMillis,
                source.revenue, source.currency, source.revenuePrecision, source.precision,
                bannerRefreshSequence);
    }

    /**
     * Reads network, creative, latency, revenue and precision data from the context's loaded
     * fields. The unit id comes from ctx.adUnitId itself, and the refresh sequence starts at 0.
     */
    static AdValue from(AdContext ctx, String placement) {
        return new AdValue(placement, ctx.adType, ctx.mid, ctx.adUnitId,
                ctx.loadedNetwork, ctx.loadedNetworkPlacement,
                ctx.loadedDspName, ctx.loadedDspId, ctx.loadedMaxPlacement,
                ctx.loadedFormat, ctx.loadedCreativeId, ctx.loadedAdReviewCreativeId,
                ctx.loadedWaterfallName, ctx.loadedWaterfallLatencyMillis,
                ctx.loadedRequestLatencyMillis, ctx.loadedRevenue,
                ctx.loadedCurrency, ctx.loadedRevenuePrecision, ctx.loadedPrecision,
                0);
    }

    /** Built from the ad info reported by the mediation adapter. */
    static AdValue fromAdInfo(AdContext ctx, String placement,
            IMediationAdapter.AdInfo info) {
        // The unit id prefers the adapter's value and falls back to the context's only when it is
        // null: info.adUnitId null with ctx.adUnitId "u1" gives "u1". Every other network field is
        // copied from info unchanged, nulls included.
        return new AdValue(placement, ctx.adType, ctx.mid,
                info.adUnitId != null ? info.adUnitId : ctx.adUnitId,
                info.networkName, info.networkPlacement, info.dspName, info.dspId,
                info.maxPlacement, info.format, info.creativeId,
                info.adReviewCreativeId, info.waterfallName,
                info.waterfallLatencyMillis, info.requestLatencyMillis, info.revenue,
                info.currency, info.revenuePrecision, info.precision, 0);
    }

    /** Built from a revenue-only network callback. */
    static AdValue fromRevenue(AdContext ctx, String placement,
            IMediationAdapter.AdRevenueInfo info) {
        // Same field mapping as fromAdInfo but from the revenue-only payload type. The two
        // mappings are written out separately, so they stay identical only if they are edited
        // together.
        return new AdValue(placement, ctx.adType, ctx.mid,
                info.adUnitId != null ? info.adUnitId : ctx.adUnitId,
                info.networkName, info.networkPlacement, info.dspName, info.dspId,
                info.maxPlacement, info.format, info.creativeId,
                info.adReviewCreativeId, info.waterfallName,
                info.waterfallLatencyMillis, info.requestLatencyMillis, info.revenue,
                info.currency, info.revenuePrecision, info.precision, 0);
    }

    @Override
    public String toString() {
        // Lists all twenty fields in declaration order. Null strings print as "null", and revenue
        // uses Java's default double formatting.
        return "AdValue{placement=" + placement
                + ", adType=" + adType
                + ", mid=" + mid
                + ", adUnitId=" + adUnitId
                + ", network=" + network
                + ", networkPlacement=" + networkPlacement
                + ", dspName=" + dspName
                + ", dspId=" + dspId
                + ", maxPlacement=" + maxPlacement
                + ", format=" + format
                + ", creativeId=" + creativeId
                + ", adReviewCreativeId=" + adReviewCreativeId
                + ", waterfallName=" + waterfallName
                + ", waterfallLatencyMillis=" + waterfallLatencyMillis
                + ", requestLatencyMillis=" + requestLatencyMillis
                + ", revenue=" + revenue
                + ", currency=" + currency
                + ", revenuePrecision=" + revenuePrecision
                + ", precision=" + precision
                + ", bannerRefreshSequence=" + bannerRefreshSequence
                + '}';
    }
}
