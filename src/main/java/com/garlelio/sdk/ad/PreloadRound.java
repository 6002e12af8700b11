/*
 * Tracks one preload round for a mediation configuration and reports it to GarlelioGAManager as a
 * start event and one final success or failed event listing each configured ad unit. Requests join
 * as participants keyed by ad unit and request id, and they expire PARTICIPANT_EVICTION_DELAY_MS
 * after their start time. finish records why the round ends. Publishing then waits until a unit
 * has filled or no participant is left, rearming through a single scheduled main-thread recheck.
 */
package com.garlelio.sdk.ad;

import android.os.SystemClock;

import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.ThreadUtil;
import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

final class PreloadRound {
    private static final long PARTICIPANT_EVICTION_DELAY_MS = 60_000L;
    interface Clock { long now(); }
    interface Completion { void finished(PreloadRound round); }

    private static final class Result {
        boolean success;
        String code = "not_executed";
        String message = "未执行";
    }

    private static final class Participant {
        final AdContext context;
        final long deadline;
        Participant(AdContext context) {
            this.context = context;
            // Measured from the request's own start on the round's clock, so requestStartedAt must
            // share the time base of clock.now().
            deadline = context.requestStartedAt + PARTICIPANT_EVICTION_DELAY_MS;
        }
    }

    private final Clock clock;
    private final Completion completion;

    private final String mid;
    /**
     * Latest request key per ad unit; only that request's failure or timeout may change the unit's
     * status.
     */
    private final Map<String, String> latestParticipants = new HashMap<>();
    private final Map<String, Object> fields;
    /**
     * Insertion order follows mediation.adUnits, so the published details keep that order; a
     * repeated id yields one entry.
     */
    private final Map<String, Result> units = new LinkedHashMap<>();
    private final Map<String, Participant> participants = new LinkedHashMap<>();
    private String id;
    private boolean filled;
    private String endReason;
    private boolean ended;
    private ScheduledFuture<?> observationTimeout;

    PreloadRound(String adType, StrategyPackage.Mediation mediation, Map<String, Object> trigger) {
        this(adType, mediation, trigger, SystemClock::elapsedRealtime, round -> { });
    }

    PreloadRound(String adType, StrategyPackage.Mediation mediation, Map<String, Object> trigger,
                 Clock clock, Completion completion) {
        this.clock = clock;
        this.completion = completion;
        mid = mediation.mid;
        fields = new HashMap<>(trigger);
        fields.put("sdk_ad_type", adType);
        fields.put("sdk_mid", mid);
        fields.put("sdk_mid_version", mediation.midVersion);
        fields.put("sdk_mediation_platform", mediation.mediationPlatform);
        if (mediation.adUnits != null) {
            for (StrategyPackage.AdUnit unit : mediation.adUnits) {
                if (unit != null && unit.adUnitId != null) units.put(unit.adUnitId, new Result());
            }
        }
    }

    /**
     * Creates the id and sends the start event at most once, and not once finish has been called;
     * in that case it returns null if nothing started the round earlier.
     */
    String start() {
        if (!ended && endReason == null && id == null) {
            id = UUID.randomUUID().toString();
            fields.put("sdk_preload_id", id);
            GarlelioGAManager.getInstance().trackPreload("garlelio_preload_start", fields);
        }
        return id;
    }

    private static String key(AdContext context) {
        return context.adUnitId + "\n" + context.requestId;
    }

    /**
     * A repeated join for the same unit and request keeps the first Participant and its deadline,
     * but still marks the unit pending with this as its latest request.
     */
    void join(AdContext context) {
        if (ended || endReason != null) return;
        expireParticipants();
        start();
        String participantKey = key(context);
        if (!participants.containsKey(participantKey)) {
            participants.put(participantKey, new Participant(context));
        }
        latestParticipants.put(context.adUnitId, participantKey);
        skipped(context.adUnitId, "pending", "等待填充");
    }

    void skipped(String unit, String code, String message) {
        Result result = units.get(unit);
        if (!ended && endReason == null && result != null && !result.success) {
            result.code = code;
            result.message = message;
        }
    }

    /**
     * Still accepted after finish until publish. A result from an unknown, expired or already
     * successful participant only rechecks completion. Example: unit A joins with r1, then r2; a
     * failure from r1 leaves A pending, while success from either marks A successful.
     */
    void result(AdContext context, boolean success, String code, String message) {
        if (ended) return;
        expireParticipants();
        String participantKey = key(context);
        Participant participant = participants.get(participantKey);
        if (participant == null) {
            checkCompletion();
            return;
        }
        if (success) filled = true;

        Result result = units.get(context.adUnitId);
        if (result != null && !result.success
                && (success || participantKey.equals(latestParticipants.get(context.adUnitId)))) {
            result.success = success;
            result.code = success ? "" : code;
            result.message = success ? "" : message;
        }
        // A failed participant stays until its deadline, so an unfilled finished round keeps
        // waiting for it.
        if (success) {
            participants.remove(participantKey);
        }
        checkCompletion();
    }

    void finish(String reason) {
        if (!ended && endReason == null) {
            endReason = reason;
            checkCompletion();
        }
    }

    void checkCompletion() {
        if (ended || endReason == null) return;
        expireParticipants();
        // Example: deadlines 70 000 and 75 000 with now at 20 000 arm one 55 000 ms timer; the 1
        // ms floor covers a deadline reached meanwhile, and an armed timer is not armed again.
        if (!filled && !participants.isEmpty()) {
            if (observationTimeout != null) return;
            long latestDeadline = 0L;
            for (Participant participant : participants.values()) {
                latestDeadline = Math.max(latestDeadline, participant.deadline);
            }
            observationTimeout = ThreadUtil.schedule(() -> ThreadUtil.runOnMainThread(() -> {
                observationTimeout = null;
                checkCompletion();
            }), Math.max(1L, latestDeadline - clock.now()));
            return;
        }
        publish();
    }

    private void expireParticipants() {
        long now = clock.now();
        Iterator<Map.Entry<String, Participant>> iterator = participants.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Participant> entry = iterator.next();
            if (entry.getValue().deadline > now) continue;
            Result result = units.get(entry.getValue().context.adUnitId);
            // Only the unit's latest request, while still pending, becomes a timeout; an older
            // superseded request is dropped silently.
            if (result != null && !result.success && "pending".equals(result.code)
                    && entry.getKey().equals(latestParticipants.get(entry.getValue().context.adUnitId))) {
                result.code = "timeout";
                result.message = "Request observation timeout";
            }
            iterator.remove();
        }
    }

    private void publish() {
        // Set first so later result calls are ignored; completion runs even for a round that never
        // started, which sends no event.
        ended = true;
        if (observationTimeout != null) observationTimeout.cancel(false);
        observationTimeout = null;
        completion.finished(this);
        if (id == null) return;
        String reason = endReason;
        JsonObject details = new JsonObject();
        details.addProperty("mid", mid);
        JsonArray array = new JsonArray();
        for (Map.Entry<String, Result> entry : units.entrySet()) {
            Result result = entry.getValue();
            // Units left pending or never executed take the end reason: "completed" becomes
            // not_filled, any other reason is the code itself, and "replaced" gets its own
            // message.
            if (!result.success && ("pending".equals(result.code) || "not_executed".equals(result.code))) {
                result.code = "completed".equals(reason) ? "not_filled" : reason;
                result.message = "replaced".equals(reason) ? "被替代" : "本轮未填充：" + reason;
            }
            JsonObject unit = new JsonObject();
            unit.addProperty("ad_unit_id", entry.getKey());
            unit.addProperty("preload_status", result.success ? "success" : "failed");
            unit.addProperty("sdk_error_code", result.code);
            unit.addProperty("sdk_error_message", result.message);
            array.add(unit);
        }
        details.add("ad_units", array);
        Map<String, Object> finalFields = new HashMap<>(fields);
        finalFields.put("preload_details", details.toString());
        finalFields.put("sdk_preload_end_reason", reason);
        // Success means at least one participant reported a fill, even if other units failed.
        GarlelioGAManager.getInstance().trackPreload(filled ? "garlelio_preload_success" : "garlelio_preload_failed", finalFields);
        participants.clear();
        latestParticipants.clear();
    }
}
