package io.realm;

import java.util.concurrent.Future;

/** Stand-in for Realm Java 0.8x's RealmAsyncTask: a pending asynchronous transaction. */
public class RealmAsyncTask {
    private final Future<?> pending;

    RealmAsyncTask(Future<?> pending) {
        this.pending = pending;
    }

    public void cancel() {
        pending.cancel(false);
    }
}
