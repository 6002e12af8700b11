/*
 * Builds and persists a per-user baseline eCPM for interstitial and rewarded ads from one user's
 * first N positive revenue samples. The storage key is derived from the project id and public API
 * key. initialize loads and validates the stored record, identityChanged resets it when the user
 * differs, and recordRevenue adds samples and saves after each change. info and classify tag an
 * eCPM against the finished baseline. Calls made before initialize are ignored because the key is
 * still null.
 */
package com.garlelio.sdk.ad;

import androidx.annotation.Nullable;

import com.garlelio.sdk.infra.LocalStorage;
import com.garlelio.sdk.infra.Logger;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Persists separate first-N eCPM baselines per user identity.
 */
public final class AdValueTracker {

    private static final AdValueTracker INSTANCE = new AdValueTracker();
    private static final String TAG = "AdValue";

    public static AdValueTracker getInstance() { return INSTANCE; }

    private final Gson gson = new Gson();
    private String key;
    private Record record = new Record();
    private boolean persistenceAvailable = true;

    public synchronized void initialize(String projectId, String publicApiKey, String userId) {
        // The two ids are encoded as a JSON array, so ("a:b","c") and ("a","b:c") produce
        // different keys instead of colliding.
        String nextKey = "garlelio_ad_value_v1:" + gson.toJson(new String[] { projectId, publicApiKey });
        if (nextKey.equals(key)) {
            identityChanged(userId);
            return;
        }
        key = nextKey;
        record = new Record();
        persistenceAvailable = true;
        try {
            String raw = LocalStorage.getInstance().getString(key, null);
            Record loaded = gson.fromJson(raw, Record.class);
            if (loaded != null && loaded.interstitial != null && loaded.rewarded != null) {
                // Schema 1 had no target count; migrate with the default sample count.
                if (loaded.schemaVersion == 1) {
                    // A schema-1 set with samples gets target 5, and an empty set gets target 0 as
                    // valid() requires. A schema-1 set already holding more than 5 samples then
                    // fails validation.
                    loaded.interstitial.targetCount = loaded.interstitial.count > 0 ? 5 : 0;
                    loaded.rewarded.targetCount = loaded.rewarded.count > 0 ? 5 : 0;
                    loaded.schemaVersion = 2;
                }
                // Any other schema version, or either set failing valid(), discards the stored
                // data and keeps the fresh record.
                if (loaded.schemaVersion == 2 && loaded.interstitial.valid() && loaded.rewarded.valid()) {
                    record = loaded;
                } else {
                    Logger.w(TAG, "Ignoring invalid baseline storage");
                }
            }
        } catch (RuntimeException invalid) {
            Logger.w(TAG, "Ignoring invalid baseline storage");
        }
        identityChanged(userId);
    }

    private static String identity(String userId) {
        // Null, blank and "0" all mean no user and all map to null, so switching among them is not
        // an identity change.
        return userId == null || userId.trim().isEmpty() || "0".equals(userId) ? null : userId;
    }

    public synchronized void identityChanged(String userId) {
        if (key == null) return;
        String active = identity(userId);
        if (Objects.equals(active, record.userId)) return;
        // A different user discards both sample sets and immediately persists the empty record
        // tagged with the new user, which may be null.
        record = new Record();
        record.userId = active;
        save();
    }

    public synchronized void recordRevenue(
            String adType,
            double revenue,
            String userId,
            int requestedSampleCount
    ) {
        if (key == null) return;
        identityChanged(userId);
        if (record.userId == null || !positive(revenue) || !finite(revenue * 1000.0)) return;
        Samples samples = samples(adType);
        if (samples == null) return;
        // A completed set takes no further samples; it only retries the save if the previous write
        // failed.
        if (samples.targetCount > 0 && samples.count == samples.targetCount) {
            if (!persistenceAvailable) {
                save();
            }
            return;
        }
        double sum = samples.revenueSum + revenue;
        double averageRevenue = sum / (samples.count + 1);
        if (!finite(sum) || !finite(averageRevenue * 1000.0)) return;
        if (samples.count == 0) {
            // The first sample fixes the target, and later requested counts are ignored for this
            // set. A non-positive request means 5.
            samples.targetCount = requestedSampleCount > 0 ? requestedSampleCount : 5;
            samples.startedAtMs = System.currentTimeMillis();
        }
        samples.revenueSum = sum;
        samples.count++;
        if (samples.count == samples.targetCount) {
            // Example: target 5 and a revenue sum of 0.01 give 0.01 / 5 × 1000 = 2.0. valid()
            // recomputes this same expression and requires an exact match on reload.
            samples.baselineEcpm = (sum / samples.targetCount) * 1000.0;
        }
        save();
    }

    @Nullable private Samples samples(String adType) {
        if ("interstitial".equals(adType)) return record.interstitial;
        if ("reward".equals(adType)) return record.rewarded;
        return null;
    }

    synchronized AdValueInfo info(
            String adType,
            @Nullable Double ecpm,
            @Nullable String userId,
            double highMultiplier,
            double mediumRatio
    ) {
        Samples samples = samples(adType);
        // The baseline is used only while persistence works, the caller's user is known and
        // matches the record's, and the type is tracked. Otherwise, or while a set is unfinished,
        // it is null and the tag is UNKNOWN.
        Double baseline = persistenceAvailable && identity(userId) != null
                && Objects.equals(identity(userId), record.userId) && samples != null
                ? samples.baselineEcpm : null;
        return new AdValueInfo(
                classify(ecpm, baseline, highMultiplier, mediumRatio),
                positive(ecpm) ? ecpm : null);
    }

    static AdValueTag classify(
            @Nullable Double ecpm,
            @Nullable Double baselineEcpm,
            double highMultiplier,
            double mediumRatio
    ) {
        if (!positive(ecpm) || !positive(baselineEcpm)
                || !positive(highMultiplier) || !positive(mediumRatio) || mediumRatio >= 1.0) {
            return AdValueTag.UNKNOWN;
        }
        // BigDecimal.valueOf works on each double's decimal string, so the boundaries compare
        // exactly. Baseline 2.0, multiplier 1.5 and ratio 0.5 give high 3.0 and medium 1.5, so 3.0
        // tags HIGH, 1.5 MEDIUM and 1.49 LOW.
        BigDecimal candidate = BigDecimal.valueOf(ecpm);
        BigDecimal high = BigDecimal.valueOf(baselineEcpm)
                .multiply(BigDecimal.valueOf(highMultiplier));
        BigDecimal medium = high.multiply(BigDecimal.valueOf(mediumRatio));
        if (candidate.compareTo(high) >= 0) return AdValueTag.HIGH;
        return candidate.compareTo(medium) >= 0 ? AdValueTag.MEDIUM : AdValueTag.LOW;
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    static boolean positive(@Nullable Double value) {
        return value != null && finite(value) && value > 0;
    }

    private void save() {
        try {
            LocalStorage.getInstance().putString(key, gson.toJson(record));
            persistenceAvailable = true;
        } catch (RuntimeException unavailable) {
            persistenceAvailable = false;
            Logger.w(TAG, "Unable to persist baseline; value tag unavailable until a later write succeeds");
        }
    }

    static final class Record {
        int schemaVersion = 2;
        String userId;
        Samples interstitial = new Samples();
        Samples rewarded = new Samples();
    }

    static final class Samples {
        int count;
        int targetCount;
        double revenueSum;
        @Nullable Long startedAtMs;
        @Nullable Double baselineEcpm;

        /**
         * Accepts only three shapes: an empty set, a partial set with no baseline, or a full set
         * whose baseline equals revenueSum / targetCount × 1000.
         */
        boolean valid() {
            if (count < 0 || !finite(revenueSum) || revenueSum < 0
                    || (startedAtMs != null && startedAtMs < 0)) {
                return false;
            }
            if (count == 0) {
                return targetCount == 0 && revenueSum == 0 && baselineEcpm == null;
            }
            if (targetCount <= 0 || count > targetCount || revenueSum <= 0) return false;
            if (count == targetCount) {
                return AdValueTracker.positive(baselineEcpm)
                        && Double.compare(baselineEcpm, revenueSum / targetCount * 1000.0) == 0;
            }
            return baselineEcpm == null;
        }
    }
}
