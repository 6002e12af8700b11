/*
 * Captures a strategy's identifying fields once and turns them into flat event parameters whose
 * values are never null. from also pulls the experiment id and variant out of the experiments
 * array, while fromStrategy leaves both null. toEventParams adds those two keys on top of the
 * strategy keys from toStrategyEventParams.
 */
package com.garlelio.sdk.strategy;

import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/** Immutable strategy attribution used for event parameters. */
public final class StrategyAttribution {
    public final String sid;
    public final String source;
    public final String strategyVersion;
    public final String adConfigVersion;
    public final String experimentId;
    public final String variant;
    public final String segment;

    private StrategyAttribution(String sid, String source, String strategyVersion,
                        String adConfigVersion, String experimentId,
                        String variant, String segment) {
        this.sid = sid;
        this.source = source;
        this.strategyVersion = strategyVersion;
        this.adConfigVersion = adConfigVersion;
        this.experimentId = experimentId;
        this.variant = variant;
        this.segment = segment;
    }

    public static StrategyAttribution from(StrategyPackage strategy) {
        if (strategy == null) return null;
        return new StrategyAttribution(
                strategy.sid, strategy.responseStrategySource, strategy.strategyVersion,
                strategy.adConfigVersion,
                experimentIds(strategy.experiments), firstExperimentValue(strategy.experiments, "variant"),
                rawJson(strategy.segment));
    }

    public static StrategyAttribution fromStrategy(StrategyPackage strategy) {
        return strategy == null ? null : new StrategyAttribution(
                strategy.sid, strategy.responseStrategySource, strategy.strategyVersion,
                strategy.adConfigVersion,
                null, null, rawJson(strategy.segment));
    }

    public Map<String, Object> toEventParams() {
        Map<String, Object> params = new HashMap<>();
        params.putAll(toStrategyEventParams());
        putAlways(params, "sdk_experiment_id", experimentId);
        putAlways(params, "sdk_variant", variant);
        return params;
    }

    /** Strategy fields only, without the experiment fields. */
    public Map<String, Object> toStrategyEventParams() {
        Map<String, Object> params = new HashMap<>();
        putAlways(params, "sdk_sid", sid);
        putAlways(params, "sdk_strategy_source", source);
        putAlways(params, "sdk_strategy_version", strategyVersion);
        putAlways(params, "sdk_ad_config_version", adConfigVersion);
        putAlways(params, "sdk_segment", segment);
        return params;
    }

    public static String experimentIds(JsonElement experiments) {
        return firstExperimentValue(experiments, "experiment_id");
    }

    /**
     * Scans the array in order and returns the named field of the first object whose experiment_id
     * and variant are both non-blank strings. For example,
     * [{"experiment_id":"e1"},{"experiment_id":"e2","variant":"b"}] gives e2 for experiment_id and
     * b for variant. A non-array or no match gives null.
     */
    public static String firstExperimentValue(JsonElement experiments, String field) {
        if (experiments == null || !experiments.isJsonArray()) return null;
        for (JsonElement item : experiments.getAsJsonArray()) {
            if (objectValue(item, "experiment_id") != null
                    && objectValue(item, "variant") != null)
                return objectValue(item, field);
        }
        return null;
    }

    /**
     * A missing or JSON null segment maps to null; anything else, objects included, becomes its
     * compact JSON text.
     */
    public static String rawJson(JsonElement value) {
        return value == null || value.isJsonNull() ? null : value.toString();
    }

    /**
     * Trims the value, so padded strings come back trimmed and whitespace-only ones count as
     * absent.
     */
    private static String objectValue(JsonElement item, String field) {
        if (item == null || !item.isJsonObject()) return null;
        JsonElement value = item.getAsJsonObject().get(field);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isString()) return null;
        String text = value.getAsString().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Null becomes an empty string, so every key is present in the map even when the field is
     * unset.
     */
    private static void putAlways(Map<String, Object> params, String key, String value) {
        params.put(key, value == null ? "" : value);
    }
}
