package com.alritra.gamesdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's background threads for short blocking work (e.g. DNS lookups). */
public final class TySdkThreadPool {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ty-sdk-pool");
        t.setDaemon(true);
        return t;
    });

    private TySdkThreadPool() {
    }

    public static void executeTask(Runnable task) {
        POOL.execute(task);
    }
}
