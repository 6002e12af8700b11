package com.garlelio.sdk.infra;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Centralized thread management for the SDK.
 */
public final class ThreadUtil {

    private ThreadUtil() {}

    /**
     * Bound to the main looper at class init, so posts work from any thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Three worker threads with an unbounded queue. Excess tasks wait in the queue and are never
     * rejected for being busy.
     */
    private static final ExecutorService BACKGROUND_EXECUTOR = Executors.newFixedThreadPool(3);
    /**
     * A single thread, so all scheduled and periodic tasks run one at a time. A slow task delays
     * every other scheduled run.
     */
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR =
            Executors.newScheduledThreadPool(1);

    /**
     * Run on main thread. Executes immediately if already on main thread.
     */
    public static void runOnMainThread(Runnable runnable) {
        // On the main thread this runs inline before returning, unlike postOnMainThread, which
        // always defers.
        Runnable safeRunnable = () -> runSafely("main", runnable);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            safeRunnable.run();
        } else {
            // post() returns false when the main looper is quitting. The task is then dropped, and
            // the failure is only logged.
            if (!MAIN_HANDLER.post(safeRunnable)) {
                Logger.e("ThreadUtil", "Failed to post task to main thread");
            }
        }
    }

    /**
     * Always post a main-thread task asynchronously, even when the caller is
     * already on the main thread.
     */
    public static void postOnMainThread(Runnable runnable) {
        if (!MAIN_HANDLER.post(() -> runSafely("main-posted", runnable))) {
            Logger.e("ThreadUtil", "Failed to post asynchronous task to main thread");
        }
    }

    /**
     * Run a short main-thread query and return its result to the caller.
     *
     * <p>If the caller is already on the main thread, {@code query} executes
     * inline. Otherwise it is posted to the main thread and the calling thread
     * blocks for bounded time.</p>
     *
     * @return the query result, or {@code fallback} if posting fails, the query
     *         throws, interruption occurs, or the timeout expires
     */
    public static <T> T callOnMainThread(Callable<T> query, T fallback, long timeoutMillis) {
        if (isMainThread()) {
            try {
                return query.call();
            } catch (Throwable t) {
                Logger.e("ThreadUtil", "Main-thread query failed", t);
                return fallback;
            }
        }
        // FutureTask catches anything query throws. get() then rethrows it as ExecutionException,
        // which the Throwable branch turns into fallback.
        FutureTask<T> task = new FutureTask<>(query);
        if (!MAIN_HANDLER.post(task)) {
            Logger.e("ThreadUtil", "Failed to post query to main thread");
            return fallback;
        }
        try {
            // The calling thread blocks for up to timeoutMillis.
            return task.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(false) stops the query only if it has not started. A query already running on
            // the main thread finishes, and its result is discarded.
            task.cancel(false);
            Logger.e("ThreadUtil", "Main-thread query timed out after "
                    + timeoutMillis + "ms", e);
            return fallback;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            Logger.e("ThreadUtil", "Main-thread query interrupted", e);
            return fallback;
        } catch (Throwable t) {
            Logger.e("ThreadUtil", "Main-thread query failed", t);
            return fallback;
        }
    }

    /**
     * Post delayed task on main thread.
     */
    public static void runOnMainThreadDelayed(Runnable runnable, long delayMs) {
        if (!MAIN_HANDLER.postDelayed(() -> runSafely("main-delayed", runnable), delayMs)) {
            Logger.e("ThreadUtil", "Failed to post delayed task to main thread");
        }
    }

    /**
     * Run on background thread pool.
     */
    public static void runOnBackground(Runnable runnable) {
        BACKGROUND_EXECUTOR.execute(() -> runSafely("background", runnable));
    }

    /**
     * Schedule a one-shot delayed task.
     *
     * @return future handle; cancel to stop the scheduled run.
     */
    public static ScheduledFuture<?> schedule(Runnable runnable, long delayMs) {
        // Cancelling the returned future before the delay elapses prevents the run.
        return SCHEDULED_EXECUTOR.schedule(
                () -> runSafely("scheduled", runnable), delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedule a recurring task. The first run happens after {@code initialDelayMs};
     * subsequent runs occur every {@code periodMs}.
     */
    public static void scheduleAtFixedRate(
            Runnable runnable, long initialDelayMs, long periodMs) {
        // An uncaught exception would suppress all later runs of a fixed-rate task, so runSafely
        // keeps it recurring. The future is discarded, so the task cannot be cancelled through
        // this method.
        SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> runSafely("scheduled-periodic", runnable),
                initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Wraps runnable in try-catch to prevent uncaught exceptions from crashing
     * the app.
     *
     * @param where label for log disambiguation
     */
    public static void runSafely(String where, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            // Catches Errors as well as exceptions, and both are only logged.
            Logger.e("ThreadUtil", "Uncaught exception in " + where, t);
        }
    }

    /**
     * Returns true if currently on the main thread.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
