package com.garlelio.sdk.infra;

import java.util.ArrayList;
import java.util.List;

/**
 * Transport-agnostic single-flight coordinator.
 *
 * <p>Concurrent callers either join the in-flight round by registering a
 * waiter (no new I/O starts) or, when no round is active, promote that
 * caller to "owner" and run a caller-supplied {@link Runnable} that starts
 * the I/O. The owner ends the round via
 * {@link #finish(boolean, int, String, ResultDispatcher)}, which drains all
 * parked waiters through the supplied dispatcher.</p>
 *
 * <p>The gate only tracks whether an I/O round is currently in flight.
 * Callers encode their own readiness via the {@code alreadyReady} flag they
 * pass on each request call.</p>
 *
 * <p>Thread-safety: all state is guarded by an internal lock. Dispatcher
 * callbacks and the start runnable are invoked outside that lock.</p>
 */
public final class SingleFlightGate<W> {

    /**
     * Two callbacks the gate invokes when it drains a set of parked waiters.
     * Either the success path or the failure path is called, never both.
     */
    public interface ResultDispatcher<W> {
        void onSuccess(W waiter);
        void onFailure(W waiter, int code, String message);
    }

    private final Object lock = new Object();
    private final List<W> waiters = new ArrayList<>();
    private boolean inFlight = false;

    /**
     * Request the setup action. If this caller is the first one in a round,
     * {@code start} is invoked after the caller has been registered, so
     * concurrent callers cannot also start a round. Later callers just park
     * as waiters. If {@code alreadyReady} is true, the waiter is dispatched
     * {@code onSuccess()} inline.
     *
     * @param waiter       opaque marker identifying the parked caller
     * @param alreadyReady true if the setup is already done; the waiter gets
     *                     {@code onSuccess()} synchronously without any I/O
     * @param start        invoked once per round (by the first caller to
     *                     arrive while no round is in flight), to kick off the I/O
     * @param dispatcher   callbacks used for the {@code alreadyReady} shortcut
     */
    public void request(W waiter, boolean alreadyReady, Runnable start,
                        ResultDispatcher<W> dispatcher) {
        // The shortcut skips the lock and never registers the waiter, so a later finish() will not
        // dispatch to it again.
        if (alreadyReady) {
            dispatcher.onSuccess(waiter);
            return;
        }
        boolean shouldStart;
        synchronized (lock) {
            // The owner is added to the list like everyone else, so it receives its result through
            // finish() along with the waiters.
            waiters.add(waiter);
            shouldStart = !inFlight;
            if (shouldStart) {
                inFlight = true;
            }
        }
        if (shouldStart) {
            // Runs outside the lock, so start may call finish() inline, for example on an
            // immediate failure, or may block without stalling other callers.
            start.run();
        }
    }

    /**
     * Ends the in-flight round and drains all currently parked waiters with
     * the same outcome. A null message on failure is replaced with a default.
     */
    public void finish(boolean success, int code, String errorMessage,
                       ResultDispatcher<W> dispatcher) {
        List<W> parked;
        synchronized (lock) {
            // Resetting the flag and taking the snapshot happen under one lock. A request arriving
            // after this point starts a new round instead of receiving this round's result.
            inFlight = false;
            parked = new ArrayList<>(waiters);
            waiters.clear();
        }
        // The default message is used only on failure. The code is passed through unchanged.
        String msg = errorMessage != null ? errorMessage : "Initialization failed";
        // Waiters are drained in registration order, outside the lock, so a dispatcher callback
        // may call request() again without deadlocking.
        for (W w : parked) {
            if (success) {
                dispatcher.onSuccess(w);
            } else {
                dispatcher.onFailure(w, code, msg);
            }
        }
    }

    /** Whether an I/O round is currently in flight. */
    public boolean isInFlight() {
        synchronized (lock) {
            return inFlight;
        }
    }
}
