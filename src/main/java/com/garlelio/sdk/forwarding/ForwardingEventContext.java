/*
 * Flattens an AdValue into plain fields tied to one show id, the form the forwarding resolvers and
 * adapters read. Instances are built only through from, which accepts a null AdValue.
 */
package com.garlelio.sdk.forwarding;

import com.garlelio.sdk.ad.AdValue;

/** One ad event to forward: the show id and the ad's value fields. */
final class ForwardingEventContext {
    final String showId;
    final double revenue;
    final String currency;
    final String adType;
    final String network;
    final String adUnitId;
    final String format;
    final String maxPlacement;
    final String placement;
    final String revenuePrecision;
    final int precision;
    final String creativeId;
    final String networkPlacement;
    final String waterfallName;
    final long requestLatencyMillis;
    final long waterfallLatencyMillis;
    final int bannerRefreshSequence;
    final String dspId;
    final String dspName;
    final String mid;

    /**
     * Each field is copied from v once, so reassigning an AdValue field later does not change this
     * snapshot.
     */
    private ForwardingEventContext(String showId, AdValue v) {
        this.showId = showId;
        // With no AdValue, the numbers fall back to 0 and the strings to null, but precision falls
        // back to -1. For example, from("s1", null) keeps showId "s1" with revenue 0 and precision
        // -1.
        revenue = v == null ? 0 : v.revenue;
        currency = v == null ? null : v.currency;
        adType = v == null ? null : v.adType;
        network = v == null ? null : v.network;
        adUnitId = v == null ? null : v.adUnitId;
        format = v == null ? null : v.format;
        maxPlacement = v == null ? null : v.maxPlacement;
        placement = v == null ? null : v.placement;
        revenuePrecision = v == null ? null : v.revenuePrecision;
        precision = v == null ? -1 : v.precision;
        creativeId = v == null ? null : v.creativeId;
        networkPlacement = v == null ? null : v.networkPlacement;
        waterfallName = v == null ? null : v.waterfallName;
        requestLatencyMillis = v == null ? 0 : v.requestLatencyMillis;
        waterfallLatencyMillis = v == null ? 0 : v.waterfallLatencyMillis;
        bannerRefreshSequence = v == null ? 0 : v.bannerRefreshSequence;
        dspId = v == null ? null : v.dspId;
        dspName = v == null ? null : v.dspName;
        mid = v == null ? null : v.mid;
    }

    /**
     * The constructor stays private, so this is the only way to build one.
     */
    static ForwardingEventContext from(String showId, AdValue adValue) {
        return new ForwardingEventContext(showId, adValue);
    }
}
