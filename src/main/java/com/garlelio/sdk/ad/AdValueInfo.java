package com.garlelio.sdk.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Analytics status for one ad format.
 *
 * <p>{@code valueTag} is the categorical comparison against the persisted baseline.
 * {@code highestEcpm} is {@code null} when no positive eCPM is available.
 */
public final class AdValueInfo {

    private final AdValueTag valueTag;
    @Nullable private final Double highestEcpm;

    /**
     * Stores values as given, with no positivity check here. AdValueTracker.info passes null
     * whenever the eCPM is not positive.
     */
    AdValueInfo(AdValueTag valueTag, @Nullable Double highestEcpm) {
        this.valueTag = valueTag;
        this.highestEcpm = highestEcpm;
    }

    /** Categorical status against the persisted per-user baseline. */
    @NonNull
    public AdValueTag getValueTag() {
        return valueTag;
    }

    /** Highest eCPM; null when none is available. */
    @Nullable
    public Double getHighestEcpm() {
        return highestEcpm;
    }
}
