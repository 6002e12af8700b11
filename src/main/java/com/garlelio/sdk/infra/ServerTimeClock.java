package com.garlelio.sdk.infra;

import android.os.SystemClock;

/** Server time: the last server time heard plus the time elapsed since, or -1 before any. */
public final class ServerTimeClock {
    private static final ServerTimeClock INSTANCE = new ServerTimeClock();
    private long serverTimeMs = -1;
    private long elapsedAtUpdate;

    private ServerTimeClock() {
    }

    public static ServerTimeClock getInstance() {
        return INSTANCE;
    }

    public synchronized void update(long serverTimeMs) {
        this.serverTimeMs = serverTimeMs;
        elapsedAtUpdate = SystemClock.elapsedRealtime();
    }

    public synchronized long now() {
        return serverTimeMs < 0 ? -1 : serverTimeMs + SystemClock.elapsedRealtime() - elapsedAtUpdate;
    }
}
