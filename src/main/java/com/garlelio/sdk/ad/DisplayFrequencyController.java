/*
 * Enforces show caps for reward and interstitial ads. Hourly and daily show counts and a minimum
 * gap after the last close apply both per ad type and per placement/ad unit, plus an extra
 * interstitial-after-reward gap. A caller takes a Snapshot, gets the blocking Hits from evaluate
 * (empty means allowed), opens a ShowSession from the same snapshot, then reports displayed and
 * closed. Counters sit in a per-key State cache that is loaded lazily from the Store and written
 * back as JSON after each show or close. The no-argument constructor binds system clocks,
 * LocalStorage and the context manager.
 */
package com.garlelio.sdk.ad;

import android.os.SystemClock;

import com.garlelio.sdk.context.GarleLioContextManager;
import com.garlelio.sdk.infra.LocalStorage;
import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DisplayFrequencyController {

    interface Clock {
        long wallMillis();
        long monotonicMillis();
    }

    interface Store {
        String read(String key);
        void write(String key, String jsonState);
    }

    /**
     * Must return at least three strings; they become the first three parts of every storage key.
     */
    interface Identity {
        String[] current();
    }

    /**
     * Fixes the scope and both times once, so evaluation and session keys agree. When the strategy
     * is null or displayV2Enabled() is false, enabled is false and no caps apply.
     */
    static final class Snapshot {
        final StrategyPackage strategy;
        final String[] scope;
        final long wall;
        final long mono;
        final boolean enabled;

        Snapshot(StrategyPackage strategy, String[] scope, long wall, long mono) {
            this.strategy = strategy;
            this.scope = scope.clone();
            this.wall = wall;
            this.mono = mono;
            this.enabled = strategy != null && strategy.displayV2Enabled();
        }
    }

    /**
     * One cap that currently blocks a show: actual is the count or elapsed seconds and required is
     * the limit, e.g. "type:interstitial:interval(12.5/30)".
     */
    static final class Hit {
        final String dimension;
        final String object;
        final String reason;
        final double actual;
        final long required;

        Hit(String dimension, String object, String reason, double actual, long required) {
            this.dimension = dimension;
            this.object = object;
            this.reason = reason;
            this.actual = actual;
            this.required = required;
        }

        @Override
        public String toString() {
            return dimension + ':' + object + ':' + reason + '(' + actual + '/' + required + ')';
        }
    }

    /**
     * Holds both storage keys, fixed at creation. The flags let displayed and closed each take
     * effect at most once, and a close before any display starts no interval.
     */
    static final class ShowSession {
        final String typeKey;
        final String unitKey;
        boolean shown;
        boolean closed;

        ShowSession(String typeKey, String unitKey) {
            this.typeKey = typeKey;
            this.unitKey = unitKey;
        }
    }

    private static final class State {
        String hour;
        long hourCount;
        String day;
        long dayCount;
        boolean hasClose;
        long closeWall;
        /**
         * Transient, so Gson does not persist it; after a restart, intervals fall back to the
         * wall-clock close time.
         */
        transient Long closeMono;
    }

    private final Clock clock;
    private final Store store;
    private final Identity identity;
    private final Gson gson = new Gson();
    /**
     * Once a key is cached, the in-memory State wins and the store is never read again for it.
     */
    private final Map<String, State> states = new HashMap<>();

    DisplayFrequencyController(Clock clock, Store store, Identity identity) {
        this.clock = clock;
        this.store = store;
        this.identity = identity;
    }

    DisplayFrequencyController() {
        this(
                new Clock() {
                    @Override public long wallMillis() { return System.currentTimeMillis(); }
                    @Override public long monotonicMillis() { return SystemClock.elapsedRealtime(); }
                },
                new Store() {
                    @Override public String read(String key) {
                        return LocalStorage.getInstance().getString(key, null);
                    }
                    @Override public void write(String key, String jsonState) {
                        LocalStorage.getInstance().putString(key, jsonState);
                    }
                },
                () -> {
                    GarleLioContextManager context = GarleLioContextManager.getInstance();
                    String userId = context.getUserId();
                    // Null, empty or "0" user ids use the anonymous scope, keyed by the anonymous
                    // id.
                    boolean realUser = userId != null && !userId.isEmpty() && !"0".equals(userId);
                    return new String[] {
                            context.getProjectId(),
                            realUser ? "user" : "anonymous",
                            realUser ? userId : context.getAnonymousId()
                    };
                });
    }

    Snapshot snapshot(StrategyPackage strategy) {
        return new Snapshot(strategy, identity.current(), clock.wallMillis(), clock.monotonicMillis());
    }

    synchronized List<Hit> evaluate(
            Snapshot snapshot,
            String format,
            String placement,
            String adUnitId
    ) {
        List<Hit> hits = evaluateType(snapshot, format);
        hits.addAll(evaluateUnit(snapshot, format, placement, adUnitId));
        return hits;
    }

    synchronized List<Hit> evaluateType(Snapshot snapshot, String format) {
        List<Hit> hits = new ArrayList<>();
        // Any other format, or a disabled snapshot, is never capped.
        if (!snapshot.enabled || (!"reward".equals(format)
                && !"interstitial".equals(format))) {
            return hits;
        }
        JsonObject config = snapshot.strategy.fullscreenConfig(format);
        // Fallbacks are 0 (no limit) for hourly and daily counts, and a 30-second gap for
        // interstitials but none for rewards.
        long defaultInterval = "interstitial".equals(format) ? 30L : 0L;
        check(hits, snapshot, key(snapshot, format, null, null), "type", format,
                limit(config, "display_limit_hourly", 0),
                limit(config, "display_limit_daily", 0),
                limit(config, "display_interval_seconds", defaultInterval));
        // Interstitials also check the reward type-level close time, which blocks them for 30
        // seconds by default after a reward closes.
        if ("interstitial".equals(format)) {
            interval(hits, state(key(snapshot, "reward", null, null),
                            snapshot.wall), snapshot, "cross_type", "reward->interstitial",
                    limit(config, "cross_type_interval_interstitial_rewarded", 30L));
        }
        return hits;
    }

    synchronized List<Hit> evaluateUnit(
            Snapshot snapshot,
            String format,
            String placement,
            String adUnitId
    ) {
        List<Hit> hits = new ArrayList<>();
        if (!snapshot.enabled || (!"reward".equals(format)
                && !"interstitial".equals(format))) {
            return hits;
        }
        // With no matching unit every limit is 0, so no unit hit is possible.
        StrategyPackage.AdUnit unit = snapshot.strategy.displayUnit(format, placement, adUnitId);
        check(hits, snapshot, key(snapshot, format, placement, adUnitId), "unit",
                placement + "/" + adUnitId,
                unit == null ? 0 : StrategyPackage.displayLimit(
                        unit.displayCapValue("limit_hourly"), 0),
                unit == null ? 0 : StrategyPackage.displayLimit(
                        unit.displayCapValue("limit_daily"), 0),
                unit == null ? 0 : StrategyPackage.displayLimit(
                        unit.displayCapValue("interval_seconds"), 0));
        return hits;
    }

    private long limit(JsonObject config, String field, long fallback) {
        return StrategyPackage.displayLimit(config == null ? null : config.get(field), fallback);
    }

    private void check(
            List<Hit> hits,
            Snapshot snapshot,
            String storageKey,
            String dimension,
            String object,
            long hourLimit,
            long dayLimit,
            long intervalSeconds
    ) {
        State state = state(storageKey, snapshot.wall);
        // Blocks once the count reaches the limit: limit 3 allows the third show (count 2) and
        // blocks the fourth (count 3).
        if (hourLimit > 0 && state.hourCount >= hourLimit) {
            hits.add(new Hit(dimension, object, "hourly", state.hourCount, hourLimit));
        }
        if (dayLimit > 0 && state.dayCount >= dayLimit) {
            hits.add(new Hit(dimension, object, "daily", state.dayCount, dayLimit));
        }
        interval(hits, state, snapshot, dimension, object, intervalSeconds);
    }

    private void interval(
            List<Hit> hits,
            State state,
            Snapshot snapshot,
            String dimension,
            String object,
            long intervalSeconds
    ) {
        if (intervalSeconds <= 0 || !state.hasClose) {
            return;
        }
        // Monotonic close time is only known within this process; otherwise fall back to wall time.
        double elapsed;
        if (state.closeMono != null) {
            elapsed = snapshot.mono - state.closeMono;
        } else {
            elapsed = snapshot.wall - state.closeWall;
        }
        // Backward clock jumps clamp to 0, which keeps the cap active. A close 10,000 ms ago with
        // a 30-second interval gives 10.0, which is a hit.
        elapsed = Math.max(0.0, elapsed / 1000.0);
        if (elapsed < intervalSeconds) {
            hits.add(new Hit(dimension, object, "interval", elapsed, intervalSeconds));
        }
    }

    /**
     * Keys come from the snapshot's scope, so a user change after the snapshot still counts
     * against the earlier identity.
     */
    ShowSession session(Snapshot snapshot, String format, String placement, String adUnitId) {
        return new ShowSession(
                key(snapshot, format, null, null),
                key(snapshot, format, placement, adUnitId));
    }

    synchronized void displayed(ShowSession session) {
        if (session.shown || session.closed) {
            return;
        }
        session.shown = true;
        long now = clock.wallMillis();
        // state() first rolls stale buckets, so the first show in a new hour or day counts as 1.
        // Both the type and unit counters rise.
        for (String storageKey : new String[] { session.typeKey, session.unitKey }) {
            State state = state(storageKey, now);
            // Saturates instead of overflowing to a negative count.
            if (state.hourCount < Long.MAX_VALUE) {
                state.hourCount++;
            }
            if (state.dayCount < Long.MAX_VALUE) {
                state.dayCount++;
            }
            // Each key is persisted immediately after its own update.
            store.write(storageKey, gson.toJson(state));
        }
    }

    synchronized void closed(ShowSession session) {
        if (session.closed) {
            return;
        }
        session.closed = true;
        if (!session.shown) {
            return;
        }
        long wall = clock.wallMillis();
        long mono = clock.monotonicMillis();
        for (String storageKey : new String[] { session.typeKey, session.unitKey }) {
            State state = state(storageKey, wall);
            // Wall time is persisted for later processes; monotonic time serves intervals checked
            // in this one.
            state.hasClose = true;
            state.closeWall = wall;
            state.closeMono = mono;
            store.write(storageKey, gson.toJson(state));
        }
    }

    private String key(
            Snapshot snapshot,
            String format,
            String placement,
            String adUnitId
    ) {
        // Scope, format, placement and unit are JSON-encoded together, so a string containing a
        // separator cannot merge two keys. Type-level keys pass null placement and unit.
        return "garlelio.display_v2." + gson.toJson(new String[] {
                snapshot.scope[0],
                snapshot.scope[1],
                snapshot.scope[2],
                format,
                placement,
                adUnitId
        });
    }

    private State state(String key, long now) {
        State state = states.get(key);
        if (state == null) {
            try {
                // Only the first access to a key reads the store. A null read or corrupt JSON
                // (caught below) both lead to a fresh State.
                state = gson.fromJson(store.read(key), State.class);
            } catch (RuntimeException corrupted) {
                state = null;
            }
            if (state == null) {
                state = new State();
            }
            states.put(key, state);
        }
        Date date = new Date(now);
        // Buckets use the device's default time zone. The hour label also carries the zone offset,
        // so an offset change starts a new hour bucket.
        String hour = new SimpleDateFormat("yyyy-MM-dd'T'HHZ", Locale.US).format(date);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        // Rolling resets counts in the cached State only; they reach the store at the next show or
        // close.
        if (!hour.equals(state.hour)) {
            state.hour = hour;
            state.hourCount = 0;
        }
        if (!day.equals(state.day)) {
            state.day = day;
            state.dayCount = 0;
        }
        return state;
    }
}
