package com.garlelio.sdk.strategy;

import java.util.Arrays;

public enum AdConfigMode {
    DEBUG("debug", "garlelio/default_debug.json"),
    RELEASE("release", "garlelio/default.json");

    private final String wireValue;
    private final String defaultStrategyAsset;

    AdConfigMode(String wireValue, String defaultStrategyAsset) {
        this.wireValue = wireValue;
        this.defaultStrategyAsset = defaultStrategyAsset;
    }

    public static AdConfigMode fromDebugEnabled(boolean debugEnabled) {
        return debugEnabled ? DEBUG : RELEASE;
    }

    public String wireValue() {
        return wireValue;
    }

    public String defaultStrategyAsset() {
        return defaultStrategyAsset;
    }

    /**
     * Falls back to the release asset when DEBUG's file is missing from the listing or the listing
     * is null. Only the bare file name is matched, so assetFiles must list the garlelio folder
     * itself.
     */
    public String resolvedDefaultStrategyAsset(String[] assetFiles) {
        if (this == DEBUG
                && (assetFiles == null || !Arrays.asList(assetFiles).contains("default_debug.json"))) {
            return RELEASE.defaultStrategyAsset();
        }
        return defaultStrategyAsset();
    }
}
