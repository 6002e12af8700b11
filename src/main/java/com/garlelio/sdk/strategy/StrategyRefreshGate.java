/*
 * Lets at most one strategy refresh run at a time: request drops a call, queues a user switch
 * behind the active ticket, or starts a ticket with a new generation. That generation is handed
 * back to sent, isCurrent and finish, and finish starts any queued ticket.
 */
package com.garlelio.sdk.strategy;

import java.util.function.LongSupplier;

final class StrategyRefreshGate {

    static final long DEFAULT_INTERVAL_MS = 10 * 60 * 1000L;

    static final class Ticket {
        final String userId;
        final String scene;
        final boolean forceFull;
        final long generation;

        Ticket(String userId, String scene, boolean forceFull, long generation) {
            this.userId = userId;
            this.scene = scene;
            this.forceFull = forceFull;
            this.generation = generation;
        }
    }

    private Ticket active;
    private Ticket pending;
    private String desiredUser;
    private String lastRequestedUser;
    private long generation;
    private long lastSent = -1L;
    private final LongSupplier clock;

    StrategyRefreshGate(LongSupplier clock) {
        this.clock = clock;
    }

    synchronized Ticket request(String userId, String scene) {
        return request(userId, scene, true, DEFAULT_INTERVAL_MS);
    }

    synchronized Ticket request(String userId, String scene, boolean fullOnUser,
                                long intervalMs) {
        // While a ticket is active only the latest user is kept, and a queued ticket exists only
        // when that user differs from the active one.
        if (active != null) {
            desiredUser = userId;
            pending = active.userId.equals(userId) ? null
                    : new Ticket(userId, "param_change", true, 0);
            return null;
        }

        // The first call never counts as a user change.
        boolean changed = lastRequestedUser != null
                && !lastRequestedUser.equals(userId);
        if ("interval".equals(scene) && !changed && !fullOnUser) {
            return null;
        }
        if ("init".equals(scene) && lastRequestedUser != null && !changed) {
            return null;
        }
        if ("param_change".equals(scene) && !changed
                && lastRequestedUser != null) {
            return null;
        }
        // Example: lastSent 1000, clock 500000 and the default 600000 give 499000 < 600000, so the
        // tick is dropped; a non-positive intervalMs uses the default.
        if ("interval".equals(scene) && !changed && lastSent >= 0
                && clock.getAsLong() - lastSent
                < (intervalMs > 0 ? intervalMs : DEFAULT_INTERVAL_MS)) {
            return null;
        }

        desiredUser = userId;
        // An interval tick that sees a new user is sent as param_change.
        return begin(userId, changed && "interval".equals(scene)
                ? "param_change" : scene, changed);
    }

    private Ticket begin(String userId, String scene, boolean forceFull) {
        lastRequestedUser = userId;
        active = new Ticket(userId, scene, forceFull, ++generation);
        return active;
    }

    synchronized void sent(long generation) {
        // Stale generations cannot reset the interval timer.
        if (this.generation == generation) {
            lastSent = clock.getAsLong();
        }
    }

    synchronized boolean isCurrent(long generation, String userId) {
        return this.generation == generation
                && userId.equals(desiredUser);
    }

    synchronized Ticket finish(long generation) {
        // A queued ticket starts here without passing the checks in request.
        if (active == null || active.generation != generation) return null;
        active = null;
        Ticket next = pending;
        pending = null;
        return next == null ? null
                : begin(next.userId, next.scene, next.forceFull);
    }
}
