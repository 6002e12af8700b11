package com.garlelio.sdk.ad;

import java.util.concurrent.ScheduledFuture;

/** One ad unit's slot: its state, its load context, and the timeout of a load in flight. */
final class UnitSlot {
    final UnitState state;
    final AdContext ctx;
    private ScheduledFuture<?> loadTimeout;

    UnitSlot(UnitState state, AdContext ctx) {
        this.state = state;
        this.ctx = ctx;
    }

    void setLoadTimeout(ScheduledFuture<?> timeout) {
        cancelLoadTimeout();
        loadTimeout = timeout;
    }

    void cancelLoadTimeout() {
        ScheduledFuture<?> timeout = loadTimeout;
        loadTimeout = null;
        if (timeout != null) {
            timeout.cancel(false);
        }
    }
}
