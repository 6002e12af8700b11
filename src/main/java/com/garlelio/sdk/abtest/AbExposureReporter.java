/*
 * Turns the experiments array of a strategy into AB exposure events, one per reportable experiment
 * object, so duplicates are sent once each. reportForStrategy reads the project id, the
 * attribution snapshot and the country on the calling thread, then waits for the analytics device
 * id. Once the id arrives, it builds a payload factory and passes report a wrapper that adds
 * attribution fields. report walks the array, skips anything that is not a reportable object, and
 * isolates factory failures. It counts only the events the tracker accepts.
 */
package com.garlelio.sdk.abtest;

import com.garlelio.sdk.context.GarleLioContextManager;
import com.garlelio.sdk.device.DeviceInfo;
import com.garlelio.sdk.device.DeviceInfoCollector;
import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.strategy.AttributionCache;
import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Translates strategy experiments into AB exposure records. Duplicate
 * experiments are emitted once per occurrence.
 */
public final class AbExposureReporter {
    private static final String TAG = "AbExposureReporter";
    /**
     * The shared instance sends every exposure through GarlelioGAManager.trackAbExposure.
     */
    private static final AbExposureReporter INSTANCE = new AbExposureReporter(
            (eventName, eventProperties) -> GarlelioGAManager.getInstance()
                    .trackAbExposure(eventName, eventProperties));

    /**
     * The sink that receives each finished event; it returns whether that event was accepted.
     */
    private final ExposureTracker tracker;

    AbExposureReporter(ExposureTracker tracker) {
        this.tracker = tracker;
    }

    public static AbExposureReporter getInstance() {
        return INSTANCE;
    }

    public void reportForStrategy(
            StrategyPackage strategySnapshot,
            JsonElement experiments,
            String eventName) {
        // Returning early here means a strategy with no usable experiment never triggers a
        // device-id request.
        if (!hasReportableExperiment(experiments)) return;

        // The project id, attribution and country are captured before the asynchronous wait, so
        // the callback uses the values current at call time.
        String projectId = GarleLioContextManager.getInstance().getProjectId();
        AttributionCache.Snapshot attribution =
                AttributionCache.getInstance().snapshot(projectId, eventName);
        String country = strategySnapshot.countryForEvent();

        // Nothing is reported when the device id arrives null or blank; the exposure is dropped
        // with a warning and is not retried here.
        GarlelioGAManager.getInstance().ensureDeviceId(deviceId -> {
            if (deviceId == null || deviceId.trim().isEmpty()) {
                Logger.w(TAG, "AB exposure skipped: GA device_id unavailable");
                return;
            }

            DeviceInfo deviceInfo = DeviceInfoCollector.getInstance().getCurrentDeviceInfo();
            AbExposurePayloadFactory baseFactory =
                    new AbExposurePayloadFactory(deviceInfo, projectId);
            // The wrapper replaces sdk_country with the country captured before the wait and adds
            // the attribution's media_source and af_campaign to each payload.
            report(strategySnapshot, experiments, eventName, (source, experiment) -> {
                Map<String, String> properties = baseFactory.build(source, experiment);
                if (properties == null) return null;
                properties.put("media_source", attribution.mediaSource);
                properties.put("af_campaign", attribution.afCampaign);
                properties.put("sdk_country", country);
                return properties;
            });
        });
    }

    /**
     * Returns how many events the tracker accepted. For the array [valid, "x", missing variant,
     * valid] and a tracker that always returns true, it returns 2.
     */
    public int report(
            StrategyPackage strategySnapshot,
            JsonElement experiments,
            String eventName,
            PropertiesFactory factory) {
        int emitted = 0;
        if (experiments == null || !experiments.isJsonArray()) return emitted;
        for (JsonElement item : experiments.getAsJsonArray()) {
            if (item == null || !item.isJsonObject()) continue;
            JsonObject experiment = item.getAsJsonObject();
            if (!AbExposurePayloadFactory.isReportableExperiment(experiment)) continue;
            Map<String, String> properties;
            try {
                properties = factory.build(strategySnapshot, experiment);
            } catch (Throwable t) {
                Logger.e(TAG, "Failed to build AB exposure properties", t);
                continue;
            }
            // A null payload or a tracker that returns false is not counted.
            if (properties != null && tracker.track(eventName, properties)) {
                emitted++;
            }
        }
        return emitted;
    }

    /**
     * Uses the same filters as the loop in report, so a true result means report will at least
     * attempt one build.
     */
    private static boolean hasReportableExperiment(JsonElement experiments) {
        if (experiments == null || !experiments.isJsonArray()) return false;
        for (JsonElement item : experiments.getAsJsonArray()) {
            if (item != null && item.isJsonObject()
                    && AbExposurePayloadFactory.isReportableExperiment(item.getAsJsonObject())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the constructor take any event sink; the shared instance uses one that forwards to the
     * analytics manager.
     */
    interface ExposureTracker {
        boolean track(String eventName, Map<String, String> eventProperties);
    }

    /**
     * Implementations may return null to skip an experiment; report then neither tracks nor counts
     * it.
     */
    public interface PropertiesFactory {
        Map<String, String> build(
                StrategyPackage strategySnapshot,
                JsonObject experiment);
    }
}
