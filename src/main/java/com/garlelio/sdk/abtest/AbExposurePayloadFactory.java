/*
 * Builds the string property map for one AB exposure event from a strategy snapshot, one
 * experiment JSON object, and device facts fixed at construction. An experiment lacks a reportable
 * identity unless it has a non-blank string experiment_id and variant; build returns null for such
 * an experiment, and isReportableExperiment exposes the same check so callers can filter first.
 * Missing device, version or language values become empty strings, so every fixed key is present.
 * The only optional key is sdk_traffic_group_ids. The LinkedHashMap keeps keys in insertion order.
 */
package com.garlelio.sdk.abtest;

import com.garlelio.sdk.device.DeviceInfo;
import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 把实验配置转换为 string 属性。
 */
public final class AbExposurePayloadFactory implements AbExposureReporter.PropertiesFactory {
    private final DeviceInfo deviceInfo;
    private final String configuredProjectId;
    private final String language;

    /**
     * Reads the default locale's language once, when the factory is created, so a later locale
     * change does not affect this instance.
     */
    AbExposurePayloadFactory(DeviceInfo deviceInfo, String configuredProjectId) {
        this(deviceInfo, configuredProjectId, Locale.getDefault().getLanguage());
    }

    AbExposurePayloadFactory(
            DeviceInfo deviceInfo, String configuredProjectId, String language) {
        this.deviceInfo = deviceInfo;
        this.configuredProjectId = configuredProjectId;
        this.language = language;
    }

    /**
     * Uses the same trimmed-string rule as build, so an experiment that passes here never makes
     * build return null for lack of an id or variant.
     */
    static boolean isReportableExperiment(JsonObject experiment) {
        return requiredString(experiment, "experiment_id") != null
                && requiredString(experiment, "variant") != null;
    }

    @Override
    public Map<String, String> build(StrategyPackage strategySnapshot, JsonObject experiment) {
        // Build repeats the check itself because callers may pass any experiment object, not only
        // ones already filtered.
        String experimentId = requiredString(experiment, "experiment_id");
        String groupId = requiredString(experiment, "variant");
        if (experimentId == null || groupId == null) return null;

        Map<String, String> properties = new LinkedHashMap<>();
        // A project id configured on the factory wins over the strategy's own; if both are blank
        // the value is the empty string.
        properties.put("proj_project_id", projectId(strategySnapshot));
        properties.put("proj_package_name", value(deviceInfo != null ? deviceInfo.packageName : null));
        properties.put("proj_c_version", value(deviceInfo != null ? deviceInfo.appVersion : null));
        properties.put("sdk_type", "api");
        properties.put("sdk_experiment_id", experimentId);
        properties.put("sdk_experiment_version", value(requiredString(experiment, "version")));
        properties.put("sdk_experiment_group_id", groupId);
        properties.put("sdk_abtest_exposure", "default");
        properties.put("sdk_c_is_oversea", "true");
        properties.put("sdk_c_platform", "android");
        properties.put("sdk_c_os_name", "Android");
        properties.put(
                "sdk_c_os_version",
                value(deviceInfo != null ? deviceInfo.osVersion : null));
        properties.put("sdk_c_language", value(language));

        // The country comes straight from the snapshot and may be null. The snapshot must be
        // non-null here, because countryForEvent is always called on it.
        properties.put("sdk_country", strategySnapshot.countryForEvent());
        String trafficGroups = strategySnapshot.trafficGroupIdsForEvent();
        if (trafficGroups != null) {
            properties.put("sdk_traffic_group_ids", trafficGroups);
        }
        return properties;
    }

    private static boolean nonBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * With a configured id of "  " and a strategy id of "p1", the configured id counts as blank
     * and "p1" is returned.
     */
    private String projectId(StrategyPackage strategySnapshot) {
        if (nonBlank(configuredProjectId)) return configuredProjectId;
        String strategyProjectId = strategySnapshot.projectId();
        return nonBlank(strategyProjectId) ? strategyProjectId : "";
    }

    /**
     * Accepts only JSON string primitives and trims them, so "  v1 " gives "v1", while a number
     * such as 42, a boolean, an object, an empty string or a missing key all give null.
     */
    private static String requiredString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()) return null;
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (!primitive.isString()) return null;
        String text = primitive.getAsString().trim();
        return text.isEmpty() ? null : text;
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }
}
