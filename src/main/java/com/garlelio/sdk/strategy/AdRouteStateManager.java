/*
 * Keeps one route state per ad type and chooses which mediation entry to request next. It folds
 * per-ad-unit outcomes back into that state and persists it asynchronously under one storage key,
 * tagged with the bound strategy key. Results come in by two paths. The sequenced path
 * (previewRequest, commitRequest, notePending, sealRequest, noteResult with a round) keys attempts
 * by round and drops stale or superseded results. The unsequenced path keys attempts by ad type
 * and mid and publishes as units settle. The route and attempt maps are touched only under one
 * lock, and init must run before the first bind, because binding reads storage; the nested Flow
 * class is a separate step planner that turns load outcomes into follow-up steps.
 */
package com.garlelio.sdk.strategy;

import com.garlelio.sdk.infra.LocalStorage;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.strategy.model.RouteState;
import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 广告路由状态管理器
 *
 * 核心能力：
 * 1. 管理 reward / interstitial 的独立路由状态
 * 2. 在创意加载前选择具体的 media
 * 3. 只根据 SDK 内部客观信号推进状态：最早填充成功、无填充、网络失败
 * 4. 持久化到 LocalStorage，并在策略版本变化时重置
 */
public class AdRouteStateManager {

    private static final String TAG = "AdRouteStateManager";
    /**
     * A single key holds the routes of every ad type together with their strategy key, so each
     * write replaces the whole snapshot.
     */
    private static final String STORAGE_KEY = "garlelio_route_state";

    private static final AdRouteStateManager INSTANCE = new AdRouteStateManager();

    private final Gson gson = new Gson();
    /**
     * Guards stateByAdType, attempts and boundVersionKey; private helpers with a Locked suffix,
     * and routeFor, expect the caller to hold it.
     */
    private final Object lock = new Object();
    /**
     * One worker thread runs writes in the order they were queued, so an older snapshot cannot
     * land after a newer one.
     */
    private final ExecutorService persistenceExecutor =
            Executors.newSingleThreadExecutor();
    private final Map<String, RouteState> stateByAdType = new HashMap<>();
    /**
     * Holds sequenced attempts under "adType#round" and unsequenced ones under "adType|mid"; the
     * different separators keep the two kinds from colliding.
     */
    private final Map<String, Attempt> attempts = new HashMap<>();
    /**
     * Stays null until the first bind, and persistLocked writes nothing while it is null.
     */
    private String boundVersionKey;
    /**
     * Incremented on every rebind so snapshots queued for the previous strategy are dropped;
     * volatile because the persistence thread reads it without the lock.
     */
    private volatile long persistenceGeneration;
    private LocalStorage storage;

    private AdRouteStateManager() {
    }

    public static AdRouteStateManager getInstance() {
        return INSTANCE;
    }

    /**
     * bindExecutionStrategy and persistSnapshot dereference storage, so this has to run before the
     * first bind.
     */
    public void init() {
        this.storage = LocalStorage.getInstance();
    }

    /**
     * A NETWORK_ERROR on any unit keeps an attempt from ever being published as a no-fill.
     */
    public enum Outcome {SUCCESS, NO_FILL, NETWORK_ERROR}

    /**
     * Captures the route revision at preview time for commitRequest to compare; round stays 0
     * until a commit assigns one, and a plan with a nonzero round is refused a second commit.
     */
    public static final class RequestPlan {
        public final StrategyPackage.Mediation mediation;
        public final String strategyKey;
        private final long revision;
        public long round;

        private RequestPlan(
                StrategyPackage.Mediation mediation, String strategyKey, long revision
        ) {
            this.mediation = mediation;
            this.strategyKey = strategyKey;
            this.revision = revision;
        }
    }

    /**
     * Returns null for an empty list. With no stored route, or a stored mid missing from the list,
     * it resets to the base entry. Otherwise it moves once per published result and clears
     * lastAdUnitCount, so that result is consumed. Unlike routeFor, it does not bump the revision.
     */
    public StrategyPackage.Mediation selectMediation(String adType, List<StrategyPackage.Mediation> mediations) {
        if (mediations.isEmpty()) {
            return null;
        }

        synchronized (lock) {
            RouteState state = stateByAdType.get(adType);
            // A missing state maps to -1, so the first call for an ad type takes the reset branch.
            int currentIndex = state == null ? -1 : indexOfMid(mediations, state.currentMid);

            if (currentIndex < 0) {
                RouteState fallback = ensureState(adType);
                currentIndex = baseMidIndex(mediations);
                fallback.currentMid = mediations.get(currentIndex).mid;
                fallback.lastAdUnitCount = 0;
                fallback.updatedAtMs = System.currentTimeMillis();
                persistLocked();
                Logger.d(TAG, "[" + adType + "] route reset to base: " + fallback.currentMid);
                return mediations.get(currentIndex);
            }

            int selectedIndex = currentIndex;
            // A positive lastAdUnitCount means a published result has not been consumed yet;
            // publishResultLocked sets it, and this method, commitRequest and routeFor clear it.
            if (state.lastAdUnitCount > 0) {
                int lastIndex = indexOfMid(mediations, state.lastRequestedMid);
                // If the last requested mid has left the list, the step is taken from the current
                // position instead.
                if (lastIndex < 0) {
                    lastIndex = currentIndex;
                }
                // Example: four entries, last request at index 2, success at unit 0 of 3 units;
                // successPos is 1 and 1*2 <= 3, so the route moves to index 1.
                selectedIndex = computeNextIndex(
                        lastIndex,
                        mediations.size() - 1,
                        state.lastSuccessAdUnitIndex,
                        state.lastAdUnitCount
                );
                state.currentMid = mediations.get(selectedIndex).mid;
                state.lastAdUnitCount = 0;
                state.updatedAtMs = System.currentTimeMillis();
                persistLocked();
                Logger.d(TAG, "[" + adType + "] route adjusted to: " + state.currentMid
                        + " (lastSuccess=" + state.lastSuccessAdUnitIndex + ")");
            }

            return mediations.get(selectedIndex);
        }
    }

    /**
     * Keeps the highest valid probe value seen for the ad type. Null, NaN, infinite or negative
     * input returns the stored value unchanged. Example: with 1.5 stored, 1.2 returns 1.5, while
     * 2.0 is stored, persisted and returned. routeFor may reset the route first.
     */
    public Double probePrice(
            String adType, List<StrategyPackage.Mediation> mediations,
            Double probeEcpm
    ) {
        synchronized (lock) {
            if (mediations.isEmpty()) return null;
            RouteState state = routeFor(adType, mediations);
            if (probeEcpm == null || Double.isNaN(probeEcpm)
                    || Double.isInfinite(probeEcpm) || probeEcpm < 0) {
                return state.probeEcpm;
            }
            if (state.probeEcpm == null || probeEcpm > state.probeEcpm) {
                state.probeEcpm = probeEcpm;
                persistLocked();
            }
            return state.probeEcpm;
        }
    }

    /**
     * Returns null unless strategyKey is the bound key; strategyKey must be non-null because
     * equals is called on it. The nested call re-enters the same monitor, which Java allows.
     */
    public Double probePrice(
            String adType, List<StrategyPackage.Mediation> mediations, Double probeEcpm,
            String strategyKey
    ) {
        synchronized (lock) {
            if (!strategyKey.equals(boundVersionKey)) return null;
            return probePrice(adType, mediations, probeEcpm);
        }
    }

    /**
     * Builds a plan with revision 0, so commitRequest accepts it only while the route's revision
     * is still 0.
     */
    public RequestPlan explicitPlan(StrategyPackage.Mediation mediation) {
        synchronized (lock) {
            return new RequestPlan(mediation, boundVersionKey, 0L);
        }
    }

    /**
     * Publishes a success that arrives after its attempt has left the attempts map, as a fresh
     * attempt for that round. It is dropped if a newer round already has a result, or if the same
     * round already holds a success at the same or an earlier index.
     */
    public void noteLateSuccess(
            String adType, String strategyKey, long lastIssuedRound, String mid,
            int index, int count, String adUnitId
    ) {
        synchronized (lock) {
            if (!Objects.equals(boundVersionKey, strategyKey)) return;

            RouteState state = ensureState(adType);
            if (lastIssuedRound < state.latestResultRound) return;
            if (lastIssuedRound == state.latestResultRound
                    && state.lastSuccessAdUnitIndex >= 0
                    && state.lastSuccessAdUnitIndex <= index) {
                return;
            }

            // The source "late_fill" becomes lastRequestSource once the result is published.
            Attempt attempt = new Attempt(mid, count, "late_fill");
            attempt.round = lastIssuedRound;
            attempt.versionKey = strategyKey;
            attempt.earliestSuccessIndex = index;
            attempt.successAdUnitId = adUnitId;
            publishResultLocked(adType, attempt);
        }
    }

    public void bindStrategy(String strategyId, String version, String pipeline) {
        bindExecutionStrategy(strategyId + ":" + version + ":" + pipeline);
    }

    /**
     * Rebinding to the same key does nothing. A new key clears memory and attempts, and bumps the
     * generation so queued snapshots of the old key are dropped. Stored routes are restored only
     * when their version_key equals the new key. In-flight results for the old key are ignored by
     * the key checks.
     */
    public void bindExecutionStrategy(String strategyKey) {
        synchronized (lock) {
            if (strategyKey.equals(boundVersionKey)) {
                return;
            }

            boundVersionKey = strategyKey;
            persistenceGeneration++;
            stateByAdType.clear();
            attempts.clear();

            String raw = storage.getString(STORAGE_KEY, null);
            if (raw != null) {
                try {
                    PersistedState persisted = gson.fromJson(raw, PersistedState.class);
                    if (persisted != null && strategyKey.equals(persisted.versionKey())
                            && persisted.routes != null) {
                        stateByAdType.putAll(persisted.routes);
                        // Only these two ad types are validated; any other restored entry is kept
                        // as read.
                        for (String adType : new String[]{"reward", "interstitial"}) {
                            RouteState state = stateByAdType.get(adType);
                            if (state == null) {
                                continue;
                            }
                            // && binds tighter than ||. A route is discarded for a format other
                            // than 1, a negative result round, or an issued round behind the
                            // result round. It is also discarded for an unconsumed result with no
                            // lastRequestedMid or with latestResultRound 0.
                            boolean invalid = state.formatVersion != 1
                                    || state.latestResultRound < 0
                                    || state.lastIssuedRound < state.latestResultRound
                                    || state.lastAdUnitCount > 0
                                    && (state.lastRequestedMid == null
                                    || state.latestResultRound == 0);
                            if (invalid) {
                                stateByAdType.remove(adType);
                            }
                        }
                        Logger.d(TAG, "Route state restored for " + strategyKey);
                    } else {
                        Logger.d(TAG, "Route state reset (strategy changed): " + strategyKey);
                    }
                } catch (Exception e) {
                    Logger.w(TAG, "Failed to parse route state", e);
                }
            }

            // Runs even when nothing was restored, so the stored snapshot carries the new key from
            // then on.
            persistLocked();
        }
    }

    public StrategyPackage.Mediation currentMediation(
            String adType,
            List<StrategyPackage.Mediation> mediations
    ) {
        synchronized (lock) {
            if (mediations.isEmpty()) return null;
            // routeFor guarantees currentMid is in the list, so indexOfMid cannot return -1 here.
            return mediations.get(indexOfMid(mediations, routeFor(adType, mediations).currentMid));
        }
    }

    /**
     * Computes the same next entry as selectMediation but changes nothing beyond a routeFor reset.
     * It moves only if lastRequestedMid is still listed, and leaves clearing lastAdUnitCount to
     * commitRequest.
     */
    public RequestPlan previewRequest(
            String adType, List<StrategyPackage.Mediation> mediations
    ) {
        synchronized (lock) {
            if (mediations.isEmpty()) return null;
            RouteState state = routeFor(adType, mediations);
            int currentIndex = indexOfMid(mediations, state.currentMid);
            int nextIndex = currentIndex;
            int lastIndex = indexOfMid(mediations, state.lastRequestedMid);
            if (state.lastAdUnitCount > 0 && lastIndex >= 0) {
                nextIndex = computeNextIndex(
                        lastIndex, mediations.size() - 1,
                        state.lastSuccessAdUnitIndex, state.lastAdUnitCount
                );
            }
            return new RequestPlan(
                    mediations.get(nextIndex), boundVersionKey, state.revision
            );
        }
    }

    /**
     * Optimistic commit: it fails if the strategy changed, the revision moved since the preview
     * (another commit, a publish or a reset), or the plan was already committed. On success it
     * consumes the pending result, bumps the revision and registers an attempt under the next
     * round.
     */
    public boolean commitRequest(
            String adType, RequestPlan plan, String source
    ) {
        synchronized (lock) {
            RouteState state = ensureState(adType);
            if (!Objects.equals(boundVersionKey, plan.strategyKey)
                    || state.revision != plan.revision || plan.round != 0L) {
                return false;
            }
            state.currentMid = plan.mediation.mid;
            state.lastAdUnitCount = 0;
            state.revision++;
            // Rounds start at 1, so round 0 can mean an uncommitted plan or an unsequenced
            // attempt. Example: lastIssuedRound 4 gives round 5 and key "reward#5".
            plan.round = ++state.lastIssuedRound;
            Attempt attempt = new Attempt(
                    plan.mediation.mid, plan.mediation.adUnits.size(), source
            );
            attempt.round = plan.round;
            attempt.versionKey = plan.strategyKey;
            attempts.put(roundKey(adType, plan.round), attempt);
            persistLocked();
            return true;
        }
    }

    public boolean isCurrentStrategy(RequestPlan plan) {
        synchronized (lock) {
            return Objects.equals(boundVersionKey, plan.strategyKey);
        }
    }

    /**
     * Adds an outstanding unit index to the committed round's attempt. A finished round, an
     * unknown round or a different strategy key is ignored.
     */
    public void notePending(String adType, RequestPlan plan, int index) {
        synchronized (lock) {
            Attempt attempt = attempts.get(
                    roundKey(adType, plan.round)
            );
            if (attempt != null && Objects.equals(
                    attempt.versionKey, plan.strategyKey
            )) {
                attempt.pendingIndexes.add(index);
            }
        }
    }

    /**
     * Declares that no more indexes will be added. Until this runs, finishAttemptLocked never
     * completes the attempt, so it must follow every notePending for the plan.
     */
    public void sealRequest(String adType, RequestPlan plan) {
        synchronized (lock) {
            Attempt attempt = attempts.get(roundKey(
                    adType, plan.round
            ));
            if (attempt != null && Objects.equals(
                    attempt.versionKey, plan.strategyKey
            )) {
                attempt.sealed = true;
                finishAttemptLocked(adType, attempt);
            }
        }
    }

    /**
     * Drops results for another strategy, an unknown round or an index that is not pending,
     * including duplicates. A success at an earlier index publishes at once, so the route can move
     * before other units finish.
     */
    public void noteResult(
            String adType, String strategyKey, long round, String mid,
            int index, int count, String adUnitId, Outcome outcome
    ) {
        synchronized (lock) {
            if (!Objects.equals(boundVersionKey, strategyKey)) return;
            Attempt attempt = attempts.get(roundKey(adType, round));
            if (attempt == null || !attempt.pendingIndexes.remove(index)) {
                return;
            }
            attempt.outcomes.put(index, outcome);
            // Example: pending {0,1,2}; a success at 2 publishes, and a later success at 1
            // publishes again, because 1 is earlier than the stored 2.
            if (outcome == Outcome.SUCCESS
                    && (attempt.earliestSuccessIndex < 0
                    || index < attempt.earliestSuccessIndex)) {
                attempt.earliestSuccessIndex = index;
                attempt.successAdUnitId = adUnitId;
                publishResultLocked(adType, attempt);
            }
            if (outcome == Outcome.NETWORK_ERROR) {
                attempt.anyNetworkError = true;
            }
            finishAttemptLocked(adType, attempt);
        }
    }

    private static String roundKey(String adType, long round) {
        return adType + "#" + round;
    }

    private void finishAttemptLocked(String adType, Attempt attempt) {
        if (!attempt.sealed || !attempt.pendingIndexes.isEmpty()) {
            return;
        }
        // A no-fill is published only when the attempt is sealed and settled, with no success, no
        // network error and at least one recorded outcome; a sealed attempt with no outcomes is
        // removed silently.
        if (attempt.earliestSuccessIndex < 0
                && !attempt.anyNetworkError
                && !attempt.outcomes.isEmpty()) {
            publishResultLocked(adType, attempt);
        }
        // After removal, noteResult finds nothing for this round; a later success can only come in
        // through noteLateSuccess.
        attempts.remove(roundKey(adType, attempt.round));
    }

    /**
     * Caller holds the lock and passes a non-empty list. If currentMid is not listed, it resets to
     * the base entry and bumps the revision, so plans previewed against the old route fail to
     * commit.
     */
    private RouteState routeFor(
            String adType, List<StrategyPackage.Mediation> mediations
    ) {
        RouteState state = ensureState(adType);
        if (indexOfMid(mediations, state.currentMid) < 0) {
            state.currentMid = mediations.get(baseMidIndex(mediations)).mid;
            state.lastAdUnitCount = 0;
            state.revision++;
            persistLocked();
        }
        return state;
    }

    /**
     * The first call creates the attempt with the given count and source; later calls for the same
     * ad type and mid join it and keep the original values. Its round stays 0.
     */
    public void notePending(String adType, String mid, int index, int adUnitCount, String requestSource) {
        synchronized (lock) {
            Attempt attempt = attempts.get(attemptKey(adType, mid));
            if (attempt == null) {
                attempt = new Attempt(mid, adUnitCount, requestSource);
                attempts.put(attemptKey(adType, mid), attempt);
            }
            attempt.pendingIndexes.add(index);
        }
    }

    /**
     * With no seal on this path, completion is judged only by the pending set becoming empty.
     * Publication skips latestResultRound and revision.
     */
    public void noteResult(
            String adType,
            String mid,
            int index,
            String adUnitId,
            Outcome outcome
    ) {
        synchronized (lock) {
            String key = attemptKey(adType, mid);
            Attempt attempt = attempts.get(key);
            if (attempt == null || !attempt.pendingIndexes.remove(index)) {
                return;
            }

            boolean shouldPublish = false;
            attempt.outcomes.put(index, outcome);
            if (outcome == Outcome.SUCCESS) {
                if (attempt.earliestSuccessIndex < 0 || index < attempt.earliestSuccessIndex) {
                    attempt.earliestSuccessIndex = index;
                    attempt.successAdUnitId = adUnitId;
                    shouldPublish = true;
                }
            } else if (outcome == Outcome.NETWORK_ERROR) {
                attempt.anyNetworkError = true;
            }

            if (attempt.pendingIndexes.isEmpty()) {
                attempts.remove(key);
                // A success was already published when it was seen, and a network error without a
                // success publishes nothing.
                if (attempt.earliestSuccessIndex >= 0 || attempt.anyNetworkError) {
                    if (attempt.earliestSuccessIndex < 0) {
                        Logger.d(TAG, "[" + adType + "] attempt skipped (network failure), mid=" + attempt.mid);
                    }
                } else {
                    // All units finished without fill: publish the no-fill result.
                    shouldPublish = true;
                }
            }

            if (shouldPublish) {
                publishResultLocked(adType, attempt);
            }
        }
    }

    /**
     * Removes an index without recording an outcome; if it was the last one, the attempt is
     * dropped without publishing even when no-fills were recorded.
     */
    public void cancelPending(String adType, String mid, int index) {
        synchronized (lock) {
            String key = attemptKey(adType, mid);
            Attempt attempt = attempts.get(key);
            if (attempt == null || !attempt.pendingIndexes.remove(index)) {
                return;
            }
            if (attempt.pendingIndexes.isEmpty()) {
                attempts.remove(key);
            }
        }
    }

    private static String attemptKey(String adType, String mid) {
        return adType + "|" + mid;
    }

    /**
     * Sequenced results from another strategy or an older round are dropped. A result for the same
     * round is accepted only if it brings a success at an earlier index than the stored one, or a
     * first success over a stored no-fill.
     */
    private void publishResultLocked(String adType, Attempt attempt) {
        RouteState state = ensureState(adType);
        boolean sequenced = attempt.round > 0L;
        if (sequenced) {
            if (!Objects.equals(boundVersionKey, attempt.versionKey)
                    || attempt.round < state.latestResultRound) {
                return;
            }
            if (attempt.round == state.latestResultRound) {
                if (attempt.earliestSuccessIndex < 0
                        || state.lastSuccessAdUnitIndex >= 0
                        && attempt.earliestSuccessIndex
                        >= state.lastSuccessAdUnitIndex) {
                    return;
                }
            }
            state.latestResultRound = attempt.round;
            state.revision++;
        }
        state.lastRequestedMid = attempt.mid;
        state.lastSuccessAdUnitIndex = attempt.earliestSuccessIndex;
        // A nonzero count marks the result as waiting to be consumed; computeNextIndex never moves
        // the route for a count of 0 or 1.
        state.lastAdUnitCount = attempt.adUnitCount;
        state.lastSuccessAdUnitId = attempt.successAdUnitId;
        state.lastRequestSource = attempt.source;
        state.updatedAtMs = System.currentTimeMillis();
        persistLocked();
        Logger.d(TAG, "[" + adType + "] unit result published, mid=" + attempt.mid
                + ", round=" + attempt.round + ", earliestSuccess=" + attempt.earliestSuccessIndex
                + "/" + attempt.adUnitCount
                + ", pending=" + attempt.pendingIndexes.size());
    }

    private static final class Attempt {
        final String mid;
        final int adUnitCount;
        final String source;
        final Set<Integer> pendingIndexes = new HashSet<>();
        final Map<Integer, Outcome> outcomes = new HashMap<>();
        /**
         * -1 means no unit has filled yet; otherwise it holds the lowest filled index.
         */
        int earliestSuccessIndex = -1;
        String successAdUnitId;
        boolean anyNetworkError;
        /**
         * Stays 0 on the unsequenced path, which publishResultLocked treats as unsequenced.
         */
        long round;
        String versionKey;
        boolean sealed;

        Attempt(String mid, int adUnitCount, String source) {
            this.mid = mid;
            this.adUnitCount = adUnitCount;
            this.source = source;
        }
    }

    /**
     * Moves one step toward the end when nothing filled or only the last unit filled. Moves one
     * step toward the start when the 1-based success position is in the first half; otherwise it
     * stays. Example with 4 units: success 0 or 1 gives index-1, 2 stays, 3 gives index+1; results
     * are clamped to 0..maxIndex.
     */
    private static int computeNextIndex(int index, int maxIndex, int successIndex, int adUnitCount) {
        if (adUnitCount <= 1) {
            return index;
        }
        if (successIndex < 0) {
            return Math.min(maxIndex, index + 1);
        }
        int successPos = successIndex + 1;
        if (successIndex == adUnitCount - 1) {
            return Math.min(maxIndex, index + 1);
        }
        if (successPos * 2 <= adUnitCount) {
            return Math.max(0, index - 1);
        }
        return index;
    }

    private RouteState ensureState(String adType) {
        RouteState state = stateByAdType.get(adType);
        if (state == null) {
            state = new RouteState();
            // Format 1 is the only value the restore check in bindExecutionStrategy accepts.
            state.formatVersion = 1;
            stateByAdType.put(adType, state);
        }
        return state;
    }

    /**
     * Returns the first match, and -1 for a null or missing mid.
     */
    private static int indexOfMid(List<StrategyPackage.Mediation> mediations, String mid) {
        if (mid == null) {
            return -1;
        }
        for (int i = 0; i < mediations.size(); i++) {
            if (mid.equals(mediations.get(i).mid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Falls back to index 0 when no entry reports isBase, so callers must pass a non-empty list.
     */
    private static int baseMidIndex(List<StrategyPackage.Mediation> mediations) {
        for (int i = 0; i < mediations.size(); i++) {
            if (mediations.get(i).isBase()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The snapshot is copied under the lock so the worker serializes data that later mutations
     * cannot touch. The captured generation lets the write be dropped if a rebind happens first.
     */
    private void persistLocked() {
        String strategyKey = boundVersionKey;
        if (strategyKey == null) {
            return;
        }
        long generation = persistenceGeneration;
        PersistedState snapshot =
                new PersistedState(
                        strategyKey, deepCopyRoutesLocked()
                );
        persistenceExecutor.execute(
                () -> persistSnapshot(snapshot, generation)
        );
    }

    private Map<String, RouteState> deepCopyRoutesLocked() {
        Map<String, RouteState> routes = new HashMap<>();
        for (Map.Entry<String, RouteState> entry :
                stateByAdType.entrySet()) {
            routes.put(
                    entry.getKey(), copyRouteState(entry.getValue())
            );
        }
        return routes;
    }

    /**
     * Each RouteState field is copied by hand, so a field added to RouteState must be added here
     * too or it will not be persisted.
     */
    private static RouteState copyRouteState(RouteState source) {
        RouteState copy = new RouteState();
        copy.formatVersion = source.formatVersion;
        copy.lastIssuedRound = source.lastIssuedRound;
        copy.latestResultRound = source.latestResultRound;
        copy.revision = source.revision;
        copy.currentMid = source.currentMid;
        copy.lastRequestedMid = source.lastRequestedMid;
        copy.lastSuccessAdUnitIndex = source.lastSuccessAdUnitIndex;
        copy.lastAdUnitCount = source.lastAdUnitCount;
        copy.lastSuccessAdUnitId = source.lastSuccessAdUnitId;
        copy.lastRequestSource = source.lastRequestSource;
        copy.updatedAtMs = source.updatedAtMs;
        copy.probeEcpm = source.probeEcpm;
        return copy;
    }

    private void persistSnapshot(
            PersistedState snapshot, long generation
    ) {
        if (generation != persistenceGeneration) {
            return;
        }
        try {
            String raw = gson.toJson(snapshot);
            // Checked again after serialization because a rebind may have happened while toJson
            // ran.
            if (generation != persistenceGeneration) {
                return;
            }
            storage.putString(STORAGE_KEY, raw);
        } catch (Exception e) {
            Logger.w(TAG, "Failed to persist route state", e);
        }
    }

    /**
     * Serialized as {"version_key": key, "routes": {adType: RouteState}}, which is the shape
     * bindExecutionStrategy reads back.
     */
    private static final class PersistedState {
        @SerializedName("version_key")
        String versionKey;
        @SerializedName("routes")
        Map<String, RouteState> routes;

        PersistedState(
                String versionKey, Map<String, RouteState> routes
        ) {
            this.versionKey = versionKey;
            this.routes = routes;
        }

        String versionKey() {
            return versionKey;
        }
    }

    /**
     * Plans the steps of one load over mids. The flow stops, and start returns nothing, unless
     * every entry has exactly one ad unit and exactly one entry has probeRole "base". The caller
     * runs each step after its delay and feeds a code back to result: positive is a fill, negative
     * a miss, and 0 yields no follow-up.
     */
    public static final class Flow {
        public enum Lane {INITIAL, UP, DOWN, RETRY, BASE}

        public static final class Step {
            public final int index;
            public final Lane lane;
            public final int retry;
            public final long delayMs;

            Step(int index, Lane lane, int retry, long delayMs) {
                this.index = index;
                this.lane = lane;
                this.retry = retry;
                this.delayMs = delayMs;
            }

            /**
             * Only BASE retries after the first base request count as background work.
             */
            public boolean background() {
                return lane == Lane.BASE && retry > 0;
            }
        }

        public final List<StrategyPackage.Mediation> mids;
        public final int base;
        public final String identity;
        public String position;
        public String trigger;
        public boolean preload;
        public boolean firstRetry;
        private Double entryPrice;
        private final boolean refillBase;
        /**
         * When non-null, start requests only the listed mids, and result produces follow-ups only
         * for BASE misses.
         */
        public Set<String> refillMids;
        private boolean noHistory;
        private boolean independentBase;
        public int retryIndex;
        public boolean stopped;
        public boolean hadRequest;
        public boolean admitted;
        public boolean entryRejected;
        public boolean throttled;
        /**
         * Index of the highest floor not above entryPrice, or -1 when there is no price or no
         * floor fits.
         */
        private int entryIndex;
        private boolean downWon;
        /**
         * Set when the entry (or base acting as entry, or a retry) fills; after that accepts
         * rejects DOWN and RETRY steps.
         */
        private boolean entryWon;

        public Flow(
                List<StrategyPackage.Mediation> mids, String identity, Double entryPrice,
                boolean independentBase, boolean refillBase
        ) {
            this.mids = mids;
            this.identity = identity;
            this.entryPrice = entryPrice;
            this.refillBase = refillBase;
            int base = -1;
            for (int i = 0; i < mids.size(); i++) {
                StrategyPackage.Mediation mid = mids.get(i);
                // Any entry without exactly one unit, or a second base, stops the flow; base then
                // holds the later index, but the flow is already stopped.
                if (mid.adUnits == null
                        || mid.adUnits.size() != 1) {
                    stopped = true;
                } else if ("base".equals(mid.probeRole)) {
                    if (base >= 0) stopped = true;
                    base = i;
                }
            }
            this.base = base;
            if (base < 0) stopped = true;
            this.noHistory = entryPrice == null;
            this.entryIndex = locate(entryPrice);
            // With no history or a base refill, the base is always requested on its own lane.
            this.independentBase = noHistory
                    || independentBase || refillBase;
        }

        /**
         * Picks the highest valid floor not above the price among single-unit entries. Equal
         * positive floors keep the first index, while floors of 0 keep the last. Example: floors
         * [5,3,0,0] with price 4 give 1; with price 0 they give 3.
         */
        public int locate(Double entryPrice) {
            int best = -1;
            double bestFloor = -1;
            if (entryPrice == null) return best;
            for (int i = 0; i < mids.size(); i++) {
                if (mids.get(i).adUnits == null
                        || mids.get(i).adUnits.size() != 1) {
                    continue;
                }
                double floor = mids.get(i)
                        .adUnits.get(0).floorPrice;
                if (Double.isNaN(floor)
                        || Double.isInfinite(floor)
                        || floor < 0
                        || floor > entryPrice) continue;
                if (floor > bestFloor
                        || floor == 0
                        && bestFloor == 0) {
                    best = i;
                    bestFloor = floor;
                }
            }
            return best;
        }

        public List<Step> start() {
            List<Step> steps = new ArrayList<>();
            if (stopped) return steps;
            if (refillMids != null) {
                for (int i = 0; i < mids.size(); i++) {
                    if (!refillMids.contains(
                            mids.get(i).mid
                    )) continue;
                    // When refillBase is set, the base is held back for the BASE step added below,
                    // even if the base is absent from refillMids.
                    if (i != base || !refillBase) {
                        steps.add(new Step(
                                i, Lane.INITIAL, 0, 0
                        ));
                    }
                }
                if (refillBase) {
                    steps.add(new Step(
                            base, Lane.BASE, 0, 0
                    ));
                }
                return steps;
            }
            if (!noHistory && entryIndex >= 0) {
                steps.add(new Step(entryIndex, Lane.INITIAL, 0, 0));
            }
            // When entryIndex is the base index, the INITIAL step already requests it, so no
            // separate BASE step is added.
            if (independentBase
                    && (noHistory || base != entryIndex)) {
                steps.add(new Step(
                        base, Lane.BASE, 0, 0
                ));
            }
            return steps;
        }

        /**
         * Once entryIndex has filled, DOWN and RETRY steps still in flight are ignored.
         */
        public boolean accepts(Step step) {
            return !stopped
                    && (step.lane != Lane.DOWN || !entryWon)
                    && (step.lane != Lane.RETRY || !entryWon);
        }

        /**
         * The copy recomputes entryIndex from the current entryPrice, which may have been taken
         * from a base probe. The copy clears the win flags and shares the same refillMids set.
         */
        public Flow retryCopy() {
            // Passing false and then restoring independentBase keeps the original flag instead of
            // the one the constructor would derive.
            Flow copy = new Flow(
                    mids, identity, entryPrice,
                    false, refillBase
            );
            copy.independentBase = independentBase;
            copy.refillMids = refillMids;
            return copy;
        }

        public List<Step> result(
                Step step, int code, Double probeEcpm
        ) {
            List<Step> out = new ArrayList<>();
            // entryRejected is set by the caller; once it is true, no step produces follow-ups.
            if (!accepts(step) || entryRejected) {
                return out;
            }
            if (refillMids != null
                    && step.lane != Lane.BASE) {
                return out;
            }
            if (step.lane == Lane.BASE) {
                if (code > 0) {
                    if (refillMids != null) return out;
                    if (noHistory) {
                        noHistory = false;
                        entryPrice = probeEcpm;
                        entryIndex = locate(probeEcpm);
                        add(out, entryIndex, Lane.INITIAL, 0, 0);
                    } else if (entryIndex == base && !downWon) {
                        entryWon = true;
                        add(out, entryIndex - 1, Lane.UP, 0, 0);
                    }
                } else if (code < 0) {
                    // Base misses retry with a doubling delay capped at 2^10 s. Example: retry 0
                    // gives retry 1 after 2000 ms, retry 3 gives retry 4 after 16000 ms, and retry
                    // 9 onward gives 1024000 ms.
                    add(out, base, Lane.BASE,
                            Math.min(10, step.retry + 1),
                            1000L * (1L << Math.min(
                                    10, step.retry + 1
                            )));
                }
            } else if (step.lane == Lane.INITIAL) {
                if (code > 0) {
                    entryWon = true;
                    // UP steps climb toward index 0 while each one fills; add drops index -1, so
                    // the climb ends at the top.
                    add(out, step.index - 1, Lane.UP, 0, 0);
                } else if (code < 0) {
                    // After an INITIAL miss, the search goes one index toward the end. It also
                    // schedules either a base retry after 2 s, when the base is entryIndex and
                    // independent, or a retry of entryIndex after 30 s.
                    add(out, step.index + 1, Lane.DOWN, 0, 0);
                    // Here the retry of the base uses retry count 1 and 2000 ms, the same first
                    // step the BASE miss backoff would produce.
                    if (entryIndex == base && independentBase) {
                        add(out, base, Lane.BASE, 1, 2000);
                    } else {
                        add(out, entryIndex, Lane.RETRY, 1, 30000);
                    }
                }
            } else if (step.lane == Lane.UP) {
                if (code > 0) {
                    add(out, step.index - 1, Lane.UP, 0, 0);
                }
            } else if (step.lane == Lane.DOWN) {
                // A DOWN miss keeps walking toward the end until add drops an out-of-range index.
                if (code > 0) downWon = true;
                else add(out, step.index + 1, Lane.DOWN, 0, 0);
            } else if (code > 0) {
                // This branch handles RETRY steps, which are the only lane left; a retry fill
                // counts as the entry win only if no DOWN step already filled.
                if (!downWon) {
                    entryWon = true;
                    add(out, entryIndex - 1, Lane.UP, 0, 0);
                }
            } else if (code < 0 && step.retry < 2) {
                // The INITIAL miss schedules retry 1, and a miss there schedules retry 2; a miss
                // on retry 2 ends the retries.
                add(out, entryIndex, Lane.RETRY,
                        step.retry + 1, 30000);
            }
            return out;
        }

        private void add(
                List<Step> out, int index, Lane lane,
                int retry, long delayMs
        ) {
            // Out-of-range indexes are dropped silently, which is how UP and DOWN searches end at
            // the list edges.
            if (index < 0 || index >= mids.size()) return;
            out.add(new Step(index, lane, retry, delayMs));
        }
    }
}
