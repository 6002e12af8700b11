package com.calrivik.log.thread;

import com.calrivik.log.manager.TrackTaskManager;

/**
 * Runs queued event tasks one by one, in queue order across all GA instances, until stopped; a
 * task that throws does not end it.
 */
public class TrackTaskManagerThread implements Runnable {
    private volatile boolean mStop = false;

    public void setStop(boolean stop) {
        mStop = stop;
    }

    @Override
    public void run() {
        while (!mStop) {
            try {
                // Every GA instance runs one of these threads on the one shared queue; the lock
                // keeps the tasks running one at a time in queue order.
                synchronized (TrackTaskManager.class) {
                    Runnable task = TrackTaskManager.getInstance().takeTrackEventTask(500);
                    if (task != null) {
                        task.run();
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
