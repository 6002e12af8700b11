package com.applovin.mediation;

/** Stand-in for AppLovin MAX's MaxAdWaterfallInfo. */
public interface MaxAdWaterfallInfo {
    String getName();

    long getLatencyMillis();
}
