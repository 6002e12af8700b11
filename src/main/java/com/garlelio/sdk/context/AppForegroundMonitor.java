/*
 * Counts started activities to tell whether the app is in the foreground, and forwards each resume
 * to a listener. register() assumes the activity it is handed is already started, so it seeds the
 * count at one and remembers that activity. That activity's first onActivityStarted is then not
 * counted again, and a resume or stop of it first cancels the special case. Foreground means at
 * least one started activity, or no drop to zero outside a configuration change seen yet.
 */
package com.garlelio.sdk.context;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Tracks Activity lifecycle to derive whether the app is in the foreground. */
public final class AppForegroundMonitor implements Application.ActivityLifecycleCallbacks {

    /** Notified when an Activity is resumed. */
    public interface Listener {
        void onActivityResumed(Activity activity);
    }
    private final State state = new State();
    private Activity initialActivityAwaitingStart;
    private Listener listener;
    private boolean registered;

    public boolean isForeground() { return state.isForeground(); }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}

    @Override public void onActivityResumed(Activity activity) {
        if (activity == initialActivityAwaitingStart) initialActivityAwaitingStart = null;
        Listener listener = this.listener;
        if (listener != null) listener.onActivityResumed(activity);
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override public void onActivityStarted(Activity activity) {
        boolean initial = activity == initialActivityAwaitingStart;
        if (initial) initialActivityAwaitingStart = null;
        state.onStarted(initial);
    }

    @Override public void onActivityStopped(Activity activity) {
        if (activity == initialActivityAwaitingStart) initialActivityAwaitingStart = null;
        // A stop during a configuration change still lowers the count but does not mark the app as
        // backgrounded, so rotation keeps isForeground() true.
        state.onStopped(activity.isChangingConfigurations());
    }

    public void register(Application application, Activity activity, Listener listener) {
        // The listener is replaced on every call, but callbacks are registered and the count is
        // seeded only the first time.
        this.listener = listener;
        if (registered) return;
        registered = true;
        initialActivityAwaitingStart = activity;
        state.seedForeground();
        application.registerActivityLifecycleCallbacks(this);
    }

    static final class State {
        private int startedCount;
        private boolean backgroundObserved;

        synchronized boolean isForeground() { return startedCount > 0 || !backgroundObserved; }
        /**
         * Returns true only on the first start after a background was seen. Register with A (count
         * 1), A starts (still 1), A stops (0, background), A starts again (1, background cleared,
         * true).
         */
        synchronized boolean onStarted(boolean awaitingInitial) {
            // The initial activity is already counted by seedForeground()
            if (!awaitingInitial) startedCount++;
            if (startedCount == 1 && backgroundObserved) {
                backgroundObserved = false;
                return true;
            }
            return false;
        }
        synchronized void onStopped(boolean changingConfigurations) {
            if (startedCount > 0) startedCount--;
            if (startedCount == 0 && !changingConfigurations) backgroundObserved = true;
        }
        synchronized void seedForeground() {
            startedCount = 1;
        }
    }
}
