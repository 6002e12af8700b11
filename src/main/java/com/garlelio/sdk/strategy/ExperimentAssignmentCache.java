package com.garlelio.sdk.strategy;

import com.google.gson.JsonElement;

/**
 * The user's experiment assignment from the latest strategy response, in memory only (experiments
 * are never stored): the first experiment with both an id and a variant.
 */
public final class ExperimentAssignmentCache {
    private static final ExperimentAssignmentCache INSTANCE = new ExperimentAssignmentCache();
    private volatile Snapshot current = new Snapshot(null, null);

    public static final class Snapshot {
        public final String experimentId;
        public final String variant;

        Snapshot(String experimentId, String variant) {
            this.experimentId = experimentId;
            this.variant = variant;
        }
    }

    private ExperimentAssignmentCache() {
    }

    public static ExperimentAssignmentCache getInstance() {
        return INSTANCE;
    }

    /** Replaces the assignment with the one in experiments (a JSON array, or null for none). */
    public void replace(JsonElement experiments) {
        current = new Snapshot(StrategyAttribution.firstExperimentValue(experiments, "experiment_id"),
                StrategyAttribution.firstExperimentValue(experiments, "variant"));
    }

    public Snapshot current() {
        return current;
    }
}
