/*
 * Runs one queued action on the app's currently resumed activity as soon as a usable one exists.
 * It listens to application-wide lifecycle events, holds the last resumed activity weakly, forgets
 * it on pause, stop or destroy, and retries whenever another activity resumes. close unregisters
 * the listener and makes every later call a no-op.
 */
package com.garlelio.sdk.consent;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

final class ConsentActivityHost implements Application.ActivityLifecycleCallbacks {
    interface Action {
        void accept(Activity activity);
    }

    private final Application application;
    private WeakReference<Activity> resumed;
    private Action pending;
    private boolean closed;

    ConsentActivityHost(Activity initial) {
        application = initial.getApplication();
        resumed = new WeakReference<>(initial);
        application.registerActivityLifecycleCallbacks(this);
    }

    void whenResumed(Action action) {
        if (closed) return;
        // Only one action is held, so a later call replaces an earlier one that has not run yet.
        pending = action;
        deliver();
    }

    private void deliver() {
        Activity activity = resumed.get();
        // The privacy dialog activity is skipped, so the action waits for the screen beneath it to
        // resume.
        if (closed || pending == null || activity == null
                || activity instanceof PrivacyDialogActivity || activity.isFinishing()
                || activity.isDestroyed()) return;
        Action action = pending;
        // Cleared before running, so an action that calls whenResumed again queues its successor
        // instead of having it wiped.
        pending = null;
        action.accept(activity);
    }

    void close() {
        if (closed) return;
        closed = true;
        pending = null;
        resumed.clear();
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (closed) return;
        resumed = new WeakReference<>(activity);
        deliver();
    }

    private void clear(Activity activity) {
        if (resumed.get() == activity) resumed.clear();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        clear(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        clear(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        clear(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
