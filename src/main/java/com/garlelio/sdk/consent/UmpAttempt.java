/*
 * One-way state machine that moves from waiting to presenting to finished. The deadline bounds
 * only the waiting phase, so once presentation has begun, time no longer expires the attempt.
 * finish reports true only once, so competing completion paths run their work a single time.
 */
package com.garlelio.sdk.consent;

/** Tracks one UMP request/presentation lifecycle. */
final class UmpAttempt {
    private enum Phase { WAITING, PRESENTING, FINISHED }
    private final long deadline;
    private Phase phase = Phase.WAITING;

    /** Starts an attempt that expires after 15 seconds of waiting. */
    UmpAttempt(long now) {
        // With now 1000 the deadline is 16000, and isExpired(16000) holds while still waiting.
        deadline = now + 15_000L;
    }

    /** True once finish() has been called. */
    boolean isFinished() {
        return phase == Phase.FINISHED;
    }

    /** True only while still waiting past the deadline. */
    boolean isExpired(long now) {
        return phase == Phase.WAITING && now >= deadline;
    }

    /** Moves a live request into presentation exactly once. */
    boolean beginPresentation(long now) {
        if (phase != Phase.WAITING || isExpired(now)) return false;
        phase = Phase.PRESENTING;
        return true;
    }

    /** Finishes from request or presentation; true only the first time. */
    boolean finish() {
        if (isFinished()) return false;
        phase = Phase.FINISHED;
        return true;
    }
}
