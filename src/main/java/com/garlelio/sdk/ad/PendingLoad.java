/*
 * Holds one pending load's placement, listener and timeout so that only one path can claim its
 * completion.
 */
package com.garlelio.sdk.ad;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

final class PendingLoad {
    final String placement;
    final AdTypeController.LoadListener listener;
    ScheduledFuture<?> timeout;
    private final AtomicBoolean done = new AtomicBoolean(false);
    PendingLoad(String placement, AdTypeController.LoadListener listener) {
        this.placement = placement;
        this.listener = listener;
    }
    /**
     * Only the first caller gets true, and it also cancels the timeout without interrupting it.
     */
    boolean complete() {
        if (!done.compareAndSet(false, true)) return false;
        if (timeout != null) timeout.cancel(false);
        timeout = null;
        return true;
    }
}
