/*
 * Runs the full load, cache and show cycle for one ad type. Host load calls, preload triggers,
 * show events and recovery events become load requests. Each ad unit's loading or loaded state
 * lives in a unit store, the highest-value valid cache is picked for display, and every load
 * decision is reported as a diagnostic event. Requests are either standalone Request objects held
 * in publicRequest and preloadRequest, or steps of an AdRouteStateManager.Flow held in
 * flowRequests when newProbe is on. Both kinds go through execute, are resolved by acceptResult
 * and settle, and are retried through timed wakes with exponential backoff. The public load, show
 * and readiness entry points and the load success and failure callbacks post their work to the
 * main thread before touching this state, and onRequestReady freezes the mode flags v2,
 * gameControlled and newProbe.
 */
package com.garlelio.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.garlelio.sdk.GarleLioConstants;
import com.garlelio.sdk.ad.callback.AdError;
import com.garlelio.sdk.consent.ConsentManager;
import com.garlelio.sdk.context.GarleLioContextManager;
import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.AmountUtil;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.ThreadUtil;
import com.garlelio.sdk.mediation.IMediationAdapter;
import com.garlelio.sdk.mediation.MediationSdkManager;
import com.garlelio.sdk.strategy.AdRouteStateManager;
import com.garlelio.sdk.strategy.StrategyAttribution;
import com.garlelio.sdk.strategy.StrategyManager;
import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

/** 单种广告的请求调度、缓存、展示和业务归档。 */
public class AdTypeController {
    public interface Env {
        void onPreloadTrigger(String adType, String reason);
    }

    /**
     * Receives the outcome of one host load call. Every completion path checks
     * PendingLoad.complete before it notifies this listener.
     */
    public interface LoadListener { void onLoaded(String placement, AdValue value); void onFailed(AdError e); }

    /**
     * Receives display events for one show. In this class only onShowFailed is called directly;
     * the listener is otherwise handed to AdShowExecutor.show.
     */
    public interface ShowListener {
        void onShown(String placement, AdValue value);
        void onRewarded(String placement, AdValue value, String itemName, int itemAmount);
        void onVideoCompleted(String placement, AdValue value);
        void onAdRevenuePaid(String placement, AdValue value);
        void onClicked(String placement, AdValue value);
        void onClosed(String placement, AdValue value);
        void onShowFailed(AdError e);
    }
    /**
     * Upper bound for a standalone request batch and for each unit's load watchdog in
     * triggerUnitLoad. The separate fill-timeout report uses requestTimeoutMs, which falls back to
     * 30 seconds.
     */
    private static final long UNIT_LOAD_TIMEOUT_MS = 60_000;
    /**
     * Trigger used when a rewarded show times out. In legacy mode preloadAllowed looks it up under
     * the strategy's show_fail trigger name.
     */
    private static final String SHOW_TIMEOUT_REFILL = "show_timeout_refill";
    /**
     * Trigger for the rewarded refill three seconds into a display. scheduleRewardDiagnostic
     * creates its decision ahead of time, and the later preload consumes that same decision so
     * both events share one id.
     */
    static final String REWARD_THREE_SECONDS = "reward_3s";
    /**
     * Trigger for preloads started by recoverIfNeeded. startFlow keeps refill mids only when this
     * trigger runs while caches already exist.
     */
    static final String RECOVERY = "cache_recovery";
    /**
     * Trigger for the v2 interstitial close preload. It is the only trigger under which startFlow
     * lets a flow inherit admission from a CloseOpportunity.
     */
    static final String INTERSTITIAL_CLOSED = "interstitial_closed";
    static final String REFILL_DIAG_VERSION = "1";

    private final String adType;
    /**
     * One slot per ad unit id holding a context in LOADING or LOADED state. Caches, in-flight
     * loads and show consumption are all read from and written to this store.
     */
    private final AdUnitStore unitStore = new AdUnitStore();
    /**
     * Elapsed-realtime of the last dispatch per unit, compared in execute against the unit's
     * adLoad.minInterval.
     */
    private final Map<String, Long> lastLoadTsByAdUnit = new HashMap<>();
    /**
     * Newest dispatched context per unit. A fill whose context is no longer the entry here is
     * ignored, and a fill arriving after timeout or failure is accepted only while its context is
     * still the entry.
     */
    private final Map<String, AdContext> latestRequests = new HashMap<>();
    /**
     * Mids counted as shown or as having a stale base cache. startFlow treats a base mid in this
     * set as exposed, and execute removes a mid again once it is requested, except for base mids
     * under newProbe.
     */
    private final Set<String> shownMids = new HashSet<>();
    private final AdRouteStateManager probe = AdRouteStateManager.getInstance();
    /**
     * Show contexts not yet released, newest last. Used to reuse an active ad when no cache exists
     * and to pick the next occupying show when one is released.
     */
    private final List<AdContext> activeShows = new ArrayList<>();
    /**
     * Preload rounds still collecting unit results. A round removes itself through the finish
     * callback passed in preparePreloadRound.
     */
    private final List<PreloadRound> observingPreloadRounds = new ArrayList<>();
    /**
     * Host load calls waiting for a result. completeReadyCalls and failPublicCalls drain all of
     * them at once, and each call also has its own timeout.
     */
    private final List<PendingLoad> publicCalls = new ArrayList<>();
    /**
     * Requests for the current flow's active steps. isCurrent requires membership here, so
     * removing a request invalidates its pending timers and callbacks.
     */
    private final List<Request> flowRequests = new ArrayList<>();
    /**
     * Mids that produced a success inside a flow. A recovery flow started while caches exist
     * reuses them as refill mids; any other flow start clears them.
     */
    private final Set<String> recoveryMids = new HashSet<>();
    /**
     * Counter advanced by every Request constructor. Show recovery and fallback candidates capture
     * it and drop their work if any request was created in between.
     */
    private long generation;
    private boolean disposed;
    /**
     * Set only around an interstitial close callback. A public load issued inside the callback
     * stamps it with its flow generation and marks it admitted, so the close preload that follows
     * can inherit that admission.
     */
    private CloseOpportunity closeOpportunity;
    /**
     * The standalone host load request, or null. Mutually exclusive with a running flow, because
     * startFlow clears it.
     */
    private Request publicRequest;
    /**
     * The standalone preload or parked retry request, or null. Retries from scheduleRetry and
     * finishFlowIfIdle are stored here while they wait.
     */
    private Request preloadRequest;
    private PreloadRound preloadRound;
    private AdContext showing;
    private AdRouteStateManager.Flow flow;
    /**
     * Decision shared by every step request of the current flow and by its retry, so a whole flow
     * and its retries report under one decision id.
     */
    private LoadDecision flowCreationDecision;
    /**
     * Show context whose refill the current flow is serving. Step requests copy it as their
     * showLease.
     */
    private AdContext pendingShowRefill;
    /**
     * Context launched for a timed-out show's own unit inside the current flow, carried into the
     * flow's retry as its retryShowTarget.
     */
    private AdContext flowRefillPlaybackSource;
    /**
     * Advanced on every startFlow. A CloseOpportunity counts as current only while its generation
     * equals this value.
     */
    private long flowGeneration;
    /**
     * False until the first flow is built; that first flow is told it is the first opportunity.
     */
    private boolean opportunitySeen;
    /**
     * Guards the one-time inited preload scheduled from onRequestReady.
     */
    private boolean initOpportunityCreated;
    /**
     * Elapsed-realtime of the last batch that launched at least one unit, checked against the
     * global minimum request interval.
     */
    private long lastRequestTsMs;
    /**
     * True when the strategy returns any value, true or false, from preloadV2GameControlled for
     * this type. gameControlled holds that value.
     */
    private boolean v2;
    /**
     * True once the host has called load for this type, or when AdManager already recorded such an
     * intent at construction.
     */
    private boolean hostLoadSeen;
    /**
     * Set by the first v2 host load after consent. Only that first load can be eligible for
     * background retry after failure.
     */
    private boolean firstLoadConsumed;
    private boolean gameControlled;
    private boolean newProbe;
    /**
     * Once true, the mode flags stay fixed until onRequestReady sees a different strategy key.
     */
    private boolean modeFrozen;
    /**
     * Set the first time a ready cache completes host calls. While false in game-controlled
     * host-driven mode, retries are not capped at 10.
     */
    private boolean everSucceeded;
    /**
     * Set by an exhausted decision and cleared by a dispatched one; lets the snapshot report
     * exhausted when no live decision exists.
     */
    private boolean diagnosticExhausted;
    /**
     * Armed state for cache recovery. Disarmed after a failed request or dispatched recovery and
     * re-armed by loads, successes, strategy changes and show ends.
     */
    private boolean recoveryArmed = true;
    /**
     * A recovery has been requested and not yet dispatched or dropped.
     */
    private boolean recoveryPending;
    /**
     * A recovery task is posted but has not run yet, so repeat calls only update flags.
     */
    private boolean recoveryQueued;
    /**
     * A recovery is waiting on the consent check, which blocks a second one from being queued.
     */
    private boolean recoveryWaitingConsent;
    /**
     * Set on a strategy change while host calls are waiting. recoverIfNeeded stays idle until
     * those calls are resumed or drained.
     */
    private boolean businessResumePending;
    private LoadDecision recoveryDecision;
    private LoadDecision rewardDecision;
    /**
     * Strategy key seen by the previous onRequestReady. Any other key is handled as a strategy
     * change.
     */
    private String recoveryIdentity = "";

    private long refillGeneration;
    private ScheduledFuture<?> refillWake;
    private long refillWakeAt;

    /**
     * hostLoadSeen starts from AdManager so a load intent recorded before this controller existed
     * still counts.
     */
    public AdTypeController(String adType) {
        this.adType = adType;
        hostLoadSeen = AdManager.getInstance().hasHostLoadIntent(adType);
    }

    /**
     * Returns the highest effectiveEcpm among loaded caches that belong to sp, have a positive
     * value and report ready to the mediation layer, or null. Example: caches worth 2.0 (ready)
     * and 3.5 (not ready) give 2.0.
     */
    Double highestValueEcpm(StrategyPackage sp) {
        if (disposed || sp == null) {
            return null;
        }
        Double best = null;
        for (AdContext ctx : unitStore.loadedByValue(null)) {
            if (!compatibleUnit(ctx, sp)
                    || !AdValueTracker.positive(ctx.effectiveEcpm)
                    || !MediationSdkManager.getInstance().isReady(ctx.adUnitId, adType)) {
                continue;
            }
            if (best == null || ctx.effectiveEcpm > best) {
                best = ctx.effectiveEcpm;
            }
        }
        return best;
    }

    /**
     * Counts loaded caches whose unit ids are in the current strategy, so caches left over from an
     * older strategy are excluded.
     */
    private int diagnosticCacheCount() {
        StrategyPackage sp = StrategyManager.getInstance().current();
        if (sp == null) {
            return 0;
        }
        return unitStore.loadedByValue(cacheUnitIds(sp)).size();
    }

    /**
     * Builds the refill diagnostic fields shared by load-decision and readiness events. Mode flags
     * appear only after they are frozen, and sdk_load_qualified is 0 only for v2 game-controlled
     * mode before any host load.
     */
    Map<String, Object> diagnosticSnapshot() {
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("sdk_refill_diag_version", REFILL_DIAG_VERSION);
        snapshot.put("sdk_cache_count", diagnosticCacheCount());
        snapshot.put("sdk_inflight_count", unitStore.countState(UnitState.LOADING));
        if (modeFrozen) {
            snapshot.put("sdk_preload_v2", v2 ? 1 : 0);
            snapshot.put("sdk_probe_v2", newProbe ? 1 : 0);
            snapshot.put("sdk_gamecontrolled", gameControlled ? 1 : 0);
            snapshot.put("sdk_load_qualified", v2 && gameControlled && !hostLoadSeen ? 0 : 1);
        }
        snapshot.put("sdk_is_foreground", AdManager.getInstance().diagnosticForeground() ? 1 : 0);
        snapshot.put("sdk_activity_available",
                AdManager.isActivityValid(AdManager.getInstance().getCurrentActivity()) ? 1 : 0);
        snapshot.put("sdk_display_v2", AdManager.getInstance().displayFrequency
                .snapshot(StrategyManager.getInstance().current()).enabled ? 1 : 0);
        // Collects every live request so each decision can find the requests that carry it.
        List<Request> requests = new ArrayList<>(flowRequests);
        if (publicRequest != null) {
            requests.add(publicRequest);
        }
        if (preloadRequest != null) {
            requests.add(preloadRequest);
        }
        List<LoadDecision> decisions = new ArrayList<>();
        if (publicRequest != null) {
            decisions.add(publicRequest.decision);
        }
        if (preloadRequest != null) {
            decisions.add(preloadRequest.decision);
        }
        for (Request request : flowRequests) {
            decisions.add(request.decision);
        }
        // The recovery and reward decisions may be null or have no request yet; the loop skips
        // nulls and uses their recorded state.
        decisions.add(recoveryDecision);
        decisions.add(rewardDecision);
        LoadDecision selected = null;
        String selectedState = null;
        long nextAt = 0L;
        // Terminal decisions are skipped. For the rest, any request carrying the decision with
        // pending loads makes it running, and a request waiting on consent or a wake makes it
        // waiting.
        for (LoadDecision candidate : decisions) {
            if (candidate == null || candidate.terminal) {
                continue;
            }
            String state = candidate.state;
            boolean running = false;
            boolean waiting = false;
            for (Request request : requests) {
                if (request.decision != candidate) {
                    continue;
                }
                running |= !request.pending.isEmpty();
                waiting |= request.waitingConsent || request.wakeAt > 0L;
                // Only wakes with a scheduled timer count toward the next retry time; a request
                // parked without a timer adds nothing here.
                if (request.wake != null && request.wakeAt > 0L) {
                    nextAt = nextAt == 0L ? request.wakeAt : Math.min(nextAt, request.wakeAt);
                }
            }
            if (running) {
                state = "running";
            } else if (waiting) {
                state = "waiting";
            }
            // 状态优先级更高者胜出；同级取更早创建的决策。
            if (selected == null || rank(state) > rank(selectedState)
                    || rank(state) == rank(selectedState) && candidate.createdAt < selected.createdAt) {
                selected = candidate;
                selectedState = state;
            }
            // The decision's own scheduled time, such as the reward trigger's now plus 3000, also
            // feeds the earliest next retry.
            if (candidate.wakeAt > 0L) {
                nextAt = nextAt == 0L ? candidate.wakeAt : Math.min(nextAt, candidate.wakeAt);
            }
        }
        // With no live decision the state falls back to exhausted, then disabled when frozen but
        // background loading is not allowed, then idle.
        if (selected == null) {
            if (diagnosticExhausted) {
                selectedState = "exhausted";
            } else if (modeFrozen && !backgroundAllowed()) {
                selectedState = "disabled";
            } else {
                selectedState = "idle";
            }
        }
        snapshot.put("sdk_recovery_state", selectedState);
        if (selected != null) {
            snapshot.put("sdk_load_decision_id", selected.id);
            if (selected.reason != null) {
                snapshot.put("sdk_recovery_block_reason", selected.reason);
            }
        }
        if (nextAt > 0L) {
            // Remaining delay, clamped to zero when the wake time has already passed.
            snapshot.put("sdk_next_retry_in_ms", Math.max(0L, nextAt - now()));
        }
        return snapshot;
    }

    /**
     * running ranks 3, waiting 2, and every other state, including null, 1.
     */
    private static int rank(String state) {
        return "running".equals(state) ? 3 : "waiting".equals(state) ? 2 : 1;
    }

    /**
     * Records a state change on the decision and, if record returns params, adds the diagnostic
     * snapshot and request identifiers and sends one load-decision event. A null decision or null
     * params sends nothing.
     */
    private void decision(LoadDecision decision, String state, String reason, AdContext context,
                          String adUnitId, long nextAt, boolean terminal) {
        if (decision == null) {
            return;
        }
        Map<String, Object> params = decision.record(state, reason, context == null ? null : context.mid,
                adUnitId, nextAt, now(), terminal);
        if (params == null) {
            return;
        }
        Map<String, Object> snapshot = diagnosticSnapshot();
        // The snapshot's selected decision id is dropped because this event belongs to decision,
        // which may not be the one the snapshot selected.
        snapshot.remove("sdk_load_decision_id");
        params.putAll(snapshot);
        params.put("sdk_ad_type", adType);
        if ("consent".equals(reason)) {
            params.put("sdk_can_request_ads", 0);
        }
        if (context != null) {
            if (context.requestId != null) {
                params.put("sdk_ad_request_id", context.requestId);
            }
            if (context.preloadId != null) {
                params.put("sdk_preload_id", context.preloadId);
            }
            // A context dispatched under another decision is linked through
            // sdk_related_decision_id instead of being attributed to this one.
            if (context.loadDecisionId != null && !context.loadDecisionId.equals(decision.id)) {
                params.put("sdk_related_decision_id", context.loadDecisionId);
            }
        }
        // A merge with no context still points at the decision it merged into: the public
        // request's, else the preload's, else the current flow's.
        if ("merged".equals(state) && !params.containsKey("sdk_related_decision_id")) {
            Request active = publicRequest != null ? publicRequest : preloadRequest;
            LoadDecision related = active != null ? active.decision : flowCreationDecision;
            if (related != null && related != decision) {
                params.put("sdk_related_decision_id", related.id);
            }
        }
        if ("exhausted".equals(state)) {
            diagnosticExhausted = true;
        }
        if ("dispatched".equals(state)) {
            diagnosticExhausted = false;
        }
        // A failed analytics call is logged and dropped so diagnostics cannot break the load path.
        try {
            GarlelioGAManager.getInstance().trackLoadDecision(params);
        } catch (RuntimeException e) {
            Logger.w("AdTypeController", "Load diagnostic dropped: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Fills the decision's retry fields from the request, then records the state. A step retry
     * counts step.retry with limit 2 on the RETRY lane. A round retry counts the flow or request
     * retry index with limit 10 in v2, unless game-controlled mode has seen a host load but no
     * success, where no limit is set.
     */
    private void decision(Request request, String state, String reason, AdContext context,
                          String adUnitId, long nextAt) {
        boolean stepRetry = request.step != null && request.step.retry > 0;
        request.decision.retryScope = stepRetry ? "step" : "round";
        request.decision.retryIndex = stepRetry ? request.step.retry
                : request.flow != null ? request.flow.retryIndex : request.retryIndex;
        Integer retryLimit = null;
        if (stepRetry) {
            if (request.step.lane == AdRouteStateManager.Flow.Lane.RETRY) {
                retryLimit = 2;
            }
        } else if (v2 && (!gameControlled || !hostLoadSeen || everSucceeded)) {
            retryLimit = 10;
        }
        request.decision.retryLimit = retryLimit;
        // When only a unit id is known, a throwaway context carrying the plan's mid is built so
        // the event still names the mediation.
        AdContext subject = context;
        if (context == null && adUnitId != null && request.plan != null) {
            subject = new AdContext(adType);
            subject.mid = request.plan.mediation.mid;
        }
        decision(request.decision, state, reason, subject, adUnitId, nextAt, false);
    }

    /**
     * Closes a decision as terminal with no context, unit or next time.
     */
    private void endDecision(LoadDecision decision, String state, String reason) {
        decision(decision, state, reason, null, null, 0L, true);
    }

    /**
     * Names the first failed request precondition: SDK not initialized, then no valid activity,
     * and otherwise background.
     */
    private String environmentReason() {
        if (!MediationSdkManager.getInstance().isInitialized()) {
            return "not_initialized";
        }
        if (!AdManager.isActivityValid(AdManager.getInstance().getCurrentActivity())) {
            return "activity_unavailable";
        }
        return "background";
    }

    /**
     * Ends any earlier reward decision as replaced and schedules a new one due three seconds from
     * now; preloadIfEnabled or preloadWithoutActivity later consumes it.
     */
    void scheduleRewardDiagnostic() {
        endDecision(rewardDecision, "cancelled", "replaced");
        rewardDecision = new LoadDecision(REWARD_THREE_SECONDS, now());
        decision(rewardDecision, "scheduled", "trigger_delay", null, null, now() + 3000L, false);
    }

    /**
     * Ends the pending reward decision when the show stops before the three-second trigger.
     */
    void cancelRewardDiagnostic() {
        endDecision(rewardDecision, "cancelled", "show_ended_before_trigger");
        rewardDecision = null;
    }

    /**
     * Refreshes the strategy, then does the check through ThreadUtil.callOnMainThread. An empty
     * cache with nothing showing asks for recovery; otherwise v2 restarts parked refill timers.
     * Returns true only when a display candidate passes the readiness gate and frequency rules,
     * and reports a readiness event either way.
     */
    public boolean isReady() {
        StrategyManager.getInstance().refreshIfExpired();
        return ThreadUtil.callOnMainThread(() -> {
            DisplayFrequencyController.Snapshot snapshot =
                    AdManager.getInstance().displayFrequency.snapshot(
                            StrategyManager.getInstance().current());
            reconcileCaches();
            if (showing == null && unitStore.loadedByValue(null).isEmpty()) {
                recoverIfNeeded(false);
            } else if (v2 && backgroundAllowed()) {
                resumePausedRefill();
            }
            List<DisplayFrequencyController.Hit> displayHits = new ArrayList<>();
            AdContext candidate = readinessGate(snapshot) ? displayCandidate(snapshot, displayHits) : null;
            AdContext context = candidate;
            // A blank context stands in for the event parameters when no candidate exists, so the
            // not-ready event still has a shape.
            if (context == null) {
                context = new AdContext(adType);
            }
            GarlelioGAManager.getInstance().trackAdIsReady(readyEventParams(context), candidate != null,
                    context.requestId,
                    candidate == null ? notReadyReason(snapshot, displayHits) : null,
                    candidate == null ? 0d : candidate.loadedRevenue);
            return candidate != null;
        }, false, 2000L);
    }

    /**
     * Readiness events add the refill snapshot to the normal ad event fields.
     */
    private Map<String, Object> readyEventParams(AdContext context) {
        Map<String, Object> params = adEventParams(context);
        params.putAll(diagnosticSnapshot());
        return params;
    }

    /**
     * Picks the first not-ready cause, in order: SDK not initialized or no app context, consent,
     * any frequency hit or the daily display limit, then loading when any unit is in flight, else
     * no_cache.
     */
    private String notReadyReason(DisplayFrequencyController.Snapshot snapshot,
                                  List<DisplayFrequencyController.Hit> displayHits) {
        if (!MediationSdkManager.getInstance().isInitialized()) {
            return "not_initialized";
        }
        Context applicationContext = GarleLioContextManager.getInstance().getApplicationContext();
        if (applicationContext == null) {
            return "not_initialized";
        }
        if (!ConsentManager.getInstance().canLoadAds(applicationContext)) {
            return "consent";
        }
        if (!displayHits.isEmpty() || AdManager.getInstance()
                .isDailyDisplayLimitReached(snapshot.strategy)) {
            return "display_limit";
        }
        return unitStore.hasState(UnitState.LOADING) ? "loading" : "no_cache";
    }

    /**
     * Passes only when the SDK is initialized, an application context exists, consent allows ad
     * loading, and the daily display limit is not reached.
     */
    private boolean readinessGate(DisplayFrequencyController.Snapshot snapshot) {
        Context applicationContext = GarleLioContextManager.getInstance().getApplicationContext();
        return MediationSdkManager.getInstance().isInitialized()
                && applicationContext != null
                && ConsentManager.getInstance().canLoadAds(applicationContext)
                && !AdManager.getInstance().isDailyDisplayLimitReached(snapshot.strategy);
    }

    /**
     * Returns the best cache with no unit-level frequency hit, or null, and adds every hit to hits
     * for reporting. A type-level hit makes returnFirst false, so no cache is returned but unit
     * hits are still gathered.
     */
    private AdContext displayCandidate(DisplayFrequencyController.Snapshot snapshot,
                                       List<DisplayFrequencyController.Hit> hits) {
        reconcileCaches();
        DisplayFrequencyController controller =
                AdManager.getInstance().displayFrequency;
        hits.addAll(controller.evaluateType(snapshot, adType));
        boolean returnFirst = hits.isEmpty();
        for (AdContext context : sortedCaches()) {
            List<DisplayFrequencyController.Hit> unitHits =
                    controller.evaluateUnit(
                            snapshot, adType, context.mid, context.adUnitId);
            if (returnFirst && unitHits.isEmpty()) {
                return context;
            }
            hits.addAll(unitHits);
        }
        return null;
    }

    /**
     * Asks the route state for the mediation it currently targets among this type's sorted
     * mediations; null without a strategy.
     */
    private StrategyPackage.Mediation currentMediation() {
        StrategyPackage sp = StrategyManager.getInstance().current();
        return sp == null ? null : probe.currentMediation(
                adType, sp.sortedMediationsFor(adType));
    }

    /**
     * Best valid cache after reconciliation, or null when none remains.
     */
    private AdContext findReadyCtx() {
        reconcileCaches();
        List<AdContext> caches = sortedCaches();
        return caches.isEmpty() ? null : caches.get(0);
    }

    private List<AdContext> sortedCaches() {
        List<AdContext> caches = unitStore.loadedByValue(null);
        // 按 effectiveEcpm 降序；价格相同时 cacheSequence 小者优先。
        Collections.sort(caches, (a, b) -> {
            int byEcpm = Double.compare(b.effectiveEcpm, a.effectiveEcpm);
            return byEcpm == 0 ? Long.compare(a.cacheSequence, b.cacheSequence)
                    : byEcpm;
        });
        return caches;
    }

    /**
     * Zero means no limit. The cap applies only under newProbe with a type config, and negative
     * settings clamp to zero.
     */
    private int capacity() {
        StrategyPackage sp = StrategyManager.getInstance().current();
        return !newProbe || sp == null || sp.adTypeConfig == null ? 0
                : Math.max(0, sp.adTypeConfig.integer(adType, "max_cache_size"));
    }

    /**
     * Example: capacity 2 with two loaded caches is full; capacity 0 is never full.
     */
    private boolean cacheFull() {
        int capacity = capacity();
        return capacity > 0 && unitStore.loadedByValue(null).size() >= capacity;
    }

    /**
     * All non-null unit ids across this type's mediations in the current strategy, used to decide
     * whether a cache still belongs to it.
     */
    private Set<String> cacheUnitIds(StrategyPackage sp) {
        Set<String> ids = new HashSet<>();
        for (StrategyPackage.Mediation mediation : sp.sortedMediationsFor(adType)) {
            if (mediation.adUnits == null) {
                continue;
            }
            for (StrategyPackage.AdUnit unit : mediation.adUnits) {
                if (unit != null) {
                    ids.add(unit.adUnitId);
                }
            }
        }
        return ids;
    }

    private void reconcileCaches() {
        reconcileCaches(true);
    }

    /**
     * Evicts loaded caches that left the strategy, no longer match its platform and units, or are
     * no longer ready at the mediation layer, then optionally trims to capacity. Any eviction
     * triggers an armed recovery. A null strategy leaves the store untouched.
     */
    private void reconcileCaches(boolean trim) {
        StrategyPackage sp = StrategyManager.getInstance().current();
        if (sp == null) {
            return;
        }
        Set<String> ids = cacheUnitIds(sp);
        boolean changed = false;
        // Recovery reason stays other unless at least one eviction came from a strategy change.
        String removedBy = "other";
        for (AdContext context : unitStore.loadedByValue(null)) {
            String reason = !ids.contains(context.adUnitId)
                    || !compatibleUnit(context, sp)
                    ? "strategy_removed" : !MediationSdkManager.getInstance()
                    .isReady(context.adUnitId, adType) ? "not_ready" : null;
            if (reason == null) {
                // A cache that is still valid clears its base mid from shownMids, so a healthy
                // base cache does not count as exposed.
                retireRefillBaseline(context);
                continue;
            }
            unitStore.removeIf(context, UnitState.LOADED);
            // A cache dropped for not being ready marks its base mid as needing refill.
            if ("not_ready".equals(reason)) {
                markBaseRefillPending(context);
            }
            if ("strategy_removed".equals(reason)) {
                removedBy = "strategy_changed";
            }
            GarlelioGAManager.getInstance().trackCacheEvicted(
                    cacheEventParams(context, adCtxParams(context)), reason,
                    diagnosticCacheCount());
            changed = true;
        }
        if (trim) {
            trimCaches();
        }
        updateCacheWake();
        if (changed) {
            recoverIfNeeded(true, removedBy);
        }
    }

    /**
     * Keeps only the capacity best caches by value and evicts the rest. Example: capacity 2 and
     * caches worth 3.0, 2.0 and 1.0 evicts the 1.0 cache. Capacity 0 trims nothing.
     */
    private void trimCaches() {
        int capacity = capacity();
        List<AdContext> caches = sortedCaches();
        if (capacity <= 0) {
            return;
        }
        for (int i = capacity; i < caches.size(); i++) {
            AdContext extra = caches.get(i);
            unitStore.removeIf(extra, UnitState.LOADED);
            GarlelioGAManager.getInstance().trackCacheEvicted(
                    cacheEventParams(extra, adCtxParams(extra)), "capacity",
                    diagnosticCacheCount());
        }
    }

    /**
     * Passes the highest value among the showing ad and all caches as the observed price when
     * asking the route state for this type's probe price; null without a strategy.
     */
    private Double currentPrice() {
        StrategyPackage sp = StrategyManager.getInstance().current();
        if (sp == null) {
            return null;
        }
        Double observed = showing == null ? null : showing.effectiveEcpm;
        for (AdContext ready : sortedCaches()) {
            observed = observed == null ? ready.effectiveEcpm
                    : Math.max(observed, ready.effectiveEcpm);
        }
        return probe.probePrice(adType, sp.sortedMediationsFor(adType), observed,
                strategyKey(sp));
    }

    /**
     * Feeds a displayed ad's value back to the probe, but only under newProbe and only when the ad
     * was requested under the current strategy key.
     */
    void onDisplayed(AdContext context) {
        StrategyPackage sp = StrategyManager.getInstance().current();
        if (!newProbe || sp == null
                || !strategyKey(sp).equals(context.probeStrategyKey)) {
            return;
        }
        probe.probePrice(adType, sp.sortedMediationsFor(adType),
                context.effectiveEcpm, context.probeStrategyKey);
    }

    /**
     * Identity of a strategy for staleness checks; a null strategy maps to an empty key.
     */
    private static String strategyKey(StrategyPackage sp) {
        return sp == null ? "" : sp.executionKey();
    }

    public void preloadIfEnabled(Activity activity, String reason) {
        preloadIfEnabled(activity, reason, null);
    }

    private void preloadIfEnabled(Activity activity, String reason, CloseOpportunity closeOpp) {
        preloadIfEnabled(activity, reason, closeOpp, null);
    }

    /**
     * Core preload entry, run on the main thread. Freezes the mode if needed, picks or reuses the
     * decision, and after the consent check either starts the preload, parks it in v2 until the
     * environment allows requests, or ends the decision as a no-op. A showLease that already has a
     * live refill stops the attempt.
     */
    private void preloadIfEnabled(Activity activity, String reason, CloseOpportunity closeOpp,
                                  AdContext showLease) {
        ThreadUtil.runOnMainThread(() -> {
            if (!modeFrozen) {
                onRequestReady();
            }
            // reward_3s 复用已排程的诊断决策。
            LoadDecision decision = REWARD_THREE_SECONDS.equals(reason) && rewardDecision != null
                    ? rewardDecision : new LoadDecision(reason, now());
            if (REWARD_THREE_SECONDS.equals(reason)) {
                rewardDecision = null;
            }
            if (!preloadAllowed(reason)) {
                endDecision(decision, "noop",
                        gameControlled && !hostLoadSeen ? "load_not_qualified" : "preload_disabled");
                return;
            }
            // In v2, an already parked preload absorbs a new trigger, except a close opportunity,
            // which needs its own flow to pass on admission.
            if (v2 && closeOpp == null && preloadRequest != null && preloadRequest.wakeAt > 0) {
                endDecision(decision, "merged", "inflight");
                return;
            }
            if (v2) {
                recoveryArmed = true;
            }
            ConsentManager.getInstance().ensureCanRequestAds(activity,
                    "preload:" + adType + ":" + reason, false, (ok, msg) ->
                            ThreadUtil.runOnMainThread(() -> {
                                if (showLease != null && hasShowRefill(showLease)) {
                                    return;
                                }
                                if (ok && AdManager.getInstance().canRequestNow()) {
                                    startPreload(reason, closeOpp, decision, showLease);
                                } else if (v2 && preloadAllowed(reason)) {
                                    parkPreload(reason, closeOpp, decision, showLease);
                                } else {
                                    endDecision(decision, "noop", !ok ? "consent" : environmentReason());
                                }
                            }));
        });
    }

    private void parkPreload(String trigger, CloseOpportunity closeOpp) {
        parkPreload(trigger, closeOpp, new LoadDecision(trigger, now()));
    }

    private void parkPreload(String trigger, CloseOpportunity closeOpp, LoadDecision decision) {
        parkPreload(trigger, closeOpp, decision, null);
    }

    /**
     * Holds a v2 preload until the environment is ready. Any active public, preload or flow
     * request absorbs it. Under newProbe a flow is started, since execute parks flow steps on its
     * own; otherwise a request is stored and scheduleWake handles consent and environment.
     */
    private void parkPreload(String trigger, CloseOpportunity closeOpp, LoadDecision decision,
                             AdContext showLease) {
        if (publicRequest != null || preloadRequest != null || flow != null) {
            endDecision(decision, "merged", "inflight");
            return;
        }
        if (newProbe) {
            startFlow(true, trigger, null, false, closeOpp, decision, showLease);
            return;
        }
        Request request = new Request(true, trigger, 0);
        if (showLease != null) {
            request.showLease = showLease;
        }
        request.decision = decision;
        preloadRequest = request;
        // wakeAt must be above zero, because that is what marks the request as parked to
        // scheduleWake, isWaitingRefill and resumePausedRefill.
        preloadRequest.wakeAt = Math.max(1L, now());
        scheduleWake(preloadRequest);
    }

    /**
     * Handles triggers that arrive with no usable activity: v2 parks the preload when the trigger
     * is allowed; otherwise the decision ends as activity_unavailable.
     */
    void preloadWithoutActivity(String trigger) {
        LoadDecision decision = REWARD_THREE_SECONDS.equals(trigger) && rewardDecision != null
                ? rewardDecision : new LoadDecision(trigger, now());
        if (REWARD_THREE_SECONDS.equals(trigger)) {
            rewardDecision = null;
        }
        if (v2 && preloadAllowed(trigger)) {
            parkPreload(trigger, null, decision);
        } else {
            endDecision(decision, "noop", "activity_unavailable");
        }
    }

    /**
     * Routes a trigger to the activity or no-activity path depending on whether the current
     * activity is valid.
     */
    private void preloadIfEnabledCurrent(String reason) {
        Activity activity = AdManager.getInstance().getCurrentActivity();
        if (AdManager.isActivityValid(activity)) {
            preloadIfEnabled(activity, reason);
        } else {
            preloadWithoutActivity(reason);
        }
    }

    /**
     * backgroundAllowed returns false for a null strategy, so sp is non-null in the legacy branch.
     * Legacy mode defers to the strategy's trigger list; v2 allows a fixed set. Example: reward_3s
     * is allowed for the reward type but not for interstitial.
     */
    private boolean preloadAllowed(String trigger) {
        StrategyPackage sp = StrategyManager.getInstance().current();
        if (!backgroundAllowed()) {
            return false;
        }
        if (!v2) {
            return sp.global.preload.hasTrigger(SHOW_TIMEOUT_REFILL.equals(trigger)
                    ? "show_fail" : trigger);
        }
        return "inited".equals(trigger)
                || ("reward".equals(adType)
                && (REWARD_THREE_SECONDS.equals(trigger)
                || SHOW_TIMEOUT_REFILL.equals(trigger)))
                || ("interstitial".equals(adType)
                && INTERSTITIAL_CLOSED.equals(trigger))
                || RECOVERY.equals(trigger)
                || "first_load".equals(trigger);
    }

    private void startPreload(String trigger, CloseOpportunity closeOpp) {
        startPreload(trigger, closeOpp, new LoadDecision(trigger, now()));
    }

    private void startPreload(String trigger, CloseOpportunity closeOpp, LoadDecision decision) {
        startPreload(trigger, closeOpp, decision, null);
    }

    /**
     * Re-checks permission, request environment and daily limit, replaces any existing preload,
     * then starts a flow under newProbe or executes a standalone preload request.
     */
    private void startPreload(String trigger, CloseOpportunity closeOpp, LoadDecision decision,
                              AdContext showLease) {
        if (!preloadAllowed(trigger) || !AdManager.getInstance().canRequestNow()
                || AdManager.getInstance().isDailyDisplayLimitReached()) {
            endDecision(decision, "noop", AdManager.getInstance().isDailyDisplayLimitReached()
                    ? "display_limit" : "preload_disabled");
            return;
        }
        cancelPreload("new_opportunity");
        if (newProbe) {
            startFlow(true, trigger, null, false, closeOpp, decision, showLease);
        } else {
            Request request = new Request(true, trigger, 0);
            if (showLease != null) {
                request.showLease = showLease;
            }
            request.decision = decision;
            preloadRequest = request;
            execute(preloadRequest);
        }
    }

    /**
     * Ends the preload round and decision with a reason mapped from the cancel cause, stops its
     * timers, and seals its probe plan only when that plan came from a probe round above zero.
     */
    private void cancelPreload(String reason) {
        Request old = preloadRequest;
        if (old != null) {
            endPreloadRound("disabled".equals(reason)
                    ? "disabled" : "replaced");
        }
        preloadRequest = null;
        if (old == null) {
            return;
        }
        endDecision(old.decision, "cancelled", "strategy_changed".equals(reason) ? reason
                : "disabled".equals(reason) ? "preload_disabled" : "replaced");
        cancelTimers(old);
        if (old.plan != null && old.plan.round > 0) {
            probe.sealRequest(adType, old.plan);
        }
        Logger.adFlow(adType, "preload cancelled generation=" + old.generation
                + ", reason=" + reason);
    }

    /**
     * Runs one request batch. It validates the request and strategy, chooses a plan, decides for
     * each unit whether to reuse a cache, merge, skip, defer or launch, dispatches the launched
     * units under one request id, and lets settle decide what happens next.
     */
    private void execute(Request request) {
        StrategyManager.getInstance().refreshIfExpired();
        // Stale requests, such as a replaced preload whose timer fired late, stop here.
        if (!isCurrent(request)) {
            return;
        }
        StrategyPackage sp = StrategyManager.getInstance().current();
        if (!requestAllowed(request)) {
            endWithoutRequest(request, -1,
                    "Request prerequisites not satisfied");
            return;
        }
        // v2 preloads and flow steps that already requested are parked for a wake instead of
        // failing; the daily display limit always ends the request.
        if (!AdManager.getInstance().canRequestNow() || AdManager.getInstance().isDailyDisplayLimitReached()) {
            if (((v2 && request.preload)
                    || (request.flow != null && request.flow.hadRequest))
                    && !AdManager.getInstance().isDailyDisplayLimitReached()) {
                request.wakeAt = Math.max(1L, now());
                scheduleWake(request);
            } else {
                endWithoutRequest(request, -1,
                        "Request prerequisites not satisfied");
            }
            return;
        }
        reconcileCaches();
        // A flow stops once the cache is full, since further steps could only be trimmed away.
        if (request.flow != null && cacheFull()) {
            stopFullFlow();
            return;
        }

        AdRouteStateManager.RequestPlan plan = request.plan;
        if (plan == null) {
            plan = probe.previewRequest(adType, sp.sortedMediationsFor(adType));
        }
        // A plan whose mid is no longer in the strategy, or that belongs to an older route state,
        // ends the request with code -10.
        if (plan == null || !strategyContainsMid(sp, plan.mediation.mid)
                || !probe.isCurrentStrategy(plan)) {
            endWithoutRequest(request, -10, "No candidates");
            return;
        }
        request.plan = plan;
        request.retryBackoff = false;
        if (request.preload) {
            preparePreloadRound(plan.mediation);
        }

        List<StrategyPackage.AdUnit> units = plan.mediation.adUnits;
        List<Integer> launch = new ArrayList<>();
        long now = now();
        // Flow requests take admission from the flow, so a flow admitted once skips the entry
        // interval checks for its later steps.
        boolean admitted = request.flow == null ? request.admitted : request.flow.admitted;
        // Example: a 10 s global interval, last batch at 100,000 ms and now 105,000 ms makes the
        // check true for an unadmitted request or a frequency resume.
        boolean checkRequestInterval = (!admitted || request.frequencyResume)
                && lastRequestTsMs != 0
                && lastRequestTsMs + sp.globalMinRequestIntervalSeconds() * 1000L > now;
        if (request.flow != null && request.flow.entryRejected) {
            checkRequestInterval = true;
        }
        // A frequency resume retries only the units it deferred earlier, leaving the other units
        // of the plan alone.
        Set<String> resumedUnits = request.deferredUnits.isEmpty() ? null
                : new HashSet<>(request.deferredUnits);
        request.deferredUnits.clear();
        request.frequencyWakeAt = 0L;
        for (int i = 0; units != null && i < units.size(); i++) {
            StrategyPackage.AdUnit unit = units.get(i);
            if (unit == null || unit.adUnitId == null
                    || resumedUnits != null && !resumedUnits.contains(unit.adUnitId)) {
                continue;
            }
            StrategyPackage.AdUnit strategyUnit =
                    findUnit(sp, plan.mediation.mid, unit.adUnitId);
            if (strategyUnit == null) {
                continue;
            }
            UnitSlot slot = unitStore.get(unit.adUnitId);
            // An existing cache satisfies the unit without a network request and marks the request
            // successful.
            if (slot != null && slot.state == UnitState.LOADED) {
                if (request.preload) {
                    preloadRound.skipped(unit.adUnitId, "cache_hit",
                            "沿用已有缓存，本轮未请求");
                }
                decision(request, "noop", "cache_satisfied",
                        slot.ctx, unit.adUnitId, 0L);
                succeed(request, slot.ctx);
                continue;
            }
            // A unit still loading under an incompatible strategy blocks the request;
            // resumeBlockedUnit re-executes it once that load ends.
            if (slot != null && slot.state == UnitState.LOADING && !compatibleUnit(slot.ctx, sp)) {
                request.blockedUnits.add(unit.adUnitId);
                decision(request, "noop", "inflight", slot.ctx,
                        unit.adUnitId, 0L);
                continue;
            }
            // A compatible in-flight load is joined instead of repeated; the request waits for its
            // result through pending.
            if (slot != null && slot.state == UnitState.LOADING) {
                decision(request, "merged", "inflight", slot.ctx,
                        unit.adUnitId, 0L);
                if (request.preload) {
                    preloadRound.join(slot.ctx);
                }
                request.pending.add(slot.ctx);
                request.hadRequest = true;
                if (request.flow != null) {
                    request.flow.hadRequest = true;
                }
                continue;
            }
            if (request.preload && (strategyUnit.adLoad == null || !strategyUnit.adLoad.preload)) {
                if (request.preload) {
                    preloadRound.skipped(unit.adUnitId, "preload_disabled", "Unit 未启用预加载");
                }
                decision(request, "noop", "preload_disabled", null, unit.adUnitId, 0L);
                continue;
            }
            // Per-unit retry time set by resumeShowRetry. The unit stays deferred until that time,
            // and the smallest such time becomes the request's wake.
            Long locallyDeferredUntil = request.retryNotBefore.get(unit.adUnitId);
            if (locallyDeferredUntil != null && locallyDeferredUntil > now) {
                request.deferredUnits.add(unit.adUnitId);
                request.frequencyWakeAt = request.frequencyWakeAt == 0L ? locallyDeferredUntil
                        : Math.min(request.frequencyWakeAt, locallyDeferredUntil);
                decision(request, "deferred", "retry_backoff",
                        null, unit.adUnitId, locallyDeferredUntil);
                continue;
            }
            request.retryNotBefore.remove(unit.adUnitId);
            // The unit is on screen. A v2 rewarded preload waits in waitingShows until
            // resumeShowRefill moves the unit to deferred; every other request skips it.
            AdContext blockingShow = blockingShow(request, unit.adUnitId);
            if (blockingShow != null) {
                if (v2 && request.preload && "reward".equals(adType)) {
                    request.waitingShows.put(unit.adUnitId, blockingShow);
                    decision(request, "deferred", "showing", null,
                            unit.adUnitId, 0L);
                } else {
                    if (request.preload) {
                        preloadRound.skipped(unit.adUnitId, "showing", "广告正在展示");
                    }
                    decision(request, "noop", "showing", null,
                            unit.adUnitId, 0L);
                }
                continue;
            }
            Long lastLoad = lastLoadTsByAdUnit.get(unit.adUnitId);
            long intervalMs = strategyUnit.adLoad == null ? 0L
                    : Math.max(0, strategyUnit.adLoad.minInterval) * 1000L;
            // Throttled when the global interval applies, or when a non-exempt request hits the
            // unit's minInterval. Example: minInterval 5 s and the last load 3 s ago throttles an
            // unadmitted request.
            if (checkRequestInterval
                    || !(admitted && !request.checkEntryUnit && !request.frequencyResume)
                    && lastLoad != null && lastLoad + intervalMs > now) {
                request.errorCode = -11;
                request.errorMessage = "Request throttled";
                if (request.preload) {
                    preloadRound.skipped(unit.adUnitId, "freq_cap", "Request throttled");
                }
                // v2 preloads defer to the later of the global and unit ready times. Example: last
                // batch 100,000 ms with a 10 s interval, last unit load 104,000 ms with 5 s, now
                // 105,000 ms: nextAt is 110,000 and the reason is request_and_unit_interval.
                if (v2 && request.preload
                        && (request.flow == null || !request.flow.entryRejected)) {
                    long requestReady = lastRequestTsMs
                            + sp.globalMinRequestIntervalSeconds() * 1000L;
                    long unitReady = lastLoad == null
                            ? 0L : lastLoad + intervalMs;
                    long nextAt = Math.max(now + 1,
                            Math.max(requestReady, unitReady));
                    String reason = checkRequestInterval
                            ? lastLoad != null && unitReady > now
                            ? "request_and_unit_interval"
                            : "request_interval"
                            : "unit_interval";
                    decision(request, "deferred", reason,
                            null, unit.adUnitId, nextAt);
                    request.deferredUnits.add(unit.adUnitId);
                    request.frequencyWakeAt = request.frequencyWakeAt == 0L
                            ? nextAt : Math.min(request.frequencyWakeAt, nextAt);
                    Logger.adFlow(adType, "preload deferred unit="
                            + unit.adUnitId + ", nextAt=" + nextAt);
                } else {
                    // Without deferral the unit is dropped. The flow records throttling, and a
                    // global-interval hit also marks the flow's entry as rejected.
                    if (request.flow != null) {
                        request.flow.throttled = true;
                        if (checkRequestInterval) {
                            request.flow.entryRejected = true;
                        }
                    }
                    // A public request rejected at entry revokes the close opportunity's
                    // admission, so the close preload cannot inherit it.
                    if (checkRequestInterval && !request.preload
                            && closeOpportunity != null
                            && closeOpportunity.generation == flowGeneration) {
                        closeOpportunity.admitted = false;
                    }
                    String reason = checkRequestInterval
                            ? "request_interval"
                            : "unit_interval";
                    decision(request, "noop", reason,
                            null, unit.adUnitId, 0L);
                }
                continue;
            }
            launch.add(i);
        }

        // Standalone round-zero plans must be committed to the route state first; a refusal clears
        // the plan and retries on the next main-thread turn.
        if (!launch.isEmpty()) {
            if (request.flow == null && plan.round == 0
                    && !probe.commitRequest(adType, plan, request.trigger)) {
                // 提交被拒时清空计划，下一帧按最新状态重新执行。
                request.plan = null;
                ThreadUtil.postOnMainThread(() -> execute(request));
                return;
            }
            request.admitted = true;
            if (request.flow != null) {
                request.flow.admitted = true;
                request.flow.hadRequest = true;
            }
            // Stamped once per launched batch, so all units of a batch count as one request for
            // the global interval.
            lastRequestTsMs = now;
            // A public flow launch under the same strategy and generation admits the close
            // opportunity for the close preload that follows.
            if (!request.preload
                    && closeOpportunity != null
                    && closeOpportunity.generation == flowGeneration
                    && request.flow != null
                    && closeOpportunity.strategyKey.equals(strategyKey(sp))) {
                closeOpportunity.admitted = true;
            }
            String requestId = (request.preload ? "preload_" : "req_")
                    + UUID.randomUUID();
            List<AdContext> launching = new ArrayList<>();
            for (Integer unitIndex : launch) {
                int index = unitIndex;
                StrategyPackage.AdUnit unit = units.get(index);
                AdContext context = AdContext.of(adType,
                        plan.mediation, unit, index);
                context.refillShowSource = request.showLease;
                // A load for the unit of a timed-out show is remembered as the retry target, so a
                // later close can resume it.
                if (request.showLease != null && request.showLease.showTimedOut
                        && unit.adUnitId.equals(request.showLease.adUnitId)) {
                    request.retryShowTarget = context;
                    if (request.flow != null) {
                        flowRefillPlaybackSource = context;
                    }
                }
                context.strategyAttribution =
                        StrategyAttribution.fromStrategy(sp);
                context.strategySnapshot = request.strategySnapshot;
                context.requestStartedAt = now();
                context.loadDecisionId = request.decision.id;
                context.loadPlacement = request.position;
                context.requestId = requestId;
                context.fromPreload = request.preload;
                if (request.preload) {
                    context.preloadId = preloadRound.start();
                    preloadRound.join(context);
                }
                context.probeRound = plan.round;
                context.probeStrategyKey = plan.strategyKey;
                // Slot, latest-request entry and pending set are all written before any load
                // starts, so each callback finds its context already registered.
                lastLoadTsByAdUnit.put(unit.adUnitId, now);
                unitStore.put(unit.adUnitId,
                        new UnitSlot(UnitState.LOADING, context));
                latestRequests.put(unit.adUnitId, context);
                request.pending.add(context);
                request.hadRequest = true;
                launching.add(context);
                if (request.flow == null) {
                    probe.notePending(adType, plan, index);
                }
            }
            // Requesting a mid clears its shown mark, except a base mid under newProbe, whose mark
            // is managed by the refill baseline helpers.
            if (!newProbe || !"base".equals(plan.mediation.probeRole)) {
                shownMids.remove(plan.mediation.mid);
            }
            // Only standalone requests get the batch timeout; flow steps rely on the per-unit
            // timers.
            if (request.flow == null && request.timeout == null) {
                startTimeout(request, UNIT_LOAD_TIMEOUT_MS);
            }
            // Dispatch happens after all bookkeeping, so the dispatched event and the mediation
            // load see the final request state.
            for (AdContext context : launching) {
                decision(request, "dispatched", "none",
                        context, context.adUnitId, 0L);
                GarlelioGAManager.getInstance().trackAdRequested(
                        adCtxParams(context), requestId);
                triggerUnitLoad(
                        AdManager.getInstance().getCurrentActivity(), context);
            }
        }
        // A standalone plan is sealed unless units are still deferred or waiting on a show, which
        // need the plan again.
        if (request.flow == null) {
            if (request.deferredUnits.isEmpty()
                    && request.waitingShows.isEmpty()) {
                probe.sealRequest(adType, plan);
            }
            // Covers merged-only batches, which launched nothing above but still wait on pending
            // loads.
            if (!request.pending.isEmpty() && request.timeout == null) {
                startTimeout(request, UNIT_LOAD_TIMEOUT_MS);
            }
        }
        // After a close resumed a show retry, deferred units wake at their earliest frequency
        // time.
        if (request.closeRetryResumed
                && !request.deferredUnits.isEmpty()) {
            request.wakeAt = request.frequencyWakeAt;
            scheduleWake(request);
        }
        settle(request);
    }

    private boolean strategyContainsMid(StrategyPackage sp, String mid) {
        for (StrategyPackage.Mediation mediation : sp.sortedMediationsFor(adType)) {
            if (mid.equals(mediation.mid)) {
                return true;
            }
        }
        return false;
    }

    private StrategyPackage.AdUnit findUnit(StrategyPackage sp, String mid, String adUnitId) {
        for (StrategyPackage.Mediation mediation : sp.sortedMediationsFor(adType)) {
            if (!mid.equals(mediation.mid) || mediation.adUnits == null) {
                continue;
            }
            for (StrategyPackage.AdUnit unit : mediation.adUnits) {
                if (unit != null && adUnitId.equals(unit.adUnitId)) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Starts two timers and the mediation load. The fill timer only reports a timeout failure
     * once. The 60-second timer fails the unit and frees its slot. execute must have put this
     * context's LOADING slot in the store first.
     */
    private void triggerUnitLoad(Activity activity, AdContext context) {
        UnitSlot slot = unitStore.get(context.adUnitId);
        context.fillTimeout = ThreadUtil.schedule(() ->
                        ThreadUtil.runOnMainThread(
                                () -> reportUnitFailure(context,
                                        -13,
                                        "Request timeout", null)),
                requestTimeoutMs());
        slot.setLoadTimeout(ThreadUtil.schedule(() ->
                        ThreadUtil.runOnMainThread(
                                () -> onUnitFailed(context,
                                        null, true)),
                UNIT_LOAD_TIMEOUT_MS));
        try {
            MediationSdkManager.getInstance().load(
                    context.adUnitId, adType, activity,
                    new UnitLoadCallback(this, context));
        } catch (Throwable t) {
            onUnitFailed(context, new IMediationAdapter.AdError(-1,
                    t.getMessage() == null ? "Mediation load failed" : t.getMessage()), false);
        }
    }

    /**
     * Requests stay valid only while the controller lives, an application context exists and
     * consent allows ad loading.
     */
    private boolean requestConsentValid() {
        Context context = GarleLioContextManager.getInstance().getApplicationContext();
        return !disposed && context != null
                && ConsentManager.getInstance().canLoadAds(context);
    }

    /**
     * Null and the one named platform, compared ignoring case, both become max; any other value is
     * lower-cased. Example: Foo becomes foo.
     */
    private static String platform(String value) {
        return value == null || "AppLovinMax".equalsIgnoreCase(value)
                ? "max" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * True when any mediation of this type with the same normalized platform lists the context's
     * unit id; the mid itself is not compared.
     */
    private boolean compatibleUnit(AdContext context, StrategyPackage sp) {
        if (sp == null) {
            return false;
        }
        for (StrategyPackage.Mediation mediation : sp.sortedMediationsFor(adType)) {
            if (!platform(context.mediationPlatform)
                    .equals(platform(mediation.mediationPlatform))
                    || mediation.adUnits == null) {
                continue;
            }
            for (StrategyPackage.AdUnit unit : mediation.adUnits) {
                if (unit != null && context.adUnitId.equals(unit.adUnitId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean fillPermissionValid(AdContext context) {
        return requestConsentValid()
                && compatibleUnit(context,
                StrategyManager.getInstance().current());
    }

    /**
     * Under newProbe, returns the mid of the base-role mediation that lists this unit on the same
     * platform, else null.
     */
    private String currentBaseMid(AdContext context) {
        StrategyPackage sp = StrategyManager.getInstance().current();
        if (!newProbe || sp == null) {
            return null;
        }
        for (StrategyPackage.Mediation mediation : sp.sortedMediationsFor(adType)) {
            if (!"base".equals(mediation.probeRole)
                    || !platform(context.mediationPlatform)
                    .equals(platform(mediation.mediationPlatform))
                    || mediation.adUnits == null) {
                continue;
            }
            for (StrategyPackage.AdUnit unit : mediation.adUnits) {
                if (unit != null
                        && context.adUnitId.equals(unit.adUnitId)) {
                    return mediation.mid;
                }
            }
        }
        return null;
    }

    /**
     * Marks the base mediation as exposed so the next non-inited preload flow treats its cache as
     * consumed.
     */
    private void markBaseRefillPending(AdContext context) {
        String mid = currentBaseMid(context);
        if (mid != null) {
            shownMids.add(mid);
        }
    }

    /**
     * Clears the base mediation's exposed mark once a valid cache for it exists again.
     */
    private void retireRefillBaseline(AdContext context) {
        String mid = currentBaseMid(context);
        if (mid != null) {
            shownMids.remove(mid);
        }
    }

    /**
     * Called when the mediation layer swaps an expired ad under a cached unit. The swap is
     * accepted only for the latest loaded context; an invalid one is evicted instead. The cache
     * value is refrozen and trimmed, a replacement event is sent only if the cache survives, and
     * the return value says whether it is still cached.
     */
    private boolean onCachedAdReplaced(AdContext context, IMediationAdapter.AdInfo info) {
        UnitSlot slot = unitStore.get(context.adUnitId);
        if (disposed || slot == null || slot.ctx != context
                || slot.state != UnitState.LOADED
                || latestRequests.get(context.adUnitId) != context) {
            return false;
        }
        // When consent, strategy or readiness no longer hold, the cache is dropped, its base is
        // marked for refill and a recovery is started instead.
        if (!fillPermissionValid(context)
                || !MediationSdkManager.getInstance().isReady(
                context.adUnitId, adType)) {
            unitStore.removeIf(context, UnitState.LOADED);
            markBaseRefillPending(context);
            if (latestRequests.get(context.adUnitId) == context) {
                latestRequests.remove(context.adUnitId);
            }
            recoverIfNeeded(true, "not_ready");
            return false;
        }
        // The previous cache fields are captured before replaceLoadedAdInfo overwrites them.
        Map<String, Object> params = adCtxParams(context);
        params.put("sdk_refill_diag_version", REFILL_DIAG_VERSION);
        params.put("sdk_cache_replace_reason", "max_expired");
        params.put("sdk_previous_cache_sequence", context.cacheSequence);
        if (context.loadedAt > 0L) {
            params.put("sdk_previous_cache_age_ms",
                    Math.max(0L, now() - context.loadedAt));
        }
        params.put("sdk_previous_effective_ecpm",
                AmountUtil.nonNegative(context.effectiveEcpm));
        if (context.loadedNetwork != null) {
            params.put("sdk_previous_secondary_network",
                    context.loadedNetwork);
        }
        if (context.loadedCreativeId != null) {
            params.put("sdk_previous_creative_id", context.loadedCreativeId);
        }
        context.replaceLoadedAdInfo(info);
        context.loadedAt = now();
        context.cacheSequence = 0L;
        context.freezeCacheValue();
        Logger.adFlow(adType,
                "MAX cache replaced unit=" + context.adUnitId);
        trimCaches();
        UnitSlot current = unitStore.get(context.adUnitId);
        boolean cached = current != null && current.ctx == context
                && current.state == UnitState.LOADED;
        if (cached) {
            retireRefillBaseline(context);
            params.put("sdk_cache_sequence", context.cacheSequence);
            params.put("sdk_cache_age_ms", 0L);
            params.put("sdk_effective_ecpm",
                    AmountUtil.nonNegative(context.effectiveEcpm));
            params.put("sdk_secondary_network",
                    context.loadedNetwork == null
                            ? "" : context.loadedNetwork);
            params.put("sdk_creative_id",
                    context.loadedCreativeId == null
                            ? "" : context.loadedCreativeId);
            params.put("sdk_currency", "USD");
            params.put("sdk_cache_count_after", diagnosticCacheCount());
            GarlelioGAManager.getInstance().trackCacheReplaced(params);
        }
        return cached;
    }

    /**
     * Accepts a fill for the latest context of a unit and makes it a cache. Timers are cancelled,
     * the probe and analytics are told, and the cache is reconciled and trimmed. Waiting host
     * calls are completed, and every live request that was waiting on the context gets the result.
     */
    private void onUnitLoaded(AdContext context, IMediationAdapter.AdInfo info) {
        if (disposed) {
            return;
        }
        UnitSlot slot = unitStore.get(context.adUnitId);
        boolean activeLoad = slot != null && slot.ctx == context
                && slot.state == UnitState.LOADING;
        boolean failedBefore =
                context.fillTerminalState == AdContext.FillTerminalState.FAILED;
        // 超时或失败后才返回的填充仍可作为晚到成功接收。
        boolean lateSuccess = slot == null
                && latestRequests.get(context.adUnitId) == context
                && (context.fillTerminalState
                == AdContext.FillTerminalState.TIMED_OUT
                || failedBefore);
        // Even an active load is ignored once a newer request for the same unit replaced its
        // latest entry.
        if (!activeLoad && !lateSuccess
                || latestRequests.get(context.adUnitId) != context) {
            return;
        }
        // A fill without consent or mediation readiness is discarded, and its latest entry is
        // removed so no later path treats it as current.
        if (!requestConsentValid()
                || !MediationSdkManager.getInstance().isReady(
                context.adUnitId, adType)) {
            if (latestRequests.get(context.adUnitId) == context) {
                latestRequests.remove(context.adUnitId);
            }
            Logger.adFlow(adType,
                    "ignore invalid late/channel fill unit="
                            + context.adUnitId);
            return;
        }
        long durationMs = Math.max(0L, now() - context.requestStartedAt);
        if (context.fillTimeout != null) {
            context.fillTimeout.cancel(false);
        }
        if (activeLoad) {
            slot.cancelLoadTimeout();
        }
        context.applyLoadedAdInfo(info);
        context.loadedAt = now();
        context.freezeCacheValue();
        context.fillTerminalState =
                AdContext.FillTerminalState.FILLED;
        unitStore.put(context.adUnitId,
                new UnitSlot(UnitState.LOADED, context));
        if (activeLoad) {
            probe.noteResult(adType, context.probeStrategyKey,
                    context.probeRound, context.mid,
                    context.adUnitIndexInMid,
                    context.adUnitCount, context.adUnitId,
                    AdRouteStateManager.Outcome.SUCCESS);
        }
        if (!failedBefore && context.probeRound > 0) {
            probe.noteLateSuccess(adType, context.probeStrategyKey,
                    context.probeRound, context.mid,
                    context.adUnitIndexInMid,
                    context.adUnitCount, context.adUnitId);
        }
        GarlelioGAManager.getInstance().trackAdFilled(
                cacheEventParams(context, adEventParams(context)),
                context.requestId, durationMs, info.networkName, info.creativeId,
                info.adReviewCreativeId, info.networkPlacement, info.maxPlacement,
                info.revenue, info.precision, info.currency);
        // Reconciled without trimming so accepted reflects strategy validity alone; trimming
        // follows separately.
        reconcileCaches(false);
        boolean accepted = unitStore.get(context.adUnitId) != null;
        if (accepted) {
            retireRefillBaseline(context);
        }
        preloadResult(context, accepted, "not_filled",
                "Cache no longer valid");
        trimCaches();
        updateCacheWake();
        // Re-read after trimming, because a low-value fill can be evicted by capacity at once.
        boolean stillCached = unitStore.get(context.adUnitId) != null;
        if (stillCached) {
            completeReadyCalls(findReadyCtx());
        }
        // Copies the list, because acceptResult can finish steps and change flowRequests during
        // the loop.
        for (Request request : new ArrayList<>(flowRequests)) {
            acceptResult(request, context, stillCached,
                    204, "Cache no longer valid");
        }
        acceptResult(publicRequest, context, stillCached,
                204, "Cache no longer valid");
        acceptResult(preloadRequest, context, stillCached,
                204, "Cache no longer valid");
        resumeBlockedUnit(context.adUnitId);
        // A cache kept from an incompatible unit loses its latest entry, so it is no longer
        // counted as in flight or current.
        if (!compatibleUnit(context,
                StrategyManager.getInstance().current())
                && latestRequests.get(context.adUnitId) == context) {
            latestRequests.remove(context.adUnitId);
        }
        if (newProbe && cacheFull()) {
            stopFullFlow();
        }
        if (recoveryPending) {
            recoverIfNeeded(false);
        }
        Logger.adFlow(adType, "fill adUnitId=" + context.adUnitId
                + ", effectiveEcpm=" + context.effectiveEcpm
                + ", cacheSequence=" + context.cacheSequence
                + ", late=" + lateSuccess);
    }

    /**
     * Handles a failure or the 60-second timeout for the unit's current loading context; anything
     * else is ignored. The slot is freed and the probe is told: timeouts and codes other than 204
     * count as network errors, 204 as no fill. The result goes to every live request, and host
     * calls fail only when no other compatible load can still satisfy them.
     */
    private void onUnitFailed(AdContext context, IMediationAdapter.AdError error, boolean timeout) {
        if (disposed) return;
        UnitSlot slot = unitStore.get(context.adUnitId);
        if (slot == null || slot.ctx != context || slot.state != UnitState.LOADING) return;
        // A failure under the current strategy disarms recovery so the retry path, not recovery,
        // decides the next attempt.
        if (strategyKey(StrategyManager.getInstance().current())
                .equals(context.probeStrategyKey)) {
            recoveryPending = false;
            recoveryArmed = false;
        }
        int code = timeout ? -13 : error.code;
        String message = timeout ? "Request timeout" : error.message;
        context.fillTerminalState = timeout
                ? AdContext.FillTerminalState.TIMED_OUT
                : AdContext.FillTerminalState.FAILED;
        unitStore.remove(context.adUnitId);
        probe.noteResult(adType, context.probeStrategyKey,
                context.probeRound, context.mid,
                context.adUnitIndexInMid,
                context.adUnitCount, context.adUnitId,
                timeout || code != 204
                ? AdRouteStateManager.Outcome.NETWORK_ERROR
                : AdRouteStateManager.Outcome.NO_FILL);
        reportUnitFailure(context, code, message, error);
        preloadResult(context, false,
                GarleLioConstants.fillFailedReason(code), message);
        for (Request request : new ArrayList<>(flowRequests)) {
            acceptResult(request, context, false, code, message);
        }
        acceptResult(publicRequest, context, false, code, message);
        acceptResult(preloadRequest, context, false, code, message);
        if (recoveryPending) {
            recoverIfNeeded(false);
        }
        resumeBlockedUnit(context.adUnitId);
        if (strategyKey(StrategyManager.getInstance().current())
                .equals(context.probeStrategyKey) && flow == null
                && publicRequest == null && !hasCompatibleInFlight()) {
            failPublicCalls(code, message, context);
        }
    }

    /** 每个上下文只上报一次填充失败，已填充的不再上报。 */
    private void reportUnitFailure(AdContext context, int code,
                                   String message, IMediationAdapter.AdError error) {
        if (disposed || context.failureReported
                || context.fillTerminalState
                == AdContext.FillTerminalState.FILLED) {
            return;
        }
        // Set before reporting so the fill timer and a later load failure cannot both report the
        // same context.
        context.failureReported = true;
        preloadResult(context, false,
                GarleLioConstants.fillFailedReason(code), message);
        if (context.fillTimeout != null) {
            context.fillTimeout.cancel(false);
        }
        GarlelioGAManager.getInstance().trackAdFillFailed(
                adEventParams(context),
                context.requestId, code, message,
                Math.max(0L, now() - context.requestStartedAt),
                error == null ? 0 : error.mediatedNetworkErrorCode,
                error == null ? null : error.mediatedNetworkErrorMessage);
    }

    /**
     * Re-executes every current request that was blocked on this unit finishing.
     */
    private void resumeBlockedUnit(String adUnitId) {
        List<Request> all = new ArrayList<>(flowRequests);
        if (publicRequest != null) {
            all.add(publicRequest);
        }
        if (preloadRequest != null) {
            all.add(preloadRequest);
        }
        for (Request request : all) {
            if (isCurrent(request) && request.blockedUnits.remove(adUnitId)) {
                execute(request);
            }
        }
    }

    /**
     * Applies a unit result only to a current request that still listed the context as pending, so
     * each context resolves a request at most once.
     */
    private void acceptResult(Request request, AdContext context,
                              boolean success, int code, String message) {
        if (request == null || !isCurrent(request)
                || !request.pending.remove(context)) {
            return;
        }
        request.resultContext = context;
        if (success) {
            succeed(request, context);
        } else {
            request.errorCode = code;
            request.errorMessage = message;
        }
        settle(request);
    }

    /**
     * Marks success and completes host calls with the best cache, which can be a different context
     * than the one that just filled. Flow successes are remembered for recovery and feed their
     * value to the flow's probe price.
     */
    private void succeed(Request request, AdContext context) {
        request.success = true;
        if (request.flow != null) {
            recoveryMids.add(context.mid);
        }
        request.resultContext = context;
        AdContext ready = findReadyCtx();
        if (ready != null) {
            completeReadyCalls(ready);
        }
        if (request.flow != null && isCurrent(request)) {
            probe.probePrice(adType, request.flow.mids,
                    context.effectiveEcpm, request.flow.identity);
        }
    }

    /**
     * Runs once nothing is pending or blocked. Deferred units park the request on a frequency
     * wake, and units waiting on a show keep it open with no timer. A flow step ends through
     * finishStep with 1 for success, -1 for requested but failed and 0 for no request. A
     * standalone request finishes, may fail host calls, and may schedule a retry.
     */
    private void settle(Request request) {
        if (!isCurrent(request) || !request.pending.isEmpty()
                || !request.blockedUnits.isEmpty()) {
            return;
        }
        if (!request.deferredUnits.isEmpty()) {
            if (request.timeout != null) {
                request.timeout.cancel(false);
            }
            request.timeout = null;
            request.frequencyResume = true;
            request.wakeAt = request.frequencyWakeAt;
            scheduleWake(request);
            return;
        }
        if (!request.waitingShows.isEmpty()) {
            if (request.timeout != null) {
                request.timeout.cancel(false);
            }
            request.timeout = null;
            return;
        }
        if (request.flow != null) {
            finishStep(request, request.success ? 1
                    : request.hadRequest ? -1 : 0);
            return;
        }
        if (request.timeout != null) {
            request.timeout.cancel(false);
        }
        request.timeout = null;
        if (!request.success && request.waitingPreload) {
            // 合并的预加载未成功时，公开请求重新按自身计划执行。
            request.waitingPreload = false;
            request.plan = null;
            request.hadRequest = false;
            request.resultContext = null;
            execute(request);
            return;
        }
        // Marked finished before the slots are cleared, so isCurrent rejects any timer still in
        // flight.
        request.finished = true;
        if (request == publicRequest) {
            publicRequest = null;
        }
        if (request == preloadRequest) {
            preloadRequest = null;
        }
        if (request.success) {
            endDecision(request.decision, "completed", "none");
            if (request.preload) {
                endPreloadRound("completed");
            }
            return;
        }
        // Host calls fail only for a public request and only when no compatible load is still in
        // flight.
        if (!request.preload && !hasCompatibleInFlight()) {
            failPublicCalls(request.errorCode, request.errorMessage,
                    request.resultContext);
        }
        Logger.adFlow(adType, "batchOutcome="
                + (request.hadRequest ? "FAILED" : "NOT_EXECUTED")
                + ", generation=" + request.generation);
        // v2 retries failed preloads and first host loads with backoff. Legacy mode instead raises
        // a load_fail preload trigger after a failed public request.
        if (request.hadRequest && v2
                && (request.preload || request.retryEligible)) {
            recoveryArmed = false;
            recoveryPending = false;
            scheduleRetry(request);
        } else if (request.hadRequest && !v2 && !request.preload) {
            AdManager.getInstance().onPreloadTrigger(adType, "load_fail");
        }
        // scheduleRetry hands the same decision to the retry it stores in preloadRequest, so the
        // decision is closed here only when no retry was queued.
        if (preloadRequest == null) {
            endDecision(request.decision, "completed", "none");
        }
        // A preload round closes as retry_exhausted once the failed request was at retry index 10
        // or above.
        if (request.preload && preloadRequest == null) {
            endPreloadRound(request.retryIndex >= 10
                    ? "retry_exhausted" : "completed");
        }
    }

    /**
     * Ends a request that launched nothing: -10 records no_candidates and other codes
     * preload_disabled. All deferral state is cleared so settle finishes instead of parking again.
     */
    private void endWithoutRequest(Request request, int code, String message) {
        decision(request, "noop",
                code == -10
                        ? "no_candidates"
                        : "preload_disabled", null, null, 0L);
        request.deferredUnits.clear();
        request.frequencyWakeAt = 0L;
        request.waitingShows.clear();
        request.retryNotBefore.clear();
        request.errorCode = code;
        request.errorMessage = message;
        if (request.plan != null) {
            probe.sealRequest(adType, request.plan);
        }
        settle(request);
    }

    /**
     * Arms a batch deadline, replacing any earlier timer. On expiry, every unit still pending
     * counts as a network error, the pending set is emptied with code -13, and settle runs.
     */
    private void startTimeout(Request request, long delay) {
        if (request.timeout != null) {
            request.timeout.cancel(false);
        }
        request.deadline = now() + delay;
        request.timeout = ThreadUtil.schedule(() -> ThreadUtil.runOnMainThread(() -> {
            if (!isCurrent(request)) {
                return;
            }
            for (AdContext pending : request.pending) {
                probe.noteResult(adType, pending.probeStrategyKey, pending.probeRound,
                        pending.mid, pending.adUnitIndexInMid, pending.adUnitCount,
                        pending.adUnitId, AdRouteStateManager.Outcome.NETWORK_ERROR);
            }
            for (AdContext pending : request.pending) {
                // 取下标最小的未返回单元作为结果上下文。
                if (request.resultContext == null
                        || pending.adUnitIndexInMid
                        < request.resultContext.adUnitIndexInMid) {
                    request.resultContext = pending;
                }
            }
            request.pending.clear();
            request.timeout = null;
            request.errorCode = -13;
            request.errorMessage = "Request timeout";
            settle(request);
        }), delay);
    }

    /**
     * Queues the next preload attempt for a failed v2 request, keeping its decision, admission and
     * show-refill links. The retry index is capped at 10 and stops there unless game-controlled
     * mode has seen a host load but no success yet. Another active request or a disallowed trigger
     * cancels the retry.
     */
    private void scheduleRetry(Request request) {
        String reason = request.preload ? request.trigger : "first_load";
        if ((everSucceeded || !gameControlled || !hostLoadSeen)
                && request.retryIndex >= 10) {
            endDecision(request.decision, "exhausted",
                    "retry_exhausted");
            return;
        }
        if (!preloadAllowed(reason)
                || publicRequest != null || preloadRequest != null) {
            endDecision(request.decision, "cancelled", "replaced");
            return;
        }
        Request retry = new Request(true, reason, Math.min(10, request.retryIndex + 1));
        retry.decision = request.decision;
        retry.admitted = request.admitted;
        retry.showLease = request.showLease;
        retry.retryShowTarget = request.retryShowTarget;
        retry.closeRetryResumed = request.closeRetryResumed;
        retry.retryBackoff = true;
        // A failed public request has no preload round, so one is opened for the planned mediation
        // to observe the retry's results.
        if (!request.preload) {
            StrategyPackage sp = StrategyManager.getInstance().current();
            AdRouteStateManager.RequestPlan planned =
                    probe.previewRequest(adType,
                            sp.sortedMediationsFor(adType));
            if (planned != null) {
                preparePreloadRound(planned.mediation).start();
            }
        }
        // 指数退避：2^retryIndex 秒。
        long delay = (1L << retry.retryIndex) * 1000L;
        retry.wakeAt = now() + delay;
        preloadRequest = retry;
        scheduleWake(retry);
    }

    /**
     * Arms the wake timer for a parked request. When it fires, it checks the environment, activity
     * and consent again, then executes the request or, for a retry flow, installs that flow.
     * Bumping wakeVersion makes any older timer or consent callback for this request return early.
     */
    private void scheduleWake(Request request) {
        if (request.wake != null) {
            request.wake.cancel(false);
        }
        request.wake = null;
        long version = ++request.wakeVersion;
        if (!isCurrent(request)) {
            return;
        }
        if (!requestAllowed(request)) {
            if (request.flow != null) {
                finishStep(request, 0);
            } else {
                cancelPreload("disabled");
            }
            return;
        }
        // While consent is pending or the environment is not ready, no timer is armed;
        // resumePausedRefill or onRequestReady re-enter once things change.
        if (request.waitingConsent
                || !AdManager.getInstance().requestEnvironmentReady()) {
            decision(request, "deferred",
                    request.waitingConsent ? "consent" : environmentReason(),
                    null, null, 0L);
            return;
        }
        long delay = Math.max(0L, request.wakeAt - now());
        // Frequency resumes skip this record because execute already logged a deferral reason per
        // unit.
        if (!request.frequencyResume) {
            decision(request, "deferred",
                    request.retryIndex > 0
                            ? "retry_backoff" : "trigger_delay",
                    null, null, request.wakeAt);
        }
        Logger.adFlow(adType, "preload wait generation=" + request.generation
                + ", retryIndex=" + request.retryIndex + ", nextAt=" + request.wakeAt);
        request.wake = ThreadUtil.schedule(() -> ThreadUtil.runOnMainThread(() -> {
            if (!isCurrent(request) || version != request.wakeVersion) {
                return;
            }
            request.wake = null;
            AdManager manager = AdManager.getInstance();
            if (!manager.requestEnvironmentReady()) {
                decision(request, "deferred",
                        environmentReason(), null, null, 0L);
                return;
            }
            Activity activity = manager.getCurrentActivity();
            // With no activity the wake ends silently, leaving wakeAt set and wake null so
            // resumePausedRefill can pick it up again.
            if (activity == null) {
                return;
            }
            request.waitingConsent = true;
            ConsentManager.getInstance().ensureCanRequestAds(activity,
                    "preload_wake:" + adType + ":" + request.trigger,
                    false, (ok, msg) -> ThreadUtil.runOnMainThread(() -> {
                        request.waitingConsent = false;
                        if (!isCurrent(request)) {
                            return;
                        }
                        if (!requestAllowed(request)) {
                            if (request.flow != null) {
                                finishStep(request, 0);
                            } else {
                                cancelPreload("disabled");
                            }
                            return;
                        }
                        if (ok && manager.canRequestNow()) {
                            // A newer scheduleWake ran during the consent check, so the wake is
                            // re-armed against the latest state instead of executing.
                            if (version != request.wakeVersion) {
                                scheduleWake(request);
                                return;
                            }
                            // Cleared first so the request no longer counts as parked once it
                            // runs.
                            request.wakeAt = 0L;
                            // A retry flow frees the preload slot and, if the strategy is
                            // unchanged, becomes the current flow. Its steps are enqueued with
                            // this request as previous, so retry-target and wake links carry over.
                            if (request.retryFlow != null) {
                                preloadRequest = null;
                                if (!request.retryFlow.identity.equals(strategyKey(
                                        StrategyManager.getInstance().current()))) {
                                    endPreloadRound(
                                            "strategy_changed");
                                    return;
                                }
                                flowCreationDecision = request.decision;
                                flow = request.retryFlow;
                                pendingShowRefill = request.showLease;
                                flowRefillPlaybackSource =
                                        request.retryShowTarget;
                                enqueueSteps(flow.start(), false, request);
                                finishFlowIfIdle();
                            } else {
                                execute(request);
                            }
                        } else {
                            decision(request, "deferred",
                                    !ok ? "consent" : environmentReason(),
                                    null, null, 0L);
                        }
                    }));
        }), delay);
    }

    /**
     * Flow steps must belong to the current flow, be accepted by it and still be listed;
     * standalone requests must occupy the public or preload slot.
     */
    private boolean isCurrent(Request request) {
        if (disposed || request.finished) return false;
        if (request.flow != null) {
            return request.flow == flow && flow.accepts(request.step)
                    && flowRequests.contains(request);
        }
        return request == publicRequest || request == preloadRequest;
    }

    /**
     * Elapsed realtime since boot, so timers and intervals are unaffected by wall-clock changes.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Example: a strategy value of 12 gives 12,000 ms, and a missing or non-positive value gives
     * 30,000 ms.
     */
    private long requestTimeoutMs() {
        StrategyPackage sp = StrategyManager.getInstance().current();
        int seconds = sp == null || sp.global == null || sp.global.load == null
                ? 0 : sp.global.load.requestTimeOut;
        return (seconds <= 0 ? 30 : seconds) * 1000L;
    }

    /**
     * Bumping wakeVersion also stops a wake that already fired and is waiting on consent.
     */
    private void cancelTimers(Request request) {
        request.wakeVersion++;
        if (request.wake != null) {
            request.wake.cancel(false);
        }
        request.wake = null;
        if (request.timeout != null) {
            request.timeout.cancel(false);
        }
        request.timeout = null;
    }

    /**
     * Requires a live controller, a frozen mode and a strategy. v2 allows background loading
     * unless game-controlled mode has seen no host load; legacy mode follows the strategy's global
     * preload flag.
     */
    private boolean backgroundAllowed() {
        StrategyPackage sp = StrategyManager.getInstance().current();
        if (disposed || !modeFrozen || sp == null) {
            return false;
        }
        if (v2) {
            return !gameControlled || hostLoadSeen;
        }
        return sp.global != null && sp.global.preload != null
                && sp.global.preload.enabled;
    }

    /**
     * A request is valid only under the strategy it was created with. A retry flow must also match
     * the current strategy. Preloads need their trigger allowed, and flow background steps need
     * background loading allowed.
     */
    private boolean requestAllowed(Request request) {
        if (!request.policyIdentity.equals(strategyKey(
                StrategyManager.getInstance().current()))) {
            return false;
        }
        if (request.flow == null) {
            return (request.retryFlow == null
                    || request.retryFlow.identity.equals(strategyKey(
                    StrategyManager.getInstance().current())))
                    && (!request.preload || preloadAllowed(request.trigger));
        }
        return request.flow.identity.equals(strategyKey(
                StrategyManager.getInstance().current()))
                && (!request.preload
                || (request.step.background()
                ? backgroundAllowed() : preloadAllowed(request.trigger)));
    }

    /**
     * Creates the shared preload round lazily for the given mediation with the current strategy's
     * event parameters, and registers it as observing; later calls return the existing round.
     */
    private PreloadRound preparePreloadRound(StrategyPackage.Mediation mediation) {
        if (preloadRound == null) {
            StrategyAttribution strategy =
                    StrategyAttribution.fromStrategy(
                            StrategyManager.getInstance().current());
            preloadRound = new PreloadRound(adType, mediation,
                    strategy == null ? new HashMap<>()
                            : strategy.toStrategyEventParams(),
                    SystemClock::elapsedRealtime, finished ->
                    observingPreloadRounds.remove(finished));
            observingPreloadRounds.add(preloadRound);
        }
        return preloadRound;
    }

    private void preloadResult(
            AdContext context, boolean filled,
            String reason, String message) {
        // Copied because a round can remove itself from the list when a result finishes it.
        for (PreloadRound round : new ArrayList<>(
                observingPreloadRounds)) {
            round.result(context, filled, reason, message);
        }
    }

    /**
     * The field is cleared before finish so code reached from finish sees no active round.
     */
    private void endPreloadRound(String reason) {
        PreloadRound round = preloadRound;
        preloadRound = null;
        if (round != null) {
            round.finish(reason);
        }
    }

    private void startFlow(boolean preload, String trigger, String position, boolean firstRetry) {
        startFlow(preload, trigger, position, firstRetry, null);
    }

    private void startFlow(boolean preload, String trigger, String position, boolean firstRetry,
                           CloseOpportunity closeOpp) {
        startFlow(preload, trigger, position, firstRetry, closeOpp,
                new LoadDecision(trigger, now()));
    }

    private void startFlow(boolean preload, String trigger, String position, boolean firstRetry,
                           CloseOpportunity closeOpp, LoadDecision decision) {
        startFlow(preload, trigger, position, firstRetry, closeOpp, decision, null);
    }

    /**
     * Replaces any current flow and public request with a new route flow. Admission is inherited
     * from an eligible close opportunity, base exposure decides the flow's starting point, and
     * refill mids are carried over for recovery. The first steps are then enqueued.
     */
    private void startFlow(boolean preload, String trigger, String position, boolean firstRetry,
                           CloseOpportunity closeOpp, LoadDecision decision, AdContext showLease) {
        // Admission carries over only from an unconsumed, admitted close opportunity of the
        // current flow generation and strategy; the opportunity is consumed either way.
        boolean inheritedAdmission = closeOpp != null && !closeOpp.consumed && closeOpp.admitted
                && closeOpp.generation == flowGeneration
                && closeOpp.strategyKey.equals(strategyKey(
                StrategyManager.getInstance().current()));
        if (closeOpp != null) {
            closeOpp.consumed = true;
        }
        long entryGeneration = ++flowGeneration;
        // A preload withdraws the close opportunity's admission. A public load stamps it with this
        // generation so the following close preload can match it.
        if (closeOpportunity != null) {
            if (preload) {
                closeOpportunity.admitted = false;
            } else {
                closeOpportunity.generation = entryGeneration;
            }
        }
        cancelFlow();
        if (publicRequest != null) {
            cancelTimers(publicRequest);
            publicRequest = null;
        }
        StrategyPackage sp = StrategyManager.getInstance().current();
        if (sp == null) {
            failPublicCalls(-10, "No strategy", null);
            return;
        }
        reconcileCaches();
        boolean baseExposed = false;
        // Base exposure is ignored for inited preloads and for public loads.
        if (preload && !"inited".equals(trigger)) {
            for (StrategyPackage.Mediation mediation :
                    sp.sortedMediationsFor(adType)) {
                if ("base".equals(mediation.probeRole)
                        && shownMids.contains(mediation.mid)) {
                    baseExposed = true;
                    break;
                }
            }
        }
        AdRouteStateManager.Flow plan = new AdRouteStateManager.Flow(sp.sortedMediationsFor(adType),
                strategyKey(sp), currentPrice(), !opportunitySeen, baseExposed);
        // Recovery with caches present refills the mids that succeeded before plus the mids of
        // every cache; any other start forgets earlier successes.
        if (RECOVERY.equals(trigger) && !unitStore.loadedByValue(null).isEmpty()) {
            plan.refillMids = new HashSet<>(recoveryMids);
            for (AdContext cached : unitStore.loadedByValue(null)) {
                plan.refillMids.add(cached.mid);
            }
        } else {
            recoveryMids.clear();
        }
        opportunitySeen = true;
        plan.preload = preload;
        plan.trigger = trigger;
        plan.position = position;
        plan.firstRetry = firstRetry;
        // The base counts as missing when its first unit has no slot at all; this expects the base
        // mediation to list at least one unit.
        boolean baseMissing = !plan.stopped && plan.base >= 0
                && unitStore.get(plan.mids.get(plan.base).adUnits.get(0).adUnitId) == null;
        // Only an interstitial close preload whose base was exposed and is now missing starts
        // admitted.
        plan.admitted = inheritedAdmission && baseExposed && baseMissing
                && INTERSTITIAL_CLOSED.equals(trigger);
        flowCreationDecision = decision;
        flow = plan;
        // A reward_3s flow without an explicit lease serves the ad currently showing.
        pendingShowRefill = showLease != null ? showLease
                : REWARD_THREE_SECONDS.equals(trigger) ? showing : null;
        flowRefillPlaybackSource = null;
        List<AdRouteStateManager.Flow.Step> first = plan.start();
        if (preload && !first.isEmpty()) {
            preparePreloadRound(plan.mids.get(first.get(0).index));
        }
        enqueueSteps(first, true);
        finishFlowIfIdle();
    }

    private void enqueueSteps(List<AdRouteStateManager.Flow.Step> steps) {
        enqueueSteps(steps, false);
    }

    private void enqueueSteps(List<AdRouteStateManager.Flow.Step> steps, boolean livePublicEntry) {
        enqueueSteps(steps, livePublicEntry, null);
    }

    /**
     * Creates one request per step and then starts each one, immediately or by wake. The steps
     * share the flow's decision and show lease, may inherit a retry target from previous, and wait
     * at least until previous's other-retry wake unless they carry the target.
     */
    private void enqueueSteps(List<AdRouteStateManager.Flow.Step> steps, boolean livePublicEntry,
                              Request previous) {
        if (flow == null) {
            return;
        }
        List<Request> batch = new ArrayList<>();
        for (AdRouteStateManager.Flow.Step step : steps) {
            Request request = new Request(flow.preload || step.background(), flow.trigger, 0);
            request.decision = flowCreationDecision;
            request.showLease = pendingShowRefill;
            request.flow = flow;
            request.step = step;
            request.position = flow.position;
            // Immediate steps check the entry unit interval on a live public entry or while the
            // flow is still unadmitted.
            request.checkEntryUnit = (livePublicEntry || !flow.admitted) && step.delayMs == 0;
            request.plan = probe.explicitPlan(flow.mids.get(step.index));
            AdContext target = previous == null ? null : previous.retryShowTarget;
            if (target != null && containsRetryTarget(request.plan, target)) {
                request.retryShowTarget = target;
            }
            if (request.retryShowTarget != null && previous != null && previous.closeRetryResumed) {
                request.closeRetryResumed = true;
            }
            // A background step in a public flow opens a preload round so its results are
            // observed.
            if (!flow.preload && step.background() && backgroundAllowed()) {
                preparePreloadRound(request.plan.mediation).start();
            }
            request.wakeAt = step.delayMs > 0 ? now() + step.delayMs : 0L;
            request.retryBackoff = step.delayMs > 0;
            if (previous != null && previous.otherRetryWakeAt > 0L) {
                if (request.retryShowTarget != null) {
                    request.frequencyResume = true;
                } else {
                    request.wakeAt = Math.max(request.wakeAt, previous.otherRetryWakeAt);
                    request.retryBackoff = true;
                }
                if (request.retryShowTarget != null) {
                    request.closeRetryResumed = true;
                }
            }
            flowRequests.add(request);
            batch.add(request);
        }
        // All requests are registered before any runs, because execute can finish a step and
        // finishStep inspects the siblings.
        for (Request request : batch) {
            if (!isCurrent(request)) {
                continue;
            }
            if (request.wakeAt > 0) {
                scheduleWake(request);
            } else {
                execute(request);
            }
        }
    }

    /**
     * Ends one flow step: the request is removed and its timers stopped, and the flow is asked for
     * the next steps using the step's code and the current probe price. Siblings the flow no
     * longer accepts are dropped, as are idle siblings after an entry rejection, and the run stops
     * when the cache is full.
     */
    private void finishStep(Request request, int code) {
        if (request.flow != flow || !flowRequests.remove(request)) {
            return;
        }
        request.finished = true;
        cancelTimers(request);
        AdRouteStateManager.Flow finished = flow;
        // A strategy change while the step ran cancels the whole flow instead of advancing it.
        if (!finished.identity.equals(strategyKey(StrategyManager.getInstance().current()))) {
            endPreloadRound("strategy_changed");
            cancelFlow("strategy_changed");
            return;
        }
        Double current = probe.probePrice(adType, finished.mids, null, finished.identity);
        List<AdRouteStateManager.Flow.Step> next = finished.result(request.step, code, current);
        for (Request sibling : new ArrayList<>(flowRequests)) {
            if (!finished.accepts(sibling.step)
                    || finished.entryRejected && sibling.pending.isEmpty()) {
                flowRequests.remove(sibling);
                sibling.finished = true;
                cancelTimers(sibling);
            }
        }
        if (cacheFull()) {
            stopFullFlow();
            return;
        }
        enqueueSteps(next, false, request);
        finishFlowIfIdle();
    }

    /**
     * Runs when the flow has no step left. A ready cache completes the decision and host calls;
     * otherwise host calls fail with -11 when throttled or 204 when no compatible load is in
     * flight. A flow that actually requested, was not rejected at entry and was admitted or
     * unthrottled may queue a backoff retry.
     */
    private void finishFlowIfIdle() {
        if (flow == null || !flowRequests.isEmpty()) {
            return;
        }
        AdRouteStateManager.Flow finished = flow;
        flow = null;
        AdContext ready = findReadyCtx();
        if (ready != null) {
            endDecision(flowCreationDecision, "completed", "none");
            endPreloadRound("completed");
            completeReadyCalls(ready);
            return;
        }
        if (!hasCompatibleInFlight()) {
            failPublicCalls(finished.throttled
                            ? -11 : 204,
                    finished.throttled ? "Request throttled" : "No ad available",
                    null);
        }
        if (finished.hadRequest && !finished.entryRejected
                && (!finished.throttled || finished.admitted)) {
            if (v2 && (finished.preload
                    || finished.firstRetry)
                    && backgroundAllowed()) {
                recoveryArmed = false;
                recoveryPending = false;
                // Game-controlled mode with a host load but no success keeps retrying at index 10;
                // otherwise a flow at retry index 10 ends as exhausted. Example: index 9 queues
                // index 10 with a 1,024,000 ms delay.
                if ((gameControlled && hostLoadSeen && !everSucceeded)
                        || finished.retryIndex < 10) {
                    Request retry = new Request(
                            true, finished.preload
                            ? finished.trigger : "first_load",
                            Math.min(10, finished.retryIndex + 1));
                    retry.decision = flowCreationDecision;
                    retry.showLease = pendingShowRefill;
                    retry.retryShowTarget = flowRefillPlaybackSource;
                    retry.retryBackoff = true;
                    retry.retryEligible = finished.firstRetry;
                    retry.admitted = finished.admitted;
                    retry.retryFlow = finished.retryCopy();
                    retry.retryFlow.preload = true;
                    retry.retryFlow.trigger = retry.trigger;
                    retry.retryFlow.firstRetry = finished.firstRetry;
                    retry.retryFlow.retryIndex = retry.retryIndex;
                    retry.retryFlow.admitted = finished.admitted;
                    long delay = (1L << retry.retryIndex) * 1000L;
                    retry.wakeAt = now() + delay;
                    // A public-origin flow has no preload round, so one is opened for the retry's
                    // first mediation.
                    if (!finished.preload && preloadRound == null) {
                        List<AdRouteStateManager.Flow.Step> first =
                                retry.retryFlow.start();
                        if (!first.isEmpty()) {
                            preparePreloadRound(finished.mids.get(
                                    first.get(0).index)).start();
                        }
                    }
                    preloadRequest = retry;
                    scheduleWake(retry);
                } else {
                    endDecision(flowCreationDecision, "exhausted",
                            "retry_exhausted");
                    endPreloadRound("retry_exhausted");
                }
            } else {
                endDecision(flowCreationDecision, "completed", "none");
                endPreloadRound("completed");
                if (!v2 && !finished.preload) {
                    AdManager.getInstance().onPreloadTrigger(adType, "load_fail");
                }
            }
        } else {
            endDecision(flowCreationDecision, "completed", "none");
            endPreloadRound("completed");
        }
    }

    /**
     * Ends the flow as completed because the cache hit capacity, then completes host calls with
     * the best cache if there is one.
     */
    private void stopFullFlow() {
        endDecision(flowCreationDecision, "completed", "capacity_reached");
        AdContext ready = findReadyCtx();
        endPreloadRound("completed");
        cancelFlow();
        if (ready != null) {
            completeReadyCalls(ready);
        }
    }

    private void cancelFlow() {
        cancelFlow("replaced");
    }

    /**
     * Ends the flow decision with the given reason, stops the flow and finishes every step request
     * with its timers, so late callbacks fail isCurrent.
     */
    private void cancelFlow(String reason) {
        endDecision(flowCreationDecision, "cancelled", reason);
        flowCreationDecision = null;
        endPreloadRound("replaced");
        if (flow != null) {
            flow.stopped = true;
        }
        for (Request request : flowRequests) {
            request.finished = true;
            cancelTimers(request);
        }
        flowRequests.clear();
        flow = null;
        flowRefillPlaybackSource = null;
    }

    /**
     * Refreshes the strategy, then shows only after the consent check; a refused consent fails the
     * show with code -15 and the consent message.
     */
    public void show(Activity activity, String placementName, ShowListener listener) {
        StrategyManager.getInstance().refreshIfExpired();
        ThreadUtil.runOnMainThread(() -> ConsentManager.getInstance().ensureCanRequestAds(activity,
                "show:" + adType + ":" + placementName, true, (ok, msg) ->
                        ThreadUtil.runOnMainThread(() -> {
                            if (!ok) {
                                notifyShowFailed(listener, placementName, -15, msg);
                            } else {
                                showAfterConsent(activity, placementName, listener);
                            }
                        })));
    }

    /**
     * Checks the activity, readiness gate and pending show result. It then picks the best cache,
     * or failing that the newest reusable active show that the strategy still lists and frequency
     * allows. The ad is claimed, marked showing, and handed to AdShowExecutor, whose timeout falls
     * back to 5 seconds without a strategy.
     */
    private void showAfterConsent(Activity activity, String placementName, ShowListener listener) {
        AdManager manager = AdManager.getInstance();
        DisplayFrequencyController.Snapshot snapshot =
                manager.displayFrequency.snapshot(
                        StrategyManager.getInstance().current());
        if (!AdManager.isActivityValid(activity) || !readinessGate(snapshot)) {
            notifyShowFailed(listener, placementName,
                    -12, "Display prerequisites not satisfied",
                    manager.isDailyDisplayLimitReached(snapshot.strategy), null);
            return;
        }
        // Another show still waiting for its display result makes this call fail as occupied with
        // code -16.
        if (manager.isWaitingForShowResult()) {
            notifyShowOccupied(listener, placementName);
            return;
        }
        List<DisplayFrequencyController.Hit> displayHits = new ArrayList<>();
        AdContext readyCtx = displayCandidate(snapshot, displayHits);
        if (readyCtx == null && !displayHits.isEmpty()) {
            Logger.i("AdTypeController",
                    "Display frequency blocked: " + displayHits);
            notifyShowFailed(listener, placementName, -11,
                    "Display frequency blocked: " + displayHits, true, null);
            return;
        }
        // Walks active shows newest first, skipping superseded ones and units the strategy no
        // longer lists for display.
        if (readyCtx == null) {
            // 没有缓存时，可复用仍在展示中的广告。
            for (int index = activeShows.size() - 1; index >= 0; index--) {
                AdContext shown = activeShows.get(index);
                if (shown.showSuperseded || snapshot.strategy == null
                        || snapshot.strategy.displayUnit(adType,
                        shown.mid, shown.adUnitId) == null) {
                    continue;
                }
                List<DisplayFrequencyController.Hit> unitHits =
                        manager.displayFrequency.evaluateUnit(
                                snapshot, adType, shown.mid, shown.adUnitId);
                if (unitHits.isEmpty()) {
                    readyCtx = shown;
                    break;
                }
                displayHits.addAll(unitHits);
            }
        }
        if (readyCtx == null) {
            notifyShowFailed(listener, placementName, displayHits.isEmpty()
                            ? -12 : -11,
                    displayHits.isEmpty() ? "No ready or active ad"
                            : "Display frequency blocked: " + displayHits,
                    !displayHits.isEmpty(), null);
            return;
        }
        // The show runs on the context returned by showSnapshot, while the store removal below
        // uses the original readyCtx.
        AdContext request = readyCtx.showSnapshot();
        if (!manager.tryAcquireShowWait(request)) {
            notifyShowOccupied(listener, placementName);
            return;
        }
        // Records whether a stored cache was consumed; a reused active show is not in the store as
        // loaded.
        request.showConsumedFreshCache =
                unitStore.removeIf(readyCtx, UnitState.LOADED);
        activeShows.add(request);
        showing = request;
        shownMids.add(request.mid);
        updateCacheWake();
        AdShowExecutor.show(adType, activity, placementName, request, listener,
                () -> releaseShowContext(request), this,
                manager.displayFrequency.session(snapshot,
                        adType, request.mid, request.adUnitId),
                snapshot.strategy == null ? 5
                        : snapshot.strategy.showTimeoutSeconds(adType));
    }

    /**
     * Picks a replacement cache after a show failure, requiring a valid foreground activity, the
     * readiness gate and no type-level frequency hit. The failed cache itself is skipped by unit
     * and sequence. The candidate records the current request generation for validateShowFallback.
     */
    FallbackCandidate prepareShowFallback(
            Activity activity, AdContext failed) {
        AdManager manager = AdManager.getInstance();
        DisplayFrequencyController.Snapshot snapshot =
                manager.displayFrequency.snapshot(
                        StrategyManager.getInstance().current());
        if (disposed || !AdManager.isActivityValid(activity)
                || !manager.diagnosticForeground()
                || !readinessGate(snapshot)) {
            return null;
        }
        reconcileCaches();
        if (!manager.displayFrequency.evaluateType(snapshot, adType)
                .isEmpty()) {
            return null;
        }
        List<AdContext> candidates = sortedCaches();
        // 价值已知的缓存优先。
        Collections.sort(candidates,
                (left, right) -> Boolean.compare(
                        right.cacheValueKnown, left.cacheValueKnown));
        for (AdContext candidate : candidates) {
            if (candidate.adUnitId.equals(failed.adUnitId)
                    && candidate.cacheSequence
                    == failed.cacheSequence) {
                continue;
            }
            if (manager.displayFrequency.evaluateUnit(snapshot, adType,
                    candidate.mid, candidate.adUnitId).isEmpty()) {
                return new FallbackCandidate(
                        candidate, generation, snapshot);
            }
        }
        return null;
    }

    /**
     * Confirms the candidate just before use: no request was created since, the activity is still
     * valid and in the foreground, the gate passes on a fresh snapshot, and the same context is
     * still the loaded cache for its unit with no frequency hit.
     */
    boolean validateShowFallback(Activity activity,
                                 FallbackCandidate fallback) {
        if (disposed || fallback.generation != generation
                || !AdManager.isActivityValid(activity)
                || !AdManager.getInstance().diagnosticForeground()) {
            return false;
        }
        fallback.snapshot = AdManager.getInstance().displayFrequency
                .snapshot(StrategyManager.getInstance().current());
        if (!readinessGate(fallback.snapshot)) {
            return false;
        }
        reconcileCaches();
        UnitSlot slot = unitStore.get(fallback.cache.adUnitId);
        return slot != null && slot.state == UnitState.LOADED
                && slot.ctx == fallback.cache
                && AdManager.getInstance().displayFrequency.evaluate(
                fallback.snapshot, adType, fallback.cache.mid,
                fallback.cache.adUnitId).isEmpty();
    }

    /**
     * Claims the fallback cache, fails if it is no longer loaded, and swaps the failed show for
     * the new one as the occupying show.
     */
    boolean commitShowFallback(FallbackCandidate fallback,
                               AdContext request, AdContext failed) {
        if (!unitStore.removeIf(fallback.cache, UnitState.LOADED)) {
            return false;
        }
        request.showConsumedFreshCache = true;
        failed.showSuperseded = true;
        activeShows.remove(failed);
        activeShows.add(request);
        showing = request;
        shownMids.add(request.mid);
        updateCacheWake();
        return true;
    }

    /**
     * Final release of a show: it stops being active, the show-wait lock is freed, occupancy is
     * released and recovery is scheduled.
     */
    void releaseShowContext(AdContext request) {
        activeShows.remove(request);
        AdManager.getInstance().releaseShowWait(request);
        releaseShowOccupancy(request);
        scheduleShowRecovery();
    }

    /**
     * Runs once per show context. It hands occupancy to the newest active show not yet released or
     * superseded, resumes refills waiting on this show and schedules recovery.
     */
    void releaseShowOccupancy(AdContext request) {
        if (request.showOccupancyReleased) {
            return;
        }
        request.showOccupancyReleased = true;
        showing = null;
        for (int index = activeShows.size() - 1; index >= 0; index--) {
            AdContext candidate = activeShows.get(index);
            if (!candidate.showOccupancyReleased
                    && !candidate.showSuperseded) {
                showing = candidate;
                break;
            }
        }
        resumeShowRefill(request, false);
        scheduleShowRecovery();
    }

    /**
     * Two hops through the main queue let work posted by the ending show run first. The recovery
     * is dropped if any request was created in between.
     */
    private void scheduleShowRecovery() {
        long expectedGeneration = generation;
        ThreadUtil.postOnMainThread(() ->
                ThreadUtil.postOnMainThread(() -> {
                    if (generation == expectedGeneration) {
                        recoverIfNeeded(true, "show_terminal");
                    }
                }));
    }

    /**
     * Reports a local show failure with a fresh random id and fails the listener with code -16.
     */
    private void notifyShowOccupied(ShowListener listener, String scene) {
        Map<String, Object> params = new HashMap<>();
        params.put("sdk_ad_type", adType);
        params.put("sdk_scene_id", scene);
        GarlelioGAManager.getInstance().trackLocalShowFailed(
                params, UUID.randomUUID().toString(),
                "show_occupied",
                "Waiting for MAX display result", null);
        ThreadUtil.runOnMainThread(() -> listener.onShowFailed(new AdError(scene,
                -16, "Waiting for MAX display result")));
    }

    /**
     * A fallback cache together with the request generation when it was chosen;
     * validateShowFallback refreshes the snapshot.
     */
    static final class FallbackCandidate {
        final AdContext cache;
        final long generation;
        DisplayFrequencyController.Snapshot snapshot;

        FallbackCandidate(AdContext cache,
                          long generation,
                          DisplayFrequencyController.Snapshot snapshot) {
            this.cache = cache;
            this.generation = generation;
            this.snapshot = snapshot;
        }
    }

    /**
     * Records the first host load intent on the main thread. Before the first load is consumed, it
     * posts an onRequestReady so game-controlled recovery can start.
     */
    void recordHostLoadIntent() {
        ThreadUtil.runOnMainThread(() -> {
            if (!disposed && !hostLoadSeen) {
                hostLoadSeen = true;
                ThreadUtil.postOnMainThread(() -> {
                    if (!firstLoadConsumed
                            && recoveryAllowed()) {
                        onRequestReady();
                    }
                });
            }
        });
    }

    /**
     * Once frozen, recovery needs v2 and background permission. Before freezing it needs a host
     * load and a strategy that marks this type game-controlled.
     */
    private boolean recoveryAllowed() {
        if (disposed) {
            return false;
        }
        if (modeFrozen) {
            return v2 && backgroundAllowed();
        }
        StrategyPackage sp = StrategyManager.getInstance().current();
        return hostLoadSeen && sp != null
                && Boolean.TRUE.equals(
                sp.preloadV2GameControlled(adType));
    }

    void recoverIfNeeded(boolean arm) {
        recoverIfNeeded(arm, "empty_ready");
    }

    /**
     * Queues one cache recovery preload. It is blocked while host calls await a business resume,
     * needs recovery armed or pending, and reuses a recovery decision that is still live. The
     * queued task checks in-flight requests, showing, environment and consent, and dispatches a
     * RECOVERY preload unless the daily limit or capacity stops it.
     */
    private void recoverIfNeeded(
            boolean arm, String reason) {
        if (businessResumePending
                && !publicCalls.isEmpty()) {
            return;
        }
        if (!recoveryAllowed()) {
            return;
        }
        resumePausedRefill();
        if (arm) {
            recoveryArmed = true;
        }
        if (!recoveryArmed && !recoveryPending) {
            return;
        }
        // A new decision is made only when none exists or the old one ended while nothing is
        // active.
        if (recoveryDecision == null
                || recoveryDecision.terminal
                && publicRequest == null && preloadRequest == null
                && flow == null) {
            recoveryDecision = new LoadDecision(reason, now());
            decision(recoveryDecision, "scheduled",
                    "none", null, null, 0L, false);
        }
        recoveryPending = true;
        // A queued task or a pending consent check will pick up the pending flag, so no second
        // task is posted.
        if (recoveryQueued || recoveryWaitingConsent) {
            return;
        }
        recoveryQueued = true;
        ThreadUtil.postOnMainThread(() -> {
            recoveryQueued = false;
            if (!recoveryPending || !recoveryAllowed()) {
                return;
            }
            if (publicRequest != null || preloadRequest != null
                    || flow != null) {
                endDecision(recoveryDecision, "merged", "inflight");
                recoveryArmed = false;
                return;
            }
            if (showing != null) {
                decision(recoveryDecision, "deferred",
                        "showing", null, null, 0L, false);
                return;
            }
            AdManager manager = AdManager.getInstance();
            if (!manager.requestEnvironmentReady()) {
                decision(recoveryDecision, "deferred",
                        environmentReason(), null, null, 0L, false);
                return;
            }
            Activity activity = manager.getCurrentActivity();
            if (activity == null) {
                return;
            }
            String entryKey = strategyKey(
                    StrategyManager.getInstance().current());
            recoveryWaitingConsent = true;
            ConsentManager.getInstance().ensureCanRequestAds(activity,
                    "preload_recovery:" + adType, false,
                    (ok, msg) -> ThreadUtil.runOnMainThread(() -> {
                        if (disposed) {
                            recoveryWaitingConsent = false;
                            return;
                        }
                        if (ok && !modeFrozen) {
                            onRequestReady();
                        }
                        recoveryWaitingConsent = false;
                        // The strategy changed during consent; re-entering evaluates recovery
                        // again under the new strategy.
                        if (!entryKey.equals(strategyKey(
                                StrategyManager.getInstance()
                                        .current()))) {
                            recoverIfNeeded(false);
                            return;
                        }
                        if (ok && manager.canRequestNow()
                                && backgroundAllowed()
                                && showing == null) {
                            if (publicRequest != null
                                    || preloadRequest != null
                                    || flow != null) {
                                endDecision(recoveryDecision, "merged", "inflight");
                                recoveryArmed = false;
                                return;
                            }
                            // Cleared before the final checks, so a no-op ending does not leave
                            // recovery re-firing.
                            recoveryPending = false;
                            recoveryArmed = false;
                            if (manager.isDailyDisplayLimitReached()
                                    || cacheFull()) {
                                endDecision(recoveryDecision, "noop",
                                        manager.isDailyDisplayLimitReached()
                                                ? "display_limit"
                                                : "capacity_reached");
                                return;
                            }
                            Logger.adFlow(adType, "recovery dispatch identity=" + entryKey);
                            LoadDecision dispatched = recoveryDecision;
                            recoveryDecision = null;
                            startPreload(RECOVERY,
                                    null, dispatched);
                        } else {
                            decision(recoveryDecision, "deferred",
                                    !ok ? "consent"
                                            : showing != null
                                            ? "showing"
                                            : environmentReason(),
                                    null, null, 0L, false);
                        }
                    }));
        });
    }

    /**
     * Re-arms wakes for parked requests that lost their timer, as happens when the environment or
     * activity was unavailable.
     */
    private void resumePausedRefill() {
        List<Request> requests = new ArrayList<>(flowRequests);
        if (preloadRequest != null) {
            requests.add(preloadRequest);
        }
        for (Request request : requests) {
            if (isCurrent(request) && request.wakeAt > 0L && request.wake == null
                    && !request.waitingConsent) {
                scheduleWake(request);
            }
        }
    }

    /**
     * Ends open decisions, releases show waits, then marks the controller disposed before
     * cancelling requests so any callback that runs later returns early.
     */
    void dispose() {
        endDecision(recoveryDecision, "cancelled",
                "disposed");
        cancelRewardDiagnostic();
        if (publicRequest != null) {
            endDecision(publicRequest.decision, "cancelled",
                    "disposed");
        }
        for (AdContext request : activeShows) {
            AdManager.getInstance().releaseShowWait(request);
        }
        activeShows.clear();
        showing = null;
        disposed = true;
        recoveryPending = false;
        refillGeneration++;
        latestRequests.clear();
        if (refillWake != null) {
            refillWake.cancel(false);
        }
        refillWake = null;
        refillWakeAt = 0L;
        cancelPreload("disabled");
        cancelFlow();
        if (publicRequest != null) {
            cancelTimers(publicRequest);
        }
    }

    boolean isV2() { return v2; }

    boolean isDisposed() { return disposed; }

    /**
     * True when a live, allowed refill request already serves this show context, so one show never
     * starts two refills.
     */
    private boolean hasShowRefill(AdContext current) {
        for (Request request : refillTasks()) {
            if (isCurrent(request) && requestAllowed(request) && request.showLease == current) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the show as timed out and frees its occupancy so its unit can load again; only the
     * reward type refills.
     */
    void refillAfterShowTimeout(AdContext current) {
        current.showTimedOut = true;
        releaseShowOccupancy(current);
        if ("reward".equals(adType)) {
            refillForShow(current, SHOW_TIMEOUT_REFILL);
        }
    }

    /**
     * Starts a refill preload leased to this show, for the reward type only and at most once per
     * live lease. reward_3s also marks the three-second check as done so close does not trigger it
     * again.
     */
    void refillForShow(AdContext current, String trigger) {
        if (REWARD_THREE_SECONDS.equals(trigger)) {
            current.rewardPreloadChecked = true;
        }
        if (disposed || !"reward".equals(adType) || hasShowRefill(current)) {
            return;
        }
        Activity activity = AdManager.getInstance().getCurrentActivity();
        if (AdManager.isActivityValid(activity)) {
            preloadIfEnabled(activity, trigger, null, current);
        } else if (v2 && preloadAllowed(trigger)) {
            parkPreload(trigger, null, new LoadDecision(trigger, now()), current);
        }
    }

    /**
     * At close of a displayed v2 rewarded show, starts the three-second refill if it never fired.
     * Example: displayed at 10,000 ms and closed at 13,500 ms gives 3,500 ms, which is enough.
     */
    void prepareShowClose(AdContext current) {
        if (!v2 || !"reward".equals(adType) || !current.showDisplayed
                || current.rewardPreloadChecked) {
            return;
        }
        if (now() - current.displayedAtElapsed >= 3_000L) {
            refillForShow(current, REWARD_THREE_SECONDS);
        }
    }

    /**
     * Returns an active or current show on this unit whose occupancy is not released yet, else
     * null.
     */
    private AdContext blockingShow(Request request, String adUnitId) {
        List<AdContext> shows = new ArrayList<>(activeShows);
        if (showing != null && !shows.contains(showing)) {
            shows.add(showing);
        }
        for (AdContext show : shows) {
            if (adUnitId.equals(show.adUnitId) && !show.showOccupancyReleased) {
                return show;
            }
        }
        return null;
    }

    /**
     * Flags the show as ended and resumes refills that were waiting on it.
     */
    void onShowEnded(AdContext current, boolean closed) {
        current.showEnded = true;
        resumeShowRefill(current, closed);
    }

    /**
     * For the reward type, moves units that waited on this show into the deferred set. On close
     * after a timeout, it also resumes the show retry and drops the in-flight timeout refill for
     * the shown unit. Every changed request then wakes immediately as a frequency resume.
     */
    private void resumeShowRefill(AdContext current,
                                  boolean closed) {
        if (!"reward".equals(adType)) {
            return;
        }
        for (Request request : refillTasks()) {
            if (!isCurrent(request) || !requestAllowed(request)) {
                continue;
            }
            boolean changed = false;
            for (Iterator<Map.Entry<String, AdContext>> iterator =
                            new ArrayList<>(request.waitingShows
                                    .entrySet()).iterator();
                 iterator.hasNext(); ) {
                Map.Entry<String, AdContext> blocked =
                        iterator.next();
                if (blocked.getValue() != current) {
                    continue;
                }
                request.waitingShows.remove(blocked.getKey());
                request.deferredUnits.add(blocked.getKey());
                changed = true;
            }
            if (closed && current.showTimedOut
                    && request.showLease == current) {
                if (resumeShowRetry(request, current)) {
                    changed = true;
                }
                UnitSlot slot = unitStore.get(
                        current.adUnitId);
                // The in-flight refill for the timed-out unit is cancelled without a failure
                // report and its unit is requested again on the wake.
                if (slot != null && slot.state == UnitState.LOADING
                        && request.pending.contains(slot.ctx)
                        && slot.ctx.refillShowSource == current) {
                    AdContext inflight = slot.ctx;
                    unitStore.removeIf(inflight, UnitState.LOADING);
                    if (inflight.fillTimeout != null) {
                        inflight.fillTimeout.cancel(false);
                    }
                    inflight.failureReported = true;
                    if (latestRequests.get(inflight.adUnitId)
                            == inflight) {
                        latestRequests.remove(
                                inflight.adUnitId);
                    }
                    request.pending.remove(inflight);
                    request.deferredUnits.add(
                            inflight.adUnitId);
                    Logger.adFlow(adType,
                            "close supersedes timeout refill unit="
                                    + inflight.adUnitId);
                    changed = true;
                }
            }
            if (!changed) {
                continue;
            }
            if (request.timeout != null) {
                request.timeout.cancel(false);
            }
            request.timeout = null;
            request.frequencyResume = true;
            request.wakeAt = Math.max(1L, now());
            scheduleWake(request);
        }
    }

    /**
     * For v2 newProbe interstitials, a close opportunity exists while the host close callback runs
     * synchronously, so a load made inside it can share admission. A later main-thread task clears
     * the opportunity and starts the close preload with it.
     */
    void onClosed(Runnable invokeCallback) {
        CloseOpportunity current = newProbe && v2
                && "interstitial".equals(adType)
                ? new CloseOpportunity(strategyKey(
                StrategyManager.getInstance().current())) : null;
        closeOpportunity = current;
        ThreadUtil.runSafely("show-close-callback", invokeCallback);
        ThreadUtil.postOnMainThread(() -> {
            if (closeOpportunity == current) {
                closeOpportunity = null;
            }
            Activity activity = AdManager.getInstance().getCurrentActivity();
            if (!AdManager.isActivityValid(activity)) {
                preloadWithoutActivity(!v2 || !"interstitial".equals(adType)
                        ? "show_end" : INTERSTITIAL_CLOSED);
                return;
            }
            preloadIfEnabled(activity, !v2 || !"interstitial".equals(adType)
                    ? "show_end" : INTERSTITIAL_CLOSED, current);
        });
    }

    /**
     * Re-syncs with the current strategy and environment. It prunes invalid latest entries and, on
     * a strategy change, cancels old work and refreezes the mode. It reconciles caches, cancels
     * disallowed preloads and flows, and re-arms parked wakes. Finally it may freeze the mode,
     * fire the one-time inited preload, start recovery, or resume waiting host calls.
     */
    void onRequestReady() {
        if (disposed) {
            return;
        }
        // Drops entries when consent or the strategy is gone, or when a finished context no longer
        // fits the strategy; in-flight loads are kept so their results still arrive.
        for (Iterator<Map.Entry<String, AdContext>> iterator =
                latestRequests.entrySet().iterator(); iterator.hasNext(); ) {
            AdContext ctx = iterator.next().getValue();
            UnitSlot slot = unitStore.get(ctx.adUnitId);
            boolean inFlight = slot != null && slot.ctx == ctx
                    && slot.state == UnitState.LOADING;
            StrategyPackage sp = StrategyManager.getInstance().current();
            if (!requestConsentValid() || sp == null
                    || !inFlight && !compatibleUnit(ctx, sp)) {
                iterator.remove();
            }
        }
        StrategyPackage sp = StrategyManager.getInstance().current();
        String key = strategyKey(sp);
        boolean sameIdentity = key.equals(recoveryIdentity);
        boolean oldMode = modeFrozen;
        if (!sameIdentity) {
            businessResumePending = !publicCalls.isEmpty();
        }
        // Work started under the previous strategy is cancelled only if a mode was already frozen
        // for it.
        if (!sameIdentity && oldMode) {
            cancelFlow("strategy_changed");
            cancelPreload("strategy_changed");
            if (publicRequest != null) {
                publicRequest.finished = true;
                cancelTimers(publicRequest);
                endDecision(publicRequest.decision, "cancelled",
                        "strategy_changed");
                publicRequest = null;
            }
            closeOpportunity = null;
            pendingShowRefill = null;
        }
        // An already frozen mode is re-read from the new strategy; an unfrozen mode is set further
        // below once requests are possible.
        if (sp != null && oldMode && !sameIdentity) {
            Boolean controlled = sp.preloadV2GameControlled(adType);
            v2 = controlled != null;
            gameControlled = Boolean.TRUE.equals(controlled);
            newProbe = sp.adTypeConfig != null
                    && sp.adTypeConfig.integer(adType,
                    "ad_requested_strategy")
                    == 111;
            modeFrozen = true;
        }
        if (!sameIdentity) {
            endDecision(recoveryDecision, "cancelled",
                    "strategy_changed");
            recoveryDecision = null;
            recoveryIdentity = key;
            recoveryArmed = true;
            recoveryMids.clear();
            if (newProbe) {
                shownMids.clear();
            }
        }
        reconcileCaches();
        if (flow != null && cacheFull()) {
            stopFullFlow();
        }
        if (preloadRequest != null && preloadRequest.retryFlow != null
                && !preloadRequest.retryFlow.identity
                .equals(strategyKey(sp))) {
            endPreloadRound("strategy_changed");
        }
        if (preloadRound != null && !backgroundAllowed()) {
            endPreloadRound("disabled");
        }
        if (preloadRequest != null && preloadRequest.plan != null
                && !probe.isCurrentStrategy(preloadRequest.plan)) {
            cancelPreload("strategy_changed");
        }
        if (preloadRequest != null && !preloadAllowed(preloadRequest.trigger)) {
            cancelPreload("disabled");
        }
        if (flow != null
                && !flow.identity.equals(strategyKey(sp))) {
            endPreloadRound("strategy_changed");
            cancelFlow("strategy_changed");
        }
        // Copied because finishStep changes flowRequests.
        for (Request request : new ArrayList<>(flowRequests)) {
            if (!requestAllowed(request)) {
                finishStep(request, 0);
                continue;
            }
            if (request.wakeAt > 0L) {
                scheduleWake(request);
            }
        }
        if (preloadRequest != null && preloadRequest.wakeAt > 0L) {
            scheduleWake(preloadRequest);
        }
        if (!recoveryAllowed()) {
            recoveryPending = false;
        }
        // Recovery runs after a strategy change, when pending, or when nothing is showing and the
        // cache is empty.
        if (recoveryAllowed()
                && (!sameIdentity || recoveryPending || showing == null
                && unitStore.loadedByValue(null).isEmpty())) {
            recoverIfNeeded(false, !sameIdentity
                    ? "strategy_changed" : "foreground_resume");
        }
        // Freezing and the first triggers need a strategy and an environment that can request now.
        if (sp == null || !AdManager.getInstance().canRequestNow()) {
            return;
        }
        if (!modeFrozen) {
            Boolean controlled = sp.preloadV2GameControlled(adType);
            v2 = controlled != null;
            gameControlled = Boolean.TRUE.equals(controlled);
            newProbe = sp.adTypeConfig != null
                    && sp.adTypeConfig.integer(adType,
                    "ad_requested_strategy")
                    == 111;
            modeFrozen = true;
            Logger.adFlow(adType, "mode frozen="
                    + (v2 ? "v2" : "legacy") + ", gamecontrolled="
                    + gameControlled);
        }
        if (!initOpportunityCreated) {
            initOpportunityCreated = true;
            // v2 game-controlled types skip the inited preload and wait for a host load instead.
            if (!v2 || !gameControlled) {
                // v2 插屏延迟 1 秒触发，其余立即触发。
                long delay = v2 && "interstitial".equals(adType) ? 1000L : 0L;
                ThreadUtil.runOnMainThreadDelayed(() -> {
                    if (key.equals(strategyKey(StrategyManager.getInstance()
                            .current()))) {
                        preloadIfEnabledCurrent("inited");
                    }
                }, delay);
            }
        }
        // The first host load in game-controlled mode arrives through recovery.
        if (v2 && gameControlled && hostLoadSeen && !firstLoadConsumed) {
            recoverIfNeeded(false);
        }
        // Host calls waiting across the strategy change are resumed before any strategy-change
        // preload.
        if (businessResumePending && !publicCalls.isEmpty()) {
            resumeBusinessAfterStrategyChange();
        } else if (!sameIdentity && oldMode && backgroundAllowed()
                && showing == null) {
            if (v2) {
                recoverIfNeeded(true, "strategy_changed");
            } else {
                preloadIfEnabledCurrent("inited");
            }
        }
    }

    /**
     * Restarts waiting host calls under the new strategy, using the first call's placement. Cached
     * ads complete them at once; newProbe still starts a fresh flow, while legacy mode only
     * requests when no cache exists.
     */
    private void resumeBusinessAfterStrategyChange() {
        businessResumePending = false;
        recoveryPending = false;
        String position = publicCalls.get(0).placement;
        cancelPreload("strategy_changed");
        AdContext ready = findReadyCtx();
        if (ready != null) {
            completeReadyCalls(ready);
        }
        if (newProbe) {
            startFlow(false, "load", position, false);
        } else if (ready == null) {
            Request request = new Request(false, "load", 0);
            request.position = position;
            publicRequest = request;
            execute(request);
        }
    }

    /**
     * Records the host load intent at once and creates the decision at call time, then continues
     * after the consent check. A refusal fails with code -15 and the consent message.
     */
    public void load(Activity activity, String placement, LoadListener listener) {
        StrategyManager.getInstance().refreshIfExpired();
        recordHostLoadIntent();
        LoadDecision decision = new LoadDecision("load", now());
        ThreadUtil.runOnMainThread(() -> ConsentManager.getInstance().ensureCanRequestAds(activity,
                "load:" + adType + ":" + placement, true, (ok, msg) ->
                        ThreadUtil.runOnMainThread(() -> {
                            if (!ok) {
                                endDecision(decision, "noop",
                                        "consent");
                                notifyLoadFailed(listener, placement,
                                        -15, msg, null);
                                return;
                            }
                            loadAfterConsent(activity, placement, listener, decision);
                        })));
    }

    /**
     * Gates the call, where -1 means no valid activity or request environment, -10 no strategy,
     * -17 the daily limit and -16 a show in progress. It then registers the call with its own
     * timeout and tries, in order: a cached fast path, merging into a waiting refill, or a fresh
     * flow or request that may adopt the cancelled preload's in-flight loads.
     */
    private void loadAfterConsent(Activity activity, String placement, LoadListener listener,
                                  LoadDecision decision) {
        AdManager.getInstance().onRequestEnvironmentChanged();
        recoveryPending = false;
        int gate = loadGate(activity);
        if (gate != 0) {
            endDecision(decision, "noop",
                    gate == -16 ? "showing"
                            : gate == -17
                            ? "display_limit" : environmentReason());
            notifyLoadFailed(listener, placement, gate,
                    "Load prerequisites not satisfied", null);
            return;
        }
        // Only the first v2 game-controlled load can be retry-eligible; v2 loads consume that
        // chance here.
        boolean firstRetryEligible = v2 && gameControlled
                && !firstLoadConsumed;
        if (v2) {
            firstLoadConsumed = true;
        }
        PendingLoad call = new PendingLoad(placement, listener);
        publicCalls.add(call);
        call.timeout = ThreadUtil.schedule(() -> ThreadUtil.runOnMainThread(
                () -> expirePublicCall(call)), requestTimeoutMs());
        recoveryArmed = true;
        AdContext ready = findReadyCtx();
        // A v2 cache completes the call at once unless newProbe has no refill running, in which
        // case a flow is still started below to top up the cache.
        if (v2 && ready != null
                && (!newProbe || preloadRequest != null || flow != null)) {
            endDecision(decision, "noop", "cache_satisfied");
            completeReadyCalls(ready);
            recoverIfNeeded(true);
            return;
        }
        // A parked v2 refill absorbs the call, which stays pending until a result or its own
        // timeout.
        if (v2 && waitingRefill() != null) {
            endDecision(decision, "merged", "inflight");
            return;
        }
        Request preload = preloadRequest;
        cancelPreload("public_load");
        if (ready != null) {
            completeReadyCalls(ready);
        }
        if (newProbe) {
            startFlow(false, "load", placement, firstRetryEligible, null, decision);
            return;
        }
        StrategyPackage.Mediation current = currentMediation();
        // Legacy mode requests again when the current mid was already shown, even with a cache
        // present.
        boolean currentMidShown = !v2
                && current != null && shownMids.contains(current.mid);
        if (ready != null && !currentMidShown) {
            endDecision(decision, "noop", "cache_satisfied");
            return;
        }
        // An existing public request absorbs the call and keeps any retry eligibility.
        if (publicRequest != null && !publicRequest.finished) {
            endDecision(decision, "merged", "inflight");
            publicRequest.retryEligible |= firstRetryEligible;
            return;
        }
        Request request = new Request(false, "load", 0);
        request.decision = decision;
        request.position = placement;
        request.retryEligible = firstRetryEligible;
        publicRequest = request;
        if (v2 && preload != null) {
            // 复用被取消的预加载中仍在加载的单元。
            for (AdContext inflight : preload.pending) {
                UnitSlot slot = unitStore.get(inflight.adUnitId);
                if (slot != null && slot.ctx == inflight
                        && slot.state == UnitState.LOADING) {
                    request.pending.add(inflight);
                }
            }
            if (!request.pending.isEmpty()) {
                request.waitingPreload = true;
                request.hadRequest = true;
                request.admitted = preload.admitted;
                for (AdContext inflight : request.pending) {
                    decision(request, "merged",
                            "inflight", inflight,
                            inflight.adUnitId, 0L);
                }
                // The adopted loads keep the preload's remaining deadline, at least 1 ms. Example:
                // deadline 50,000 ms and now 47,000 ms gives 3,000 ms.
                startTimeout(request, Math.max(1L,
                        preload.deadline - now()));
                return;
            }
        }
        execute(request);
    }

    /**
     * Returns the parked preload, or else the first parked flow step, or null.
     */
    private Request waitingRefill() {
        if (isWaitingRefill(preloadRequest)) {
            return preloadRequest;
        }
        for (Request request : flowRequests) {
            if (isWaitingRefill(request)) {
                return request;
            }
        }
        return null;
    }

    /**
     * A current, allowed preload counts as waiting while it is parked on a wake or consent, has
     * deferred or show-blocked units, or has resumed a close retry.
     */
    private boolean isWaitingRefill(Request request) {
        return request != null && request.preload && isCurrent(request)
                && requestAllowed(request)
                && (request.closeRetryResumed
                || request.wakeAt > 0L || request.waitingConsent
                || !request.deferredUnits.isEmpty()
                || !request.waitingShows.isEmpty());
    }

    /**
     * Flow step requests plus the standalone preload, the requests that can serve a show refill.
     */
    private List<Request> refillTasks() {
        List<Request> requests = new ArrayList<>(flowRequests);
        if (preloadRequest != null) {
            requests.add(preloadRequest);
        }
        return requests;
    }

    /**
     * Completes every waiting host call with the same cache and marks loading as having succeeded;
     * a null context does nothing.
     */
    private void completeReadyCalls(AdContext context) {
        if (context == null) {
            return;
        }
        everSucceeded = true;
        recoveryArmed = true;
        List<PendingLoad> completed = new ArrayList<>(publicCalls);
        publicCalls.clear();
        businessResumePending = false;
        for (PendingLoad call : completed) {
            if (call.complete()) {
                notifyLoaded(call.listener, call.placement,
                        AdValue.from(context, call.placement));
            }
        }
    }

    /**
     * True when any latest context is still the loading slot for its unit and fits the current
     * strategy.
     */
    private boolean hasCompatibleInFlight() {
        StrategyPackage sp = StrategyManager.getInstance().current();
        for (AdContext ctx : latestRequests.values()) {
            UnitSlot slot = unitStore.get(ctx.adUnitId);
            if (slot != null && slot.ctx == ctx
                    && slot.state == UnitState.LOADING
                    && compatibleUnit(ctx, sp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drains all waiting host calls with the same error, clearing the business-resume flag.
     */
    private void failPublicCalls(int code, String message, AdContext context) {
        List<PendingLoad> failed = new ArrayList<>(publicCalls);
        publicCalls.clear();
        businessResumePending = false;
        for (PendingLoad call : failed) {
            if (call.complete()) {
                notifyLoadFailed(call.listener, call.placement, code, message, context);
            }
        }
    }

    /**
     * One call's timeout fails only that call with -13, leaving the others waiting.
     */
    private void expirePublicCall(PendingLoad call) {
        publicCalls.remove(call);
        if (publicCalls.isEmpty()) {
            businessResumePending = false;
        }
        if (call.complete()) {
            notifyLoadFailed(call.listener, call.placement,
                    -13, "Request timeout", null);
        }
    }

    /**
     * True when the plan is current, targets the target's mid and lists its unit.
     */
    private boolean containsRetryTarget(
            AdRouteStateManager.RequestPlan plan, AdContext target) {
        if (plan == null || !probe.isCurrentStrategy(plan)
                || !plan.mediation.mid.equals(target.mid)
                || plan.mediation.adUnits == null) {
            return false;
        }
        for (StrategyPackage.AdUnit unit : plan.mediation.adUnits) {
            if (unit != null && target.adUnitId.equals(unit.adUnitId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a waiting backoff retry forward after a timed-out show closes, when the retry's target
     * was loaded for that show's unit under the current strategy. If the unit already holds a
     * ready cache nothing changes. A retry flow keeps the old wake for other units via
     * otherRetryWakeAt; a standalone retry defers all plan units and holds the others until the
     * old wake.
     */
    private boolean resumeShowRetry(Request request,
                                    AdContext current) {
        if (request.retryShowTarget == null
                || request.retryShowTarget
                .refillShowSource != current
                || !current.adUnitId
                .equals(request.retryShowTarget.adUnitId)
                || !strategyKey(StrategyManager.getInstance().current())
                .equals(request.retryShowTarget.probeStrategyKey)
                || !request.retryBackoff
                || request.closeRetryResumed
                || request.wakeAt <= 0L
                || !request.pending.isEmpty()
                || request.retryIndex == 0
                && (request.step == null
                || request.step.retry == 0)) {
            return false;
        }
        UnitSlot slot = unitStore.get(current.adUnitId);
        if (slot != null && slot.state == UnitState.LOADED
                && MediationSdkManager.getInstance()
                .isReady(current.adUnitId, adType)) {
            return false;
        }
        if (request.retryFlow != null) {
            boolean targetIncluded = false;
            for (AdRouteStateManager.Flow.Step step :
                    request.retryFlow.start()) {
                if (containsRetryTarget(
                        probe.explicitPlan(
                                request.retryFlow.mids.get(
                                        step.index)),
                        request.retryShowTarget)) {
                    targetIncluded = true;
                }
            }
            if (!targetIncluded) {
                return false;
            }
            request.otherRetryWakeAt = request.wakeAt;
        } else {
            AdRouteStateManager.RequestPlan plan = request.plan == null
                    ? probe.previewRequest(adType, StrategyManager
                    .getInstance().current()
                    .sortedMediationsFor(adType))
                    : request.plan;
            if (!containsRetryTarget(plan,
                    request.retryShowTarget)) {
                return false;
            }
            request.plan = plan;
            for (StrategyPackage.AdUnit unit : plan.mediation.adUnits) {
                if (unit == null || unit.adUnitId == null) {
                    continue;
                }
                request.deferredUnits.add(unit.adUnitId);
                if (!current.adUnitId.equals(unit.adUnitId)) {
                    request.retryNotBefore.put(
                            unit.adUnitId, request.wakeAt);
                }
            }
        }
        request.closeRetryResumed = true;
        return true;
    }

    /**
     * Returns 0 when a host load may proceed, else the first failing gate code.
     */
    private int loadGate(Activity activity) {
        if (!AdManager.isActivityValid(activity)
                || !AdManager.getInstance().canRequestNow()) {
            return -1;
        }
        if (StrategyManager.getInstance().current() == null) {
            return -10;
        }
        if (AdManager.getInstance().isDailyDisplayLimitReached()) {
            return -17;
        }
        if (showing != null) {
            return -16;
        }
        return 0;
    }

    /**
     * Adds cache age only when the cache has a load time not later than now.
     */
    static Map<String, Object> cacheEventParams(
            AdContext context, Map<String, Object> params) {
        params.put("sdk_refill_diag_version", REFILL_DIAG_VERSION);
        if (context.loadedAt > 0L && now() >= context.loadedAt) {
            params.put("sdk_cache_age_ms", now() - context.loadedAt);
        }
        return params;
    }

    /**
     * sdk_preload_id is always present, empty when the context did not come from a preload.
     */
    static Map<String, Object> adCtxParams(AdContext context) {
        Map<String, Object> params = context.toEventParams();
        if (context.requestId != null) {
            params.put("sdk_ad_request_id", context.requestId);
        }
        params.put("sdk_preload_id",
                context.preloadId == null ? "" : context.preloadId);
        return params;
    }

    /**
     * Ad events also carry the waterfall of the context's mediation as a JSON string.
     */
    Map<String, Object> adEventParams(AdContext context) {
        Map<String, Object> params = adCtxParams(context);
        String bids = buildWaterfallBidsJson(context.mid);
        params.put("sdk_waterfall_bids", bids);
        return params;
    }

    /**
     * 构造瀑布信息JSON。
     */
    private String buildWaterfallBidsJson(String targetMid) {
        StrategyPackage sp = StrategyManager.getInstance().current();
        if (targetMid == null || sp == null) {
            return "[]";
        }
        
        JsonArray jsonArray = new JsonArray();
        
        // Lists every non-null unit of the target mid in strategy order with a 1-based position;
        // with no mid or strategy the result is an empty array.
        for (StrategyPackage.Mediation mediation : sp.sortedMediationsFor(adType)) {
            if (!targetMid.equals(mediation.mid)) {
                continue;
            }
            
            if (mediation.adUnits == null) {
                continue;
            }
            
            for (int i = 0; i < mediation.adUnits.size(); i++) {
                StrategyPackage.AdUnit adUnit = mediation.adUnits.get(i);
                if (adUnit == null || adUnit.adUnitId == null) continue;
                
                UnitSlot slot = unitStore.get(adUnit.adUnitId);
                AdContext ctx = null;
                // A unit's value comes from the showing ad on that unit, else its loaded cache,
                // else 0; ad_value_type is true only when that context's precision counts as a
                // real price.
                if (showing != null && adUnit.adUnitId.equals(showing.adUnitId)) {
                    ctx = showing;
                } else if (slot != null && slot.state == UnitState.LOADED) {
                    ctx = slot.ctx;
                }
                double revenue = ctx == null ? 0d : ctx.loadedRevenue;
                
                JsonObject bidEntry = new JsonObject();
                bidEntry.addProperty("ad_unit_id", adUnit.adUnitId);
                bidEntry.addProperty("pid", adUnit.pid == null ? "" : adUnit.pid);
                bidEntry.addProperty("floor_price", AmountUtil.nonNegative(adUnit.floorPrice));
                bidEntry.addProperty("ad_unit_position", i + 1);
                bidEntry.addProperty("ad_value",
                        AmountUtil.nonNegative(revenue));
                bidEntry.addProperty("ad_value_type",
                        ctx != null && GarleLioConstants.isRealPricePrecision(ctx.loadedPrecision));
                
                jsonArray.add(bidEntry);
            }
        }
        
        return jsonArray.toString();
    }

    /**
     * Listener calls are posted to the main thread so they never run inside this controller's own
     * state updates.
     */
    private static void notifyLoaded(
            LoadListener listener, String placement, AdValue value) {
        ThreadUtil.postOnMainThread(() -> listener.onLoaded(placement, value));
    }

    private static void notifyLoadFailed(
            LoadListener listener, String placement, int code,
            String message, AdContext context) {
        AdError error = new AdError(placement, code, message,
                context == null ? null : context.mid,
                context == null ? null : context.adUnitId);
        ThreadUtil.postOnMainThread(() -> listener.onFailed(error));
    }

    private void notifyShowFailed(
            ShowListener listener, String placementName, int code, String message) {
        notifyShowFailed(listener, placementName, code, message, false, null);
    }

    /**
     * Events with a context use its parameters and fall back to its load placement when the show
     * placement is empty.
     */
    private void notifyShowFailed(
            ShowListener listener, String placementName, int code,
            String message, boolean frequencyLimited, AdContext context) {
        if (context == null) {
            GarlelioGAManager.getInstance().trackShowBlocked(adType,
                    placementName, code, message, frequencyLimited);
        } else {
            Map<String, Object> params = adCtxParams(context);
            params.put("sdk_scene_id", placementName.isEmpty()
                    ? (context.loadPlacement == null ? ""
                    : context.loadPlacement) : placementName);
            GarlelioGAManager.getInstance().trackShowBlocked(
                    params, code, message, frequencyLimited);
        }
        ThreadUtil.runOnMainThread(
                () -> listener.onShowFailed(new AdError(placementName, code, message)));
    }

    private void updateCacheWake() {}

    /**
     * One load attempt, standalone or one flow step. It holds the plan, the units pending,
     * blocked, deferred or waiting on a show, the timers, and the outcome that settle reads.
     */
    private final class Request {
        boolean admitted;
        boolean checkEntryUnit;
        boolean closeRetryResumed;
        long deadline;
        boolean finished;
        AdRouteStateManager.Flow flow;
        boolean frequencyResume;
        long frequencyWakeAt;
        boolean hadRequest;
        long otherRetryWakeAt;
        AdRouteStateManager.RequestPlan plan;
        String position;
        AdContext resultContext;
        boolean retryBackoff;
        boolean retryEligible;
        AdRouteStateManager.Flow retryFlow;
        AdContext retryShowTarget;
        AdRouteStateManager.Flow.Step step;
        boolean success;
        ScheduledFuture<?> timeout;
        boolean waitingConsent;
        boolean waitingPreload;
        ScheduledFuture<?> wake;
        long wakeAt;
        long wakeVersion;
        /**
         * Each new request advances the controller counter, which show recovery and fallback
         * validation compare against.
         */
        final long generation = ++AdTypeController.this.generation;
        final StrategyPackage strategySnapshot = StrategyManager.getInstance().current();
        /**
         * Strategy key at creation; requestAllowed rejects the request once the strategy changes.
         */
        final String policyIdentity = strategyKey(strategySnapshot);
        final Set<AdContext> pending = new HashSet<>();
        final Set<String> blockedUnits = new HashSet<>();
        final Set<String> deferredUnits = new HashSet<>();
        final Map<String, AdContext> waitingShows = new HashMap<>();
        final Map<String, Long> retryNotBefore = new HashMap<>();
        /**
         * Default outcome when no unit result ever replaces it.
         */
        int errorCode = 204;
        String errorMessage = "No ad unit to load";
        LoadDecision decision;
        final boolean preload;
        final String trigger;
        AdContext showLease;
        final int retryIndex;

        Request(boolean preload, String trigger, int retryIndex) {
            decision = new LoadDecision(trigger, now());
            this.preload = preload;
            this.trigger = trigger;
            // A reward_3s request is leased to the ad showing when it is created.
            showLease = REWARD_THREE_SECONDS.equals(trigger) ? showing : null;
            this.retryIndex = retryIndex;
        }
    }

    /**
     * Holds the controller weakly so a pending mediation callback cannot keep it alive. Load
     * results hop to the main thread, while onCachedAdReplaced runs on the caller's thread because
     * its boolean answer goes back to the caller.
     */
    private static final class UnitLoadCallback implements IMediationAdapter.LoadCallback {
        private final WeakReference<AdTypeController> owner;
        private final AdContext context;

        UnitLoadCallback(AdTypeController controller, AdContext context) {
            owner = new WeakReference<>(controller);
            this.context = context;
        }

        @Override
        public void onAdLoaded(IMediationAdapter.AdInfo info) {
            ThreadUtil.runOnMainThread(() -> {
                AdTypeController controller = owner.get();
                if (controller != null) {
                    controller.onUnitLoaded(context, info);
                }
            });
        }

        @Override
        public boolean onCachedAdReplaced(IMediationAdapter.AdInfo info) {
            AdTypeController controller = owner.get();
            return controller != null && controller.onCachedAdReplaced(context, info);
        }

        @Override
        public void onAdLoadFailed(IMediationAdapter.AdError error) {
            ThreadUtil.runOnMainThread(() -> {
                AdTypeController controller = owner.get();
                if (controller != null) {
                    controller.onUnitFailed(context, error, false);
                }
            });
        }
    }

    /**
     * One interstitial close moment. A public flow stamps generation and may set admitted, and the
     * close preload consumes it once.
     */
    private static final class CloseOpportunity {
        boolean admitted;
        boolean consumed;
        long generation = -1L;
        final String strategyKey;

        CloseOpportunity(String strategyKey) {
            this.strategyKey = strategyKey;
        }
    }
}
