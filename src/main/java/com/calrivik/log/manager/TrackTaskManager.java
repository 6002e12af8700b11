package com.calrivik.log.manager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The queue of event tasks shared by every GA instance; TrackTaskManagerThreads take from it.
 * With the memory limit on, tasks past MAX_TASKS are dropped.
 */
public class TrackTaskManager {
    private static final int MAX_TASKS = 5000;
    private static final TrackTaskManager sIns = new TrackTaskManager();
    private static volatile boolean sMemoryLimitEnabled = false;
    private final LinkedBlockingQueue<Runnable> mTasks = new LinkedBlockingQueue<>();

    public static TrackTaskManager getInstance() {
        return sIns;
    }

    public static void setMemoryLimitEnabled(boolean enabled) {
        sMemoryLimitEnabled = enabled;
    }

    public void addTrackEventTask(Runnable task) {
        if (sMemoryLimitEnabled && mTasks.size() >= MAX_TASKS) {
            return;
        }
        mTasks.offer(task);
    }

    /** The next task, or null when none came within timeoutMs. */
    public Runnable takeTrackEventTask(long timeoutMs) throws InterruptedException {
        return mTasks.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
