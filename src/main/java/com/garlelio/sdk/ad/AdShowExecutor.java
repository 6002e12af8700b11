/*
 * Runs one ad display through the mediation layer and turns its callbacks into listener events,
 * analytics and cache bookkeeping. show builds a root Attempt and dispatches it, and that Attempt
 * is the adapter's show callback, so every display, click, reward, hide and revenue event lands on
 * it. A watchdog started at dispatch fails the attempt if neither display nor failure arrives
 * within the strategy's timeout. A quick display failure of a fresh cached ad can spawn a child
 * Attempt for another cached ad. The child takes over the parent's show wait and ends the parent,
 * and until that hand-off the parent only observes callbacks.
 */
package com.garlelio.sdk.ad;

import android.app.Activity;
import android.os.SystemClock;

import com.garlelio.sdk.ad.callback.AdError;
import com.garlelio.sdk.context.GarleLioContextManager;
import com.garlelio.sdk.forwarding.EventForwardingManager;
import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.AmountUtil;
import com.garlelio.sdk.infra.ThreadUtil;
import com.garlelio.sdk.mediation.IMediationAdapter;
import com.garlelio.sdk.mediation.MediationSdkManager;
import com.garlelio.sdk.strategy.StrategyManager;
import com.garlelio.sdk.strategy.model.StrategyPackage;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

final class AdShowExecutor {
    private AdShowExecutor() {
    }

    /**
     * Starts a root attempt with no parent and no fallback candidate, so only this attempt may
     * later spawn a fallback. The release Runnable runs at most once, from cleanup.
     */
    static void show(
            String adType,
            Activity activity,
            String placement,
            AdContext context,
            AdTypeController.ShowListener listener,
            Runnable release,
            AdTypeController controller,
            DisplayFrequencyController.ShowSession displaySession,
            int showTimeoutSeconds) {
        new Attempt(
                adType,
                activity,
                placement,
                context,
                listener,
                release,
                controller,
                displaySession,
                showTimeoutSeconds,
                null,
                null).dispatch();
    }

    // Display failure codes (and "missing ad resources" messages) that may switch to another cached ad.
    static boolean allowsFallback(int code, String message) {
        if (code == -4205 || code == -24 || code == -5205 || code == -5213) return true;
        // A null message counts as empty, so only the code checks can match it. For example, -5200
        // with "Missing Ad Resources: timeout" lowercases to match the prefix, while -5200 with
        // "network error" does not.
        String normalized = message == null ? "" : message.trim().toLowerCase(Locale.ROOT);
        return code == -5200
                && (normalized.equals("missing ad resources")
                || normalized.startsWith("missing ad resources:"));
    }

    private static final class Attempt implements IMediationAdapter.ShowCallback {
        /**
         * Per-attempt id that ties together the analytics and forwarded events of this display;
         * fallback children report their parent's id in params.
         */
        final String showId = UUID.randomUUID().toString();
        final long started = System.currentTimeMillis();
        final String adType;
        final WeakReference<Activity> host;
        final String placement;
        final AdContext ctx;
        final AdTypeController.ShowListener listener;
        final Runnable release;
        final AdTypeController controller;
        /**
         * Non-null only for a fallback child; that child's callbacks decide whether the parent's
         * switch commits or aborts.
         */
        final Attempt parent;
        final AdTypeController.FallbackCandidate candidate;
        /**
         * Both this and seconds are replaced with the candidate's session and timeout once a
         * fallback child commits.
         */
        DisplayFrequencyController.ShowSession frequency;
        int seconds;
        ScheduledFuture<?> watchdog;
        ScheduledFuture<?> preloadTimer;
        /**
         * Stays -1 until onShowDispatched; checkDeadline and prepareFallback treat a negative
         * value as not yet dispatched.
         */
        long dispatched = -1;
        boolean displayed;
        /**
         * Set once the outcome is decided; it blocks further display, failure and most lifecycle
         * handling for this attempt.
         */
        boolean terminal;
        boolean failureReported;
        boolean closedObserved;
        boolean cleaned;
        boolean revenue;
        boolean rewarded;
        boolean displayFailed;
        boolean lifecycleSeen;
        /**
         * True while a fallback child is being prepared; meanwhile the watchdog is off and
         * callbacks are only observed.
         */
        boolean pendingFallback;
        boolean fallbackCommitted;
        boolean firstFailureTracked;
        /**
         * Failure held back while a fallback is tried; abortFallback reports it and
         * trackSourceFailure logs it.
         */
        IMediationAdapter.AdError pendingError;

        Attempt(
                String adType, Activity activity, String placement, AdContext ctx,
                AdTypeController.ShowListener listener, Runnable release,
                AdTypeController controller, DisplayFrequencyController.ShowSession session,
                int seconds, Attempt parent, AdTypeController.FallbackCandidate candidate) {
            this.adType = adType;
            // Held weakly so the attempt does not keep the Activity alive; dispatch and the
            // fallback task give up if it is gone.
            host = new WeakReference<>(activity);
            this.placement = placement;
            this.ctx = ctx;
            this.listener = listener;
            this.release = release;
            this.controller = controller;
            frequency = session;
            this.seconds = seconds;
            this.parent = parent;
            this.candidate = candidate;
            // Writes the placement onto the shared context, so a fallback context also carries the
            // caller's placement.
            ctx.showPlacement = placement;
        }

        void dispatch() {
            Activity activity = host.get();
            boolean disposed = controller.isDisposed();
            // Nothing is shown; a child tells its parent to abort, so the parent reports its saved
            // error instead.
            if (disposed || activity == null) {
                if (parent != null) parent.abortFallback();
                return;
            }
            try {
                MediationSdkManager.getInstance().show(ctx.adUnitId, adType, activity, this);
            } catch (Throwable t) {
                // A synchronous throw from mediation becomes error -12 and goes through
                // onAdDisplayFailed, so it can still try a fallback like any display failure.
                IMediationAdapter.AdError error = new IMediationAdapter.AdError(
                        -12,
                        t.getMessage() == null ? "Mediation show failed" : t.getMessage());
                onAdDisplayFailed(error);
            }
        }

        @Override
        public boolean onShowWillDispatch(boolean eligibleForSourceFallback) {
            boolean disposed = controller.isDisposed();
            if (disposed) { cleanup(false); return false; }
            if (parent == null) {
                ctx.showConsumedFreshCache &= eligibleForSourceFallback;
                return true;
            }

            Activity activity = host.get();
            boolean eligible = eligibleForSourceFallback
                    && parent.pendingFallback
                    && !parent.lifecycleSeen
                    && activity != null
                    && controller.validateShowFallback(activity, candidate);
            if (!eligible) { parent.abortFallback(); return false; }
            AdManager manager = AdManager.getInstance();
            if (!manager.transferShowWait(parent.ctx, ctx)) {
                parent.abortFallback();
                return false;
            }
            if (!controller.commitShowFallback(candidate, ctx, parent.ctx)) {
                // Undoes the wait transfer before aborting, so the parent keeps its show wait and
                // can report its failure.
                manager.transferShowWait(ctx, parent.ctx);
                parent.abortFallback();
                return false;
            }
            frequency = manager.displayFrequency.session(
                    candidate.snapshot, adType, ctx.mid, ctx.adUnitId);
            // Adopts the candidate's strategy timeout, defaulting to 5 seconds when the snapshot
            // has no strategy.
            seconds = candidate.snapshot.strategy == null ? 5
                    : candidate.snapshot.strategy.showTimeoutSeconds(adType);
            fallbackCommitted = true;
            parent.pendingFallback = false;
            // Ends the parent silently: it is marked terminal and logs its failure with
            // switched=1, and cleanup and refill are posted to the main thread, so the listener
            // never hears about the source failure.
            parent.terminal = true;
            parent.cancelWatchdog();
            parent.trackSourceFailure(true);
            ThreadUtil.postOnMainThread(() -> {
                parent.cleanup(false);
                parent.triggerFailureRefill();
            });
            return true;
        }

        @Override
        public boolean observesFailedShow() {
            // True while this attempt only watches callbacks: while a fallback is pending or after
            // its context was superseded.
            return pendingFallback || ctx.showSuperseded;
        }

        @Override
        public void onShowDispatched() {
            // A child's dispatch before commit means the hand-off did not happen, so the parent
            // falls back to reporting its error.
            if (parent != null && !fallbackCommitted) {
                parent.abortFallback();
                return;
            }
            // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or extend the
            // timeout.
            dispatched = SystemClock.elapsedRealtime();
            AdManager.getInstance().setShowWaitDeadlineCheck(ctx, this::checkDeadline);
            // A non-positive timeout disables the watchdog; for example, 5 seconds schedules a
            // check after 5000 ms, which then hops to the main thread.
            if (seconds > 0) {
                watchdog = ThreadUtil.schedule(
                        () -> ThreadUtil.runOnMainThread(this::checkDeadline),
                        seconds * 1000L);
            }
        }

        void cancelWatchdog() {
            // cancel(false) lets a check already running finish; clearing the field makes repeated
            // calls no-ops.
            if (watchdog != null) watchdog.cancel(false);
            watchdog = null;
        }

        void checkDeadline() {
            // Skips the check unless a timed dispatch is still waiting with no outcome and no
            // pending fallback.
            if (seconds <= 0 || dispatched < 0 || displayed || terminal
                    || failureReported || pendingFallback) {
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - dispatched;
            // With seconds=5, an elapsed time of 4200 returns here, while 5030 fails the attempt
            // as a timeout with code -13.
            if (elapsed < seconds * 1000L) return;
            fail(new IMediationAdapter.AdError(
                            -13,
                            "No MAX display success/failure after "
                                    + elapsed
                                    + "ms; show_timeout="
                                    + seconds
                                    + "s"),
                    true);
        }

        // Only a quick display failure of a fresh cached ad may switch to another cached ad.
        boolean prepareFallback(IMediationAdapter.AdError error) {
            // An elapsed value of -1 means not dispatched; the window is 0 to 1000 ms after
            // dispatch.
            long elapsed = dispatched < 0 ? -1 : SystemClock.elapsedRealtime() - dispatched;
            // Only a root attempt on fresh cache with an allowed channel display failure and no
            // callbacks or outcome yet qualifies. For example, -5205 at 300 ms passes, while the
            // same code at 1200 ms goes straight to fail.
            if (parent != null || !ctx.showConsumedFreshCache
                    || !error.channelDisplayFailure
                    || dispatched < 0
                    || elapsed < 0 || elapsed > 1_000
                    || lifecycleSeen || failureReported || terminal
                    || !allowsFallback(error.code, error.message)) {
                return false;
            }
            Activity activity = host.get();
            AdTypeController.FallbackCandidate next =
                    activity == null ? null
                            : controller.prepareShowFallback(activity, ctx);
            if (next == null) return false;

            pendingError = error;
            pendingFallback = true;
            // Stops the watchdog so a timeout cannot fire while the switch is in flight.
            cancelWatchdog();
            ThreadUtil.postOnMainThread(() -> {
                // State is rechecked on the main thread because abortFallback or a lifecycle
                // callback may have run since posting.
                if (!pendingFallback) return;
                Activity fallbackHost = host.get();
                if (controller.isDisposed()) {
                    pendingFallback = false;
                    cleanup(false);
                    return;
                }
                if (lifecycleSeen || fallbackHost == null
                        || !controller.validateShowFallback(fallbackHost, next)) {
                    abortFallback();
                    return;
                }
                // The child gets its own context snapshot and frequency session, with a timeout
                // that defaults to 5 seconds without a strategy.
                AdContext fallbackContext = next.cache.showSnapshot();
                DisplayFrequencyController.ShowSession session =
                        AdManager.getInstance().displayFrequency.session(
                                next.snapshot,
                                adType,
                                fallbackContext.mid,
                                fallbackContext.adUnitId);
                int fallbackSeconds = next.snapshot.strategy == null
                        ? 5 : next.snapshot.strategy.showTimeoutSeconds(adType);
                // The child's release frees its own fallback context rather than running the
                // root's release, and this attempt becomes its parent.
                Attempt fallback = new Attempt(
                        adType, fallbackHost, placement, fallbackContext,
                        listener,
                        () -> controller.releaseShowContext(fallbackContext),
                        controller, session, fallbackSeconds, this, next);
                fallback.dispatch();
            });
            // True tells onAdDisplayFailed to hold the failure instead of reporting it now.
            return true;
        }

        void abortFallback() {
            // The pending guard makes repeated aborts from several child callbacks report only
            // once.
            if (!pendingFallback) return;
            pendingFallback = false;
            if (controller.isDisposed()) {
                terminal = true;
                cleanup(false);
                return;
            }
            // Reports the held error as a non-timeout failure, which also marks the attempt
            // terminal and cleans up.
            fail(pendingError, false);
        }

        void cleanup(boolean requestClose) {
            // The cleaned flag makes cleanup run once, so release and onShowEnded are called at
            // most once per attempt.
            if (cleaned) return;
            cleaned = true;
            cancelWatchdog();
            // preloadTimer is set only for v2 reward displays, which also started the reward
            // diagnostic.
            if (preloadTimer != null) {
                preloadTimer.cancel(false);
                controller.cancelRewardDiagnostic();
            }
            // Only a real close from onAdHidden closes the frequency session and prepares the
            // close; a superseded context skips both.
            if (requestClose && !ctx.showSuperseded) {
                AdManager.getInstance().displayFrequency.closed(frequency);
                controller.prepareShowClose(ctx);
            }
            release.run();
            controller.onShowEnded(ctx, requestClose && !ctx.showSuperseded);
        }

        void trackSourceFailure(boolean switchedToFallback) {
            // Logs the held first failure at most once, whether the attempt switched to a fallback
            // (1) or failed outright (0).
            if (firstFailureTracked || pendingError == null) return;
            firstFailureTracked = true;

            Map<String, Object> params = params();
            params.put("sdk_show_superseded", 0);
            params.put(
                    "sdk_show_fallback_switched",
                    switchedToFallback ? 1 : 0);
            GarlelioGAManager.getInstance().trackAdShowFailed(
                    params,
                    showId,
                    pendingError.code,
                    pendingError.message,
                    pendingError.mediatedNetworkErrorCode,
                    pendingError.mediatedNetworkErrorMessage);
        }

        void triggerFailureRefill() {
            boolean disposed = controller.isDisposed();
            if (!disposed) {
                AdManager.getInstance().onPreloadTrigger(
                        adType, "show_fail");
            }
        }

        void fail(IMediationAdapter.AdError error, boolean timeout) {
            // Acts only while the controller is live and no display or terminal outcome happened.
            boolean provisional =
                    !controller.isDisposed() && !displayed && !terminal;
            if (!provisional) return;
            cancelWatchdog();
            // Both failure kinds free the show wait and occupancy.
            AdManager.getInstance().releaseShowWait(ctx);
            controller.releaseShowOccupancy(ctx);
            // A non-timeout failure ends the attempt. A timeout leaves it open, so a late display
            // or hide is still handled and cleans up later.
            if (!timeout) {
                terminal = true;
                cleanup(false);
            }
            // Makes onShowFailed fire at most once; after a timeout, a later display failure ends
            // the attempt without a second report.
            if (failureReported) return;
            failureReported = true;

            if (timeout) {
                GarlelioGAManager.getInstance().trackLocalShowFailed(
                        params(),
                        showId,
                        "show_timeout",
                        error.message,
                        seconds);
            } else {
                pendingError = error;
                trackSourceFailure(false);
            }
            ThreadUtil.runOnMainThread(() -> listener.onShowFailed(new AdError(
                    placement,
                    error.code,
                    error.message,
                    ctx.mid,
                    ctx.adUnitId)));
            // Timeouts use refillAfterShowTimeout. A reward timeout skips the general show_fail
            // trigger, while an interstitial timeout runs both.
            if (timeout) controller.refillAfterShowTimeout(ctx);
            if (!timeout || !"reward".equals(adType)) {
                triggerFailureRefill();
            }
        }

        @Override
        public void onAdDisplayFailed(IMediationAdapter.AdError error) {
            // A child's failure before commit aborts the parent's switch, and the parent reports
            // its own held error.
            if (parent != null && !fallbackCommitted) {
                parent.abortFallback();
                return;
            }
            boolean detached =
                    pendingFallback || ctx.showSuperseded
                            || terminal || displayed;
            if (detached) {
                return;
            }
            // Occupancy is freed before any fallback try. displayFailed later blocks rewards
            // unless the context is superseded.
            controller.releaseShowOccupancy(ctx);
            displayFailed = true;
            if (prepareFallback(error)) return;
            fail(error, false);
        }

        // Callbacks arriving while a fallback is pending or after being superseded are only tracked.
        boolean observing() {
            if (pendingFallback) {
                // Marking lifecycleSeen while pending makes the posted fallback task and
                // onShowWillDispatch abort, since the source ad is active.
                lifecycleSeen = true;
                return true;
            }
            return ctx.showSuperseded;
        }

        @Override
        public void onAdDisplayed(IMediationAdapter.AdInfo info) {
            boolean disposed = controller.isDisposed();
            if (disposed) return;
            if (observing()) {
                // A superseded context only logs its first display; a pending-but-not-superseded
                // attempt just returns after marking lifecycleSeen.
                if (!ctx.showSuperseded || displayed) return;
                displayed = true;
                ctx.applyLoadedAdInfo(info);
                GarlelioGAManager.getInstance().trackAdShown(
                        AdTypeController.cacheEventParams(ctx, params()),
                        showId,
                        info.adReviewCreativeId,
                        info.networkPlacement,
                        info.maxPlacement);
                return;
            }

            // If the deadline already passed, the attempt first fails as a timeout, then the
            // display is still processed because a timeout does not set terminal.
            checkDeadline();
            if (terminal || displayed) return;
            lifecycleSeen = true;
            displayed = true;
            AdManager manager = AdManager.getInstance();
            manager.releaseShowWait(ctx);
            cancelWatchdog();
            ctx.applyLoadedAdInfo(info);
            ctx.showDisplayed = true;
            ctx.displayedAtElapsed = SystemClock.elapsedRealtime();
            controller.onDisplayed(ctx);
            manager.recordAdDisplayed();
            manager.displayFrequency.displayed(frequency);

            // For a v2 reward display, this starts the diagnostic and schedules a reward_3s refill
            // 3000 ms later unless the attempt has ended.
            final boolean v2Reward =
                    controller.isV2() && "reward".equals(adType);
            if (v2Reward) controller.scheduleRewardDiagnostic();
            if (v2Reward) {
                preloadTimer = ThreadUtil.schedule(
                        () -> ThreadUtil.runOnMainThread(() -> {
                            if (!terminal && !controller.isDisposed()) {
                                controller.refillForShow(ctx, "reward_3s");
                            }
                        }),
                        3_000L);
            }
            GarlelioGAManager.getInstance().trackAdShown(
                    AdTypeController.cacheEventParams(ctx, params()),
                    showId,
                    info.adReviewCreativeId,
                    info.networkPlacement,
                    info.maxPlacement);
            AdValue value = AdValue.fromAdInfo(ctx, placement, info);
            EventForwardingManager.getInstance().onAdShow(showId, value);
            ThreadUtil.runOnMainThread(() -> listener.onShown(placement, value));
            // The show_start trigger lets the next ad preload as soon as this one is visible.
            manager.onPreloadTrigger(
                    adType, "show_start");
        }

        @Override
        public void onAdClicked(IMediationAdapter.AdInfo info) {
            boolean disposed = controller.isDisposed();
            if (disposed) return;
            boolean observing = observing();
            // Clicks are ignored while a fallback is pending and, after terminal, pass only for a
            // superseded context.
            boolean blocked = pendingFallback
                    || (terminal && !observing);
            if (blocked) return;
            lifecycleSeen = true;
            ctx.applyLoadedAdInfo(info);
            GarlelioGAManager.getInstance().trackAdClicked(
                    params(),
                    showId,
                    info.adReviewCreativeId,
                    info.networkPlacement,
                    info.maxPlacement);
            // Observed clicks are logged but never reach the listener.
            if (!observing) ThreadUtil.runOnMainThread(
                    () -> listener.onClicked(placement, AdValue.fromAdInfo(ctx, placement, info)));
        }

        @Override
        public void onUserRewarded(IMediationAdapter.AdInfo info) {
            boolean disposed = controller.isDisposed();
            if (disposed) return;
            boolean delayedReward = pendingFallback;
            boolean observing = observing();
            // A reward is granted at most once, never while a fallback is pending, and not after a
            // display failure unless superseded.
            boolean blocked = delayedReward
                    || rewarded
                    || (displayFailed && !observing);
            if (blocked) {
                return;
            }
            lifecycleSeen = true;
            rewarded = true;
            ctx.applyLoadedAdInfo(info);
            String label = info.rewardLabel == null ? "" : info.rewardLabel;
            GarlelioGAManager.getInstance().trackAdRewardGranted(
                    params(), showId, label, info.rewardAmount);
            if (!observing) {
                AdValue value = AdValue.fromAdInfo(ctx, placement, info);
                // onVideoCompleted is posted before onRewarded, so listeners see completion first.
                ThreadUtil.runOnMainThread(() -> listener.onVideoCompleted(placement, value));
                ThreadUtil.runOnMainThread(() ->
                        listener.onRewarded(placement, value, label, info.rewardAmount));
            }
        }

        @Override
        public void onAdHidden(IMediationAdapter.AdInfo info) {
            boolean disposed = controller.isDisposed();
            if (disposed) return;
            boolean observing = observing();
            // A close is handled once via closedObserved and is ignored while pending or after a
            // non-observed terminal outcome.
            boolean terminalCallback = pendingFallback
                    || closedObserved
                    || (terminal && !observing);
            if (terminalCallback) {
                return;
            }
            lifecycleSeen = true;
            closedObserved = true;
            if (!observing) {
                // Cleanup runs before tracking, so the frequency close and slot release happen
                // before the listener hears onClosed through the controller.
                terminal = true;
                cleanup(true);
            }
            ctx.applyLoadedAdInfo(info);
            GarlelioGAManager.getInstance().trackAdClosed(
                    params(),
                    showId,
                    System.currentTimeMillis() - started);
            if (!observing) {
                controller.onClosed(() -> listener.onClosed(
                        placement,
                        AdValue.fromAdInfo(ctx, placement, info)));
            }
        }

        @Override
        public void onAdRevenuePaid(IMediationAdapter.AdRevenueInfo info) {
            boolean disposed = controller.isDisposed();
            // Revenue is handled once per attempt and is tracked and forwarded even when
            // superseded or pending.
            if (disposed || revenue) return;
            revenue = true;
            GarlelioGAManager.getInstance().trackAdRevenue(
                    params(),
                    showId,
                    info.revenue,
                    info.currency,
                    info.precision,
                    info.networkName,
                    info.creativeId,
                    info.adReviewCreativeId,
                    info.networkPlacement,
                    info.maxPlacement);
            AdValue value = AdValue.fromRevenue(ctx, placement, info);
            EventForwardingManager.getInstance().onRevenuePaid(showId, value);
            if (!ctx.showSuperseded) {
                if (!pendingFallback) {
                    GarleLioContextManager identity =
                            GarleLioContextManager.getInstance();
                    // Holds the context manager's lock while reading the user id and recording
                    // revenue with the strategy's sample count, which defaults to 5.
                    synchronized (identity) {
                        StrategyPackage strategy = StrategyManager.getInstance().current();
                        int frequencyWindow =
                                strategy == null ? 5
                                        : strategy.adValueSampleCount();
                        AdValueTracker.getInstance().recordRevenue(
                                ctx.adType, info.revenue, identity.getUserId(), frequencyWindow);
                    }
                    ThreadUtil.runOnMainThread(
                            () -> listener.onAdRevenuePaid(placement, value));
                }
            }
        }

        /**
         * Builds a fresh map from the controller on each call, adding the cache source, the
         * estimated eCPM from loaded revenue, the fallback and superseded flags, and the parent's
         * show id for fallback children.
         */
        Map<String, Object> params() {
            Map<String, Object> params = controller.adEventParams(ctx);
            params.put(
                    "sdk_show_source",
                    ctx.fromPreload ? "preload_cache" : "realtime");
            params.put("sdk_estimated_ecpm",
                    AmountUtil.revenueToEcpm(ctx.loadedRevenue));

            params.put("sdk_show_fallback",
                    parent == null ? 0 : 1);
            params.put(
                    "sdk_show_superseded",
                    ctx.showSuperseded ? 1 : 0);
            if (parent != null) {
                params.put(
                        "sdk_fallback_from_show_id",
                        parent.showId);
            }
            return params;
        }
    }
}
