/*
 * Tracks one ad-load decision from the event that triggered it to a terminal outcome, and turns
 * each step into a flat diagnostic map. record() updates state, reason and wake time, drops
 * repeats for each mid and ad unit, and numbers what it emits. After a terminal step it emits
 * nothing more. The retry fields are copied into each map as they stand when record() runs.
 */
package com.garlelio.sdk.ad;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class LoadDecision {

    final String id = UUID.randomUUID().toString();
    final String trigger;
    private long sequence;
    final long createdAt;
    String retryScope;
    Integer retryIndex;
    Integer retryLimit;
    String state = "scheduled";
    String reason;
    long wakeAt;
    private final Map<String, String> lastStates = new HashMap<>();

    boolean terminal;

    LoadDecision(String event, long createdAt) {
        this.trigger = source(event);
        this.createdAt = createdAt;
    }

    Map<String, Object> record(String action, String reason, String mid,
            String adUnitId, long nextEvaluationAt, long now, boolean terminal) {
        if (this.terminal) return null;
        String unit = adUnitId == null ? "" : adUnitId;
        String m = mid == null ? "" : mid;
        // Skip duplicate records for the same mid/unit pair
        String fingerprint = action + "|" + reason + "|" + nextEvaluationAt;
        // The key pairs mid and unit, with null mapped to empty, so a null mid and an empty one
        // share a slot; only a change in action, reason or wake time emits again.
        if (fingerprint.equals(lastStates.get(m + "|" + unit))) return null;
        lastStates.put(m + "|" + unit, fingerprint);
        // A non-terminal noop leaves state, reason and wake time untouched; otherwise deferred
        // becomes waiting, dispatched or merged become running, and any other action is stored as
        // is.
        if (!"noop".equals(action) || terminal) {
            state = "deferred".equals(action) ? "waiting"
                    : ("dispatched".equals(action) || "merged".equals(action)) ? "running" : action;
        }
        if (!"noop".equals(action) || terminal) {
            this.reason = "none".equals(reason) ? null : reason;
            this.wakeAt = nextEvaluationAt;
        }
        this.terminal = terminal;
        Map<String, Object> out = new HashMap<>();
        out.put("sdk_refill_diag_version", "1");
        out.put("sdk_load_decision_id", id);
        // The sequence grows only for maps that are actually emitted, so suppressed duplicates
        // leave no gaps.
        out.put("sdk_decision_seq", ++sequence);
        out.put("sdk_load_trigger", trigger);
        out.put("sdk_decision_action", action);
        out.put("sdk_decision_reason", reason);
        out.put("sdk_decision_scope", adUnitId == null ? "task" : "unit");
        if (retryScope != null) out.put("sdk_retry_scope", retryScope);
        if (retryIndex != null) out.put("sdk_retry_index", retryIndex);
        if (retryLimit != null) out.put("sdk_retry_limit", retryLimit);
        if (mid != null) out.put("sdk_mid", mid);
        if (adUnitId != null) out.put("sdk_ad_unit_id", adUnitId);
        // Clamped at zero: a wake time of 5000 with now at 6000 gives 0, and with now at 3000
        // gives 2000.
        if (nextEvaluationAt > 0) out.put("sdk_wait_ms", Math.max(0L, nextEvaluationAt - now));
        return out;
    }

    /**
     * Known event names pass through unchanged or fold into a label, for example show_fail becomes
     * show_terminal; anything else, null included, becomes other.
     */
    static String source(String event) {
        if ("load".equals(event)) return "business_load";
        if ("inited".equals(event)) return "init_preload";
        if ("show_end".equals(event) || "show_fail".equals(event)) return "show_terminal";
        if ("reward_3s".equals(event) || "interstitial_closed".equals(event)
                || "cache_expired".equals(event) || "empty_ready".equals(event)
                || "foreground_resume".equals(event) || "strategy_changed".equals(event)
                || "show_terminal".equals(event)) return event;
        return "other";
    }
}
