/*
 * Runs one banner view's ad lifecycle on the main thread. It picks a mediation from the current
 * strategy, probes every valid ad unit of it at once, keeps the lowest-indexed loaded unit as
 * provisional winner, and locks that unit into the view on a pre-draw pass while the view is
 * visible. After locking, manual loads, provider-started refreshes and width changes are tracked
 * through RequestState objects. Each has a business timeout that reports failure and a separate
 * fill timeout that only records analytics, while the physical request keeps running. Resizes and
 * stuck requests are handled by a replacement candidate that swaps in only once it loads.
 * Impressions are keyed by provider event id and marked shown after a confirmed draw, revenue is
 * held until then, and a generation counter bumped on create and teardown lets posted tasks,
 * timers and mediation callbacks from an older binding detect that they are stale and stop.
 */
package com.garlelio.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.garlelio.sdk.ad.callback.AdError;
import com.garlelio.sdk.ad.callback.AdLoadInfo;
import com.garlelio.sdk.ad.callback.AdRevenueInfo;
import com.garlelio.sdk.ad.callback.AdShowInfo;
import com.garlelio.sdk.ad.callback.BannerAdCallback;
import com.garlelio.sdk.consent.ConsentManager;
import com.garlelio.sdk.context.GarleLioContextManager;
import com.garlelio.sdk.forwarding.EventForwardingManager;
import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.AmountUtil;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.ThreadUtil;
import com.garlelio.sdk.mediation.IBannerMediationAdapter;
import com.garlelio.sdk.mediation.IMediationAdapter;
import com.garlelio.sdk.mediation.MediationSdkManager;
import com.garlelio.sdk.strategy.AdRouteStateManager;
import com.garlelio.sdk.strategy.StrategyManager;
import com.garlelio.sdk.strategy.model.StrategyPackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

/**
 * Aggregation core behind {@link TDKBannerView}.
 *
 * <h3>Lifecycle and aggregation</h3>
 * Every candidate is an independent mediation handle. After an explicit
 * {@link #load(String)}, all ad units of the selected mediation are probed
 * concurrently. The first success is reported through {@link AdLoadInfo};
 * the best loaded candidate is locked as winner once the view is visible.
 *
 * <h3>Refresh</h3>
 * Business request timeout and fill timeout timers are kept separate. A
 * business timeout never cancels a physical request; the late physical
 * success/failure is still consumed.
 */
public final class BannerController {

    private static final String TAG = "BannerController";
    /**
     * Upper bound on the impressions map; once exceeded, trimImpressions evicts the oldest entries
     * by insertion order.
     */
    private static final int MAX_RETAINED_IMPRESSIONS = 32;
    /**
     * Per-candidate cap on queued revenue events; enqueuePendingRevenue drops from the front, so
     * the oldest queued event is lost first.
     */
    private static final int MAX_PENDING_REVENUE = 32;
    /**
     * Width changes arriving within this window of each other collapse into a single
     * applyPendingResize call.
     */
    private static final long RESIZE_DEBOUNCE_MS = 150L;

    private final MediationSdkManager mediation = MediationSdkManager.getInstance();

    /** Stable application identity; never reference the host activity. */
    private Context applicationContext;
    private BannerAdCallback callback;
    /**
     * Incremented by create and destroyOnMain. Tasks capture it on the calling thread and compare
     * it on the main thread, so work queued for an earlier binding is dropped.
     */
    private volatile int generation;
    /**
     * The single view bound to this controller, or null after teardown; isCurrent compares senders
     * against it by identity.
     */
    private volatile TDKBannerView bannerView;
    /**
     * True only between a successful create and the next destroyOnMain; every load path and
     * callback guard checks it first.
     */
    private boolean created;

    private BannerConfiguration configuration;
    private StrategyPackage strategy;
    private StrategyPackage.Mediation selectedMediation;
    /**
     * Ad units of the selected mediation that are non-null and have a non-blank id, in strategy
     * order; one initial probe is made per entry.
     */
    private List<StrategyPackage.AdUnit> candidateUnits = new ArrayList<>();
    private String placement = "";
    /**
     * Parsed refresh settings from the strategy. The default from a null config is used until
     * create configures it and again after teardown.
     */
    private BannerRefreshPolicy refreshPolicy = BannerRefreshPolicy.from(null);

    /**
     * Every candidate that still owns a mediation handle or is being loaded: initial probes, the
     * winner and at most one replacement per target. destroyCandidate removes entries, so loops
     * over it iterate a copy.
     */
    private final List<Candidate> activeCandidates = new ArrayList<>();
    /**
     * Errors of failed initial probes, kept until the round settles so aggregateInitialError can
     * choose the code reported when no probe fills.
     */
    private final List<IMediationAdapter.AdError> initialErrors = new ArrayList<>();
    /**
     * Best loaded initial probe so far, or the current replacement; it becomes lockedWinner once
     * the view is drawn while visible.
     */
    private Candidate provisionalWinner;
    /**
     * Candidate whose view is attached to the banner view. Display, click, expand, collapse and
     * shown events are only accepted from it.
     */
    private Candidate lockedWinner;
    /**
     * Impression of the creative the locked winner currently shows; it is used for callbacks that
     * carry no event id.
     */
    private Impression currentImpression;
    /**
     * Insertion-ordered map from event id to impression, so eviction in trimImpressions removes
     * the oldest first.
     */
    private final LinkedHashMap<String, Impression> impressions = new LinkedHashMap<>();
    /**
     * Monotonic counter giving each new Candidate a distinct number within one binding; it is
     * reset to 0 on teardown.
     */
    private int candidateGeneration;
    /**
     * Refresh counter reported as sdk_banner_refresh_seq. The initial round sets it to 1 and each
     * later fill or synthetic revenue impression takes the next value.
     */
    private int refreshSequence;
    /**
     * elapsedRealtime of the last accepted explicit load; 0 means none yet, so the first load is
     * never throttled.
     */
    private long lastExplicitRequestTsMs;

    /**
     * Width in dp the current creative was requested at; width changes within 1 dp of it are
     * ignored.
     */
    private int resolvedWidthDp;
    /**
     * Most recent positive width reported by the view, used as a fallback when the view has no
     * measured or fixed layout width.
     */
    private int latestWidthDp;
    /**
     * Width waiting to be applied by a replacement; 0 when none is pending. It is cleared only
     * when a replacement actually starts.
     */
    private int pendingResizeWidthDp;
    /**
     * Debounce token; only the delayed task whose token still matches after 150 ms performs the
     * resize.
     */
    private int resizeToken;

    /**
     * Set when the initial round starts and cleared only if that round ends with no winner, so
     * later loads before visibility are coalesced rather than starting a second round.
     */
    private boolean hasRequested;
    /**
     * True from the start of the initial probe round until every probe has left the LOADING state;
     * explicit loads and resizes wait while it is set.
     */
    private boolean initialRoundActive;
    /**
     * Ensures at most one load result (the first fill or the aggregated failure) is reported for
     * the initial round.
     */
    private boolean initialCallbackResolved;
    private boolean winnerLocked;
    /**
     * Auto-refresh wish of the host; it is applied to the winner when one is locked and re-applied
     * on each replacement.
     */
    private boolean desiredAutoRefreshEnabled;
    /**
     * Pending pre-draw hook that locks the winner; non-null means one is already installed, so a
     * second is not added.
     */
    private ViewTreeObserver.OnPreDrawListener winnerPreDrawListener;

    /**
     * Reports a show request to analytics, with the current impression's parameters when one
     * exists and only the ad type otherwise.
     */
    void trackShowRequested() {
        if (currentImpression != null) {
            GarlelioGAManager.getInstance().trackAdToShow(currentImpression.eventParams);
            return;
        }
        GarlelioGAManager.getInstance().trackAdToShow("banner", "");
    }

    /** Creates, validates and strongly binds a view before returning it. */
    public TDKBannerView create(BannerConfiguration config, BannerAdCallback callback) {
        // Refreshes an expired strategy before the thread check, so strategy() below sees the
        // newest package even on this path.
        StrategyManager.getInstance().refreshIfExpired();
        if (!ThreadUtil.isMainThread()) {
            throw new IllegalStateException("BannerController.create must run on main thread");
        }
        Context appContext = GarleLioContextManager.getInstance().getApplicationContext();
        // Tears down any earlier view and candidates first; a controller serves one view at a
        // time, and the old view is detached from its parent.
        destroyOnMain();
        // A further bump after destroyOnMain's own, so the new view's generation differs from
        // anything captured before this call.
        generation++;
        this.callback = callback;
        this.configuration = config;
        this.applicationContext = appContext;
        // callback is assigned before this check so failCreate can still report onAdCreateFailed
        // to the caller.
        if (appContext == null) return failCreate(-1, "SDK application context is unavailable");

        strategy = StrategyManager.getInstance().current();
        if (strategy == null) return failCreate(-10, "No strategy");
        configureRefresh(strategy);

        List<StrategyPackage.Mediation> mediations = strategy.sortedMediationsFor("banner");
        // The route manager chooses among the sorted mediations; a missing result or an ad unit
        // list that is null ends creation with a failure.
        selectedMediation = AdRouteStateManager.getInstance().selectMediation("banner", mediations);
        if (selectedMediation == null || selectedMediation.adUnits == null) {
            return failCreate(-10, "No available banner mediation");
        }
        candidateUnits = new ArrayList<>();
        for (StrategyPackage.AdUnit unit : selectedMediation.adUnits) {
            if (unit != null && nonEmpty(unit.adUnitId)) candidateUnits.add(unit);
        }
        if (candidateUnits.isEmpty()) return failCreate(-10, "No valid banner ad_unit_id");

        created = true;
        // The host's auto-refresh wish starts at the strategy default and can be changed later
        // through setAutoRefresh.
        desiredAutoRefreshEnabled = refreshPolicy.autoRefresh;
        // Initial width comes from the screen configuration, because the view has not been
        // measured yet.
        resolvedWidthDp = defaultWidthDp(applicationContext);
        latestWidthDp = resolvedWidthDp;
        TDKBannerView view = new TDKBannerView(applicationContext, this, generation);
        bannerView = view;
        int[] estimated = estimatedSizeDp(resolvedWidthDp);
        // The ad unit id is left blank because no candidate has loaded; only the mediation id and
        // an estimated size are known.
        view.setMetadata(safeMid(selectedMediation.mid), "", estimated[0], estimated[1]);
        return view;
    }

    /** Explicitly loads or manually refreshes aggregation candidates. */
    public void load(String requestedPlacement) {
        StrategyManager.getInstance().refreshIfExpired();
        // Generation and view are captured on the caller's thread, so a load issued before a later
        // destroy or re-create is discarded once it reaches the main thread.
        int ownerGeneration = generation;
        TDKBannerView owner = bannerView;
        ThreadUtil.runOnMainThread(() -> {
            if (!isCurrent(owner, ownerGeneration)) return;
            loadOnMain(requestedPlacement);
        });
    }

    /** Destroys all mediation resources owned by this controller. */
    public void destroy() {
        int ownerGeneration = generation;
        TDKBannerView owner = bannerView;
        ThreadUtil.runOnMainThread(() -> {
            // When a view was bound, is bound now, or the generation moved, only the same view and
            // generation may tear down; when none of these hold, teardown runs without that check.
            if (owner != null || bannerView != null || generation != ownerGeneration) {
                if (!isCurrent(owner, ownerGeneration)) return;
            }
            destroyOnMain();
        });
    }

    /**
     * Stores the wish and applies it right away only to an active locked winner; before locking,
     * lockWinner applies the stored value.
     */
    void setAutoRefresh(TDKBannerView sender, int senderGeneration, boolean enabled) {
        ThreadUtil.runOnMainThread(() -> {
            if (!isCurrent(sender, senderGeneration)) return;
            desiredAutoRefreshEnabled = enabled;
            Candidate winner = lockedWinner;
            if (winner != null && winner.isActive()) {
                if (enabled) mediation.startBannerAutoRefresh(winner.handle);
                else mediation.stopBannerAutoRefresh(winner.handle);
            }
        });
    }

    /**
     * Targets the locked winner alone once one is active, so the colour of discarded candidates
     * does not matter after locking.
     */
    void setBackgroundColor(TDKBannerView sender, int senderGeneration, int color) {
        ThreadUtil.runOnMainThread(() -> {
            if (!isCurrent(sender, senderGeneration)) return;
            Candidate winner = lockedWinner;
            if (winner != null && winner.isActive()) {
                mediation.setBannerBackgroundColor(winner.handle, color);
                return;
            }
            // Before a winner exists, every active candidate receives the color.
            for (Candidate candidate : new ArrayList<>(activeCandidates)) {
                if (candidate.isActive()) {
                    mediation.setBannerBackgroundColor(candidate.handle, color);
                }
            }
        });
    }

    void onViewWidthChanged(TDKBannerView sender, int senderGeneration, int widthDp) {
        // Zero or negative widths (an unmeasured view) are ignored and do not overwrite
        // latestWidthDp.
        if (!isCurrent(sender, senderGeneration) || widthDp <= 0) return;
        latestWidthDp = widthDp;
        // Fixed-size banners never resize, and a change of at most 1 dp is treated as rounding;
        // for example, resolved 360 and new 361 returns, while 362 schedules a resize.
        if (configuration == null
                || configuration.adaptiveType == BannerConfiguration.AdaptiveType.NONE
                || Math.abs(widthDp - resolvedWidthDp) <= 1) {
            return;
        }
        pendingResizeWidthDp = widthDp;
        // Each call takes a fresh token; three calls within 150 ms leave only the last delayed
        // task with a matching token.
        int token = ++resizeToken;
        ThreadUtil.runOnMainThreadDelayed(() -> {
            if (token != resizeToken || !isCurrent(sender, senderGeneration)) return;
            applyPendingResize();
        }, RESIZE_DEBOUNCE_MS);
    }

    void onViewVisibilityChanged(TDKBannerView sender, int senderGeneration) {
        // Posted rather than run inline, so the check runs after the visibility change has taken
        // effect in the view.
        ThreadUtil.postOnMainThread(() -> {
            if (!isCurrent(sender, senderGeneration)) return;
            scheduleWinnerLockIfVisible();
            Candidate winner = lockedWinner;
            // Without a winner, with a draw already confirmed, or when hidden, only a shown mark
            // is attempted; otherwise a post-draw confirmation is scheduled for the current
            // impression.
            if (winner == null || winner.winnerDrawConfirmed || !sender.isActuallyVisible()) {
                markShownIfVisible(currentImpression, false);
            } else {
                scheduleWinnerDraw(winner, currentImpression);
            }
        });
    }

    private void loadOnMain(String requestedPlacement) {
        if (!created) return;
        // A null placement keeps the previous one; a non-null value is trimmed and replaces it,
        // even when it is blank.
        if (requestedPlacement != null) placement = requestedPlacement.trim();
        Context appContext = applicationContext;
        StrategyPackage loadStrategy = strategy;
        if (appContext == null || loadStrategy == null) {
            notifyLoadFailed(null, -10, "Banner strategy is unavailable", false);
            return;
        }
        ConsentManager consent = ConsentManager.getInstance();
        // With a regional consent flow, an Activity is required and the result arrives through the
        // callback; without one, the stored consent decides synchronously.
        if (consent.isRegionalFlowConfigured()) {
            Activity activity = AdManager.getInstance().getCurrentActivity();
            if (activity == null) {
                notifyLoadFailed(null, -15, "No valid Activity for consent", false);
                return;
            }
            consent.ensureCanRequestAds(activity, "banner_load", true,
                    (canRequest, error) -> {
                        if (canRequest) loadAfterConsent();
                        else notifyLoadFailed(null, -15, error, false);
                    });
        } else if (consent.canLoadAds(appContext)) {
            loadAfterConsent();
        } else {
            notifyLoadFailed(null, -15, "Consent does not allow banner loading", false);
        }
    }

    private void loadAfterConsent() {
        // Checked again because the consent callback may complete after the controller has been
        // torn down.
        if (!created) return;
        if (applicationContext == null || strategy == null) {
            notifyLoadFailed(null, -10, "Banner strategy is unavailable", false);
            return;
        }
        if (!mediation.supportsBanner()) {
            notifyLoadFailed(null, -1, "Banner mediation not initialized", false);
            return;
        }
        // Captured before throttling so a throttled manual refresh is reported against the locked
        // winner's context rather than the mediation alone.
        Candidate lockedAtRequest = lockedWinner;
        // The slot is taken before the coalescing checks, so a load that later joins an in-flight
        // request still counts toward the minimum interval.
        if (!tryAcquireExplicitRequestSlot(strategy)) {
            notifyLoadFailed(lockedAtRequest == null ? null : lockedAtRequest.context,
                    -11, "Request throttled", false);
            return;
        }
        if (initialRoundActive) {
            Logger.w(TAG, "load coalesced: initial banner probe is in flight");
            return;
        }
        Candidate winner = lockedWinner;
        if (winner != null) {
            // A pending replacement takes priority: a manual refresh folds into it rather than
            // starting a request on the winner.
            Candidate replacement = replacementFor(winner);
            if (replacement != null && replacement.request != null) {
                // A manual refresh issued while a replacement request is pending
                // coalesces with it, unless that request looks stuck.
                if (shouldReplaceStuckRequest(replacement.request)
                        && !replacement.request.businessWaiterPending) {
                    // The stuck replacement is destroyed first so that startReplacement's
                    // replacementFor check finds none and can create a fresh one.
                    destroyCandidate(replacement);
                    startReplacement(winner, resolvedLoadWidthDp(), "manual_refresh_recovery",
                            "Unable to recreate banner view after request timeout");
                    return;
                }
                // Joining a request that already has a waiter does nothing, so repeated loads
                // during one window produce a single result callback.
                joinBusinessWaiter(replacement, replacement.request);
                Logger.w(TAG, "load coalesced: joined replacement banner request in flight");
                return;
            }
            if (winner.request != null) {
                RequestState request = winner.request;
                if (shouldReplaceStuckRequest(request) && !request.businessWaiterPending) {
                    // The physical request cannot be cancelled; a request that
                    // has timed out repeatedly or run too long gets a fresh view.
                    startReplacement(winner, resolvedLoadWidthDp(), "manual_refresh_recovery",
                            "Unable to recreate banner view after request timeout");
                    return;
                }
                // Join the in-flight physical request with a new business waiter
                // instead of issuing a second request.
                joinBusinessWaiter(winner, request);
                Logger.w(TAG, "load coalesced: joined winner banner request in flight");
                return;
            }
            // No request is in flight on the winner, so a new explicit request is started with its
            // own business timeout.
            startWinnerRequest(winner, "manual_refresh", true);
            return;
        }
        // The initial round has finished with a provisional winner that is waiting for the view to
        // become visible; no second round is started.
        if (provisionalWinner != null || hasRequested) {
            Logger.w(TAG, "load coalesced: initial banner result is waiting for visibility");
            return;
        }
        startInitialRound();
    }

    // -------------------------------------------------------------------
    // Initial and replacement rounds
    // -------------------------------------------------------------------

    private void startInitialRound() {
        Context appContext = applicationContext;
        StrategyPackage.Mediation selected = selectedMediation;
        StrategyPackage loadStrategy = strategy;
        // Each initial round depends on context, mediation and strategy; without them the round is
        // not marked as requested.
        if (appContext == null || selected == null || loadStrategy == null) return;
        hasRequested = true;
        initialRoundActive = true;
        initialCallbackResolved = false;
        initialErrors.clear();
        // Initial fills carry sequence 1; the first refresh afterwards increments this to 2.
        refreshSequence = 1;
        // Measured width at request time becomes the width the creative is sized for.
        resolvedWidthDp = resolvedLoadWidthDp();
        // One request id is shared by every probe in this round, so analytics can group the
        // parallel requests.
        String requestId = "req_" + UUID.randomUUID();
        long startedAt = System.currentTimeMillis();
        List<Candidate> startable = new ArrayList<>();

        for (StrategyPackage.AdUnit unit : candidateUnits) {
            // The candidate index is the unit's position in the mediation's full list, including
            // entries that were filtered out. It is clamped to at least 0, and when that list is
            // null the count of candidates built so far is used; lower index means better floor
            // rank.
            AdContext context = AdContext.of("banner", selected, unit,
                    Math.max(0, selected.adUnits == null ? startable.size()
                            : selected.adUnits.indexOf(unit)));
            context.loadPlacement = placement;
            context.requestId = requestId;
            Candidate candidate = new Candidate(++candidateGeneration, context, true);
            startable.add(candidate);
            activeCandidates.add(candidate);
            notePending(candidate.context, "load");
        }

        // All handles are created and marked LOADING before any load starts, so a fill or failure
        // delivered during a loadBanner call cannot find the round settled while other probes have
        // not yet begun.
        for (Candidate candidate : startable) {
            IBannerMediationAdapter.BannerHandle handle = mediation.createBanner(
                    candidate.context.adUnitId,
                    appContext,
                    buildMediationConfig(resolvedWidthDp),
                    placement,
                    new CandidateCallback(generation, candidate));
            // A handle that cannot be created counts as a network error for routing and is never
            // loaded; it stays in activeCandidates until the round settles.
            if (handle == null) {
                candidate.state = CandidateState.FAILED;
                candidate.error = new IMediationAdapter.AdError(-1, "Unable to create banner mediation view");
                initialErrors.add(candidate.error);
                noteResult(candidate, AdRouteStateManager.Outcome.NETWORK_ERROR);
                continue;
            }
            candidate.handle = handle;
            candidate.viewInfo = handle.getViewInfo();
            candidate.state = CandidateState.LOADING;
            candidate.request = new RequestState(requestId, startedAt, "load", true);
            GarlelioGAManager.getInstance().trackAdRequested(
                    AdTypeController.adCtxParams(candidate.context), requestId);
            // Each probe gets both the fill timeout, which only records analytics, and the
            // business timeout, which settles the probe as a failure.
            installFillTimeout(candidate, candidate.request);
            installTimeout(candidate, candidate.request, currentRequestTimeoutSeconds());
        }

        for (Candidate candidate : startable) {
            if (candidate.state == CandidateState.LOADING && candidate.handle != null) {
                mediation.loadBanner(candidate.handle, placement);
            }
        }
        // Settles the round at once when no handle could be created, so the aggregated failure is
        // still reported.
        finishInitialRoundIfSettled();
    }

    private void startWinnerRequest(Candidate winner, String source, boolean explicitResult) {
        // A request already in flight is never replaced here; callers that need a fresh one
        // destroy or replace the candidate first.
        if (!winner.isActive() || winner.request != null) return;
        String requestId = (explicitResult ? "refresh_" : "auto_refresh_") + UUID.randomUUID();
        winner.request = new RequestState(requestId, System.currentTimeMillis(), source, false);
        // Automatic refresh results are always reported; explicit ones only while
        // their business waiter is pending.
        winner.request.automaticResultCallback = !explicitResult;
        winner.request.businessWaiterPending = explicitResult;
        winner.context.requestId = requestId;
        GarlelioGAManager.getInstance().trackAdRequested(AdTypeController.adCtxParams(winner.context), requestId);
        // Automatic refreshes get no business timeout and no loadBanner call, because the provider
        // has already started the physical request; only the fill-timeout sample is recorded.
        installFillTimeout(winner, winner.request);
        if (explicitResult) {
            installTimeout(winner, winner.request, currentRequestTimeoutSeconds());
        }
        if (explicitResult) mediation.loadBanner(winner.handle, placement);
    }

    private void joinBusinessWaiter(Candidate candidate, RequestState request) {
        // A request that already has a waiter keeps its current timeout window, so a second join
        // does not extend it.
        if (request.businessWaiterPending) return;
        request.businessWaiterPending = true;
        // Starts a new business timeout window for the in-flight request
        // without issuing a second physical request.
        installTimeout(candidate, request, currentRequestTimeoutSeconds());
    }

    private boolean shouldReplaceStuckRequest(RequestState request) {
        // The abandon threshold is twice the request timeout with a floor of one minute; a 30 s
        // timeout gives 60,000 ms and a 45 s timeout gives 90,000 ms. Two business timeouts on one
        // request also count as stuck.
        long abandonedMs = Math.max(60_000L, currentRequestTimeoutSeconds() * 2_000L);
        return request.businessTimeoutCount >= 2 || request.durationMs() >= abandonedMs;
    }

    /**
     * Records SDK business-timeout samples without invalidating the physical
     * adapter request, whose provider callback remains the sole result source.
     */
    private void installFillTimeout(Candidate candidate, RequestState request) {
        // The delay matches the business timeout, so this sample fires at about the same time; its
        // analytics event shares a flag with installTimeout and handleLoadFailure, so at most one
        // fill-failed event is recorded per request.
        request.fillTimeout = ThreadUtil.schedule(() -> ThreadUtil.runOnMainThread(() -> {
            // Stops when the candidate was destroyed or the request was already consumed by a
            // result, because consumeRequest cancels the future and clears candidate.request.
            if (!candidate.isActive() || candidate.request != request || request.businessTimeoutTracked) return;
            request.businessTimeoutTracked = true;
            GarlelioGAManager.getInstance().trackAdFillFailed(
                    AdTypeController.adCtxParams(candidate.context),
                    request.requestId,
                    -13,
                    "Banner request timeout",
                    request.durationMs(),
                    0,
                    null);
        }), currentRequestTimeoutSeconds() * 1000L);
    }

    private void installTimeout(Candidate candidate, RequestState request, int timeoutSeconds) {
        // Generation is captured when the timer is set, so a timer from before a teardown cannot
        // settle a candidate of a later binding.
        int ownerGeneration = generation;
        request.timeout = ThreadUtil.schedule(() -> ThreadUtil.runOnMainThread(() -> {
            if (!created || generation != ownerGeneration
                    || !candidate.isActive() || candidate.request != request) return;
            // Cleared before handling, so cancelTimeout, called when the failure consumes the
            // request, does not try to cancel the task that is running.
            request.timeout = null;
            // Initial probes and replacements settle as failures on timeout. A
            // manual-refresh timeout only ends the business waiter; the physical
            // request stays in flight and may still fill the winner.
            if (request.initialProbe || candidate.replaces != null) {
                handleLoadFailure(candidate, new IMediationAdapter.AdError(
                        -13, "Banner request timeout"), true);
                return;
            }
            // A request whose waiter already ended, or an automatic refresh that never had one,
            // times out silently.
            if (!request.businessWaiterPending) return;
            request.businessWaiterPending = false;
            // Counted toward shouldReplaceStuckRequest, so the second timeout of the same physical
            // request makes the next manual load replace it.
            request.businessTimeoutCount++;
            Logger.adFlow(TAG, "banner business waiter timed out; physical request remains in flight"
                    + ", adUnitId=" + candidate.context.adUnitId
                    + ", requestId=" + request.requestId);
            if (!request.businessTimeoutTracked) {
                request.businessTimeoutTracked = true;
                GarlelioGAManager.getInstance().trackAdFillFailed(
                        AdTypeController.adCtxParams(candidate.context),
                        request.requestId, -13,
                        "Banner request timeout", request.durationMs(), 0, null);
            }
            // The load failure is reported, but candidate.request stays set so the late physical
            // result can still fill the winner.
            notifyLoadFailed(candidate.context, -13, "Banner request timeout", false);
        }), timeoutSeconds * 1000L);
    }

    // -------------------------------------------------------------------
    // Mediation callbacks
    // -------------------------------------------------------------------

    private void handleRequestStarted(Candidate candidate, String adUnitId) {
        // Callbacks for another ad unit id, or for a candidate without a handle, are ignored.
        if (!candidate.isActive() || !candidate.context.adUnitId.equals(adUnitId)) return;
        // A request already tracked means this start belongs to a request the controller issued,
        // so no second record is made.
        if (candidate.request != null) return;
        if (candidate == lockedWinner) {
            // A provider-started refresh on the locked winner is tracked as an automatic request
            // with no business timeout.
            startWinnerRequest(candidate, "auto_refresh", false);
            return;
        }
        // Untracked request starts from non-winners are ignored.
        Logger.w(TAG, "Ignore request start from non-winner adUnitId=" + adUnitId);
    }

    private void handleLoaded(Candidate candidate, IMediationAdapter.AdInfo info) {
        if (!candidate.isActive()) return;
        // Consuming clears candidate.request and cancels both timers, which lets
        // applyPendingResize and the next manual load proceed.
        RequestState request = consumeRequest(candidate, "refresh_result");
        // A fill is reported to the host for initial probes, for automatic refreshes, or while a
        // manual waiter is pending; a fill after a business timeout is applied silently.
        boolean businessCallback = request.initialProbe
                || request.automaticResultCallback
                || request.businessWaiterPending;
        candidate.context.loadedAt = SystemClock.elapsedRealtime();
        candidate.context.applyLoadedAdInfo(info);
        candidate.state = CandidateState.LOADED;
        candidate.error = null;
        if (request.initialProbe) {
            noteResult(candidate, AdRouteStateManager.Outcome.SUCCESS);
        }
        GarlelioGAManager.getInstance().trackAdFilled(AdTypeController.adCtxParams(candidate.context),
                request.requestId, request.durationMs(), info.networkName, info.creativeId,
                info.adReviewCreativeId, info.networkPlacement, info.maxPlacement,
                info.revenue, info.precision, info.currency);
        // Initial fills share sequence 1; each later fill takes the next refresh number, for
        // example 2, then 3.
        int sequence = request.initialProbe ? 1 : ++refreshSequence;
        Impression impression = retainImpression(candidate, info, sequence);
        // The newest creative supersedes earlier ones that were never shown;
        // drop their pending revenue.
        for (int i = candidate.pendingRevenue.size() - 1; i >= 0; i--) {
            if (!candidate.pendingRevenue.get(i).impression.shown) {
                candidate.pendingRevenue.remove(i);
            }
        }
        // The candidate's impression now points to the newest creative, which is the one
        // resolvedCandidateSizeDp and lockWinner use.
        candidate.impression = impression;

        if (request.initialProbe) {
            Candidate previous = provisionalWinner;
            // Lower index wins: if index 2 fills first it becomes provisional, and a later fill at
            // index 0 upgrades it, unless a winner is already locked.
            if (!winnerLocked && (previous == null || candidate.index() < previous.index())) {
                provisionalWinner = candidate;
                updateViewMetadata(candidate);
                if (previous != null && previous != candidate) {
                    Logger.adFlow(TAG, "banner provisional winner upgraded"
                            + ", fromAdUnitId=" + previous.context.adUnitId
                            + ", toAdUnitId=" + candidate.context.adUnitId
                            + ", fromFloorRank=" + (previous.index() + 1)
                            + ", toFloorRank=" + (candidate.index() + 1));
                }
            }
            // Only the first successful probe triggers onAdLoaded, even when a better one later
            // takes over as provisional winner.
            if (!initialCallbackResolved) {
                initialCallbackResolved = true;
                dispatchLoaded(candidate, impression);
            }
            // Locking is attempted on every probe fill, so a view that is already visible can lock
            // as soon as any candidate loads.
            scheduleWinnerLockIfVisible();
            finishInitialRoundIfSettled();
            return;
        }

        if (candidate.replaces != null) {
            completeReplacement(candidate, impression);
            return;
        }
        // A non-initial fill on a candidate that is neither a replacement nor the locked winner is
        // ignored after the analytics record.
        if (candidate != lockedWinner) return;
        currentImpression = impression;
        // Resetting the confirmation holds revenue for the new creative until the next draw
        // confirms it is on screen.
        candidate.winnerDrawConfirmed = false;
        updateViewMetadata(candidate);
        if (businessCallback) {
            dispatchLoaded(candidate, impression);
        } else {
            Logger.adFlow(TAG, "late banner fill retained after timeout"
                    + ", adUnitId=" + candidate.context.adUnitId
                    + ", requestId=" + request.requestId);
        }
        scheduleWinnerDraw(candidate, impression);
        // The request has just been consumed, so a width change that waited on it can now start a
        // replacement.
        applyPendingResize();
    }

    private void handleLoadFailure(Candidate candidate,
                                   IMediationAdapter.AdError error,
                                   boolean businessTimeout) {
        if (!candidate.isActive()) return;
        // Consuming cancels both timers; when called from installTimeout the business timer has
        // already been cleared.
        RequestState request = consumeRequest(candidate, businessTimeout ? "timeout" : "load_failed");
        boolean businessCallback = request.initialProbe
                || request.automaticResultCallback
                || request.businessWaiterPending;
        candidate.error = error;
        if (request.initialProbe) {
            initialErrors.add(error);
            // Initial probes record why they ended so finishInitialRoundIfSettled no longer sees
            // them as LOADING.
            candidate.state = businessTimeout ? CandidateState.TIMED_OUT : CandidateState.FAILED;
            // Code 204 is routed as no fill and any other code as a network error.
            noteResult(candidate, error.code == 204
                    ? AdRouteStateManager.Outcome.NO_FILL : AdRouteStateManager.Outcome.NETWORK_ERROR);
        }
        // Skipped when a fill or business timeout already recorded a fill-failed event for this
        // request.
        if (!request.businessTimeoutTracked) {
            GarlelioGAManager.getInstance().trackAdFillFailed(AdTypeController.adCtxParams(candidate.context),
                    request.requestId, error.code, error.message,
                    request.durationMs(), error.mediatedNetworkErrorCode,
                    error.mediatedNetworkErrorMessage);
        }
        if (request.initialProbe) {
            // A failed probe releases its handle at once; the round settles when no other probe is
            // still loading.
            destroyCandidate(candidate);
            finishInitialRoundIfSettled();
            return;
        }
        // A failed replacement is discarded while the candidate it was replacing stays attached
        // and keeps its creative; a failed winner refresh likewise leaves the previous creative in
        // place.
        if (candidate.replaces != null) {
            destroyCandidate(candidate);
        }
        if (businessCallback) {
            notifyLoadFailed(candidate.context, error.code, error.message, false);
        } else {
            Logger.adFlow(TAG, "late banner failure settled after business timeout"
                    + ", adUnitId=" + candidate.context.adUnitId
                    + ", requestId=" + request.requestId);
        }
    }

    private RequestState consumeRequest(Candidate candidate, String source) {
        RequestState request = candidate.request;
        candidate.request = null;
        // A result with no tracked request, such as a provider refresh whose start callback did
        // not arrive, gets a synthetic automatic request. That way it is reported, and analytics
        // records a request for it before the fill or failure.
        if (request == null) {
            String requestId = "refresh_" + UUID.randomUUID();
            request = new RequestState(requestId, System.currentTimeMillis(), source, false);
            request.automaticResultCallback = true;
            candidate.context.requestId = requestId;
            GarlelioGAManager.getInstance().trackAdRequested(AdTypeController.adCtxParams(candidate.context), requestId);
        }
        request.cancelTimeout();
        return request;
    }

    private void finishInitialRoundIfSettled() {
        if (!initialRoundActive) return;
        for (Candidate candidate : activeCandidates) {
            // Probes in CREATED or a settled state do not hold the round open; only one still
            // LOADING does.
            if (candidate.initialProbe && candidate.state == CandidateState.LOADING) return;
        }
        initialRoundActive = false;
        if (provisionalWinner == null) {
            if (!initialCallbackResolved) {
                initialCallbackResolved = true;
                // The aggregated error is reported with an empty ad unit id, since it stands for
                // the whole mediation.
                notifyLoadFailed(null, aggregateInitialError().code, "all candidates failed", true);
            }
            for (Candidate candidate : new ArrayList<>(activeCandidates)) {
                destroyCandidate(candidate);
            }
            // Clearing the flag lets the next explicit load start a fresh initial round.
            hasRequested = false;
            return;
        }
        for (Candidate candidate : new ArrayList<>(activeCandidates)) {
            // Losing probes are released once the round settles; the provisional winner, and a
            // locked winner if there is one, are kept.
            if (candidate != provisionalWinner && candidate != lockedWinner) {
                destroyCandidate(candidate);
            }
        }
        // A width change deferred while the round was active is applied to the provisional or
        // locked winner now.
        applyPendingResize();
    }

    // -------------------------------------------------------------------
    // Winner locking and replacement
    // -------------------------------------------------------------------

    private void scheduleWinnerLockIfVisible() {
        // A listener is only installed for a visible view that has a provisional winner and is not
        // yet locked, and never twice.
        if (winnerLocked || provisionalWinner == null || bannerView == null
                || !bannerView.isActuallyVisible() || winnerPreDrawListener != null) {
            return;
        }
        TDKBannerView owner = bannerView;
        ViewTreeObserver observer = owner.getViewTreeObserver();
        if (!observer.isAlive()) return;
        int ownerGeneration = generation;
        winnerPreDrawListener = () -> {
            clearWinnerPreDrawListener();
            // The listener removes itself before any check, so it runs at most once; a later
            // visibility change installs a new one.
            if (!created || generation != ownerGeneration || winnerLocked
                    || bannerView != owner || !owner.isActuallyVisible()) {
                // Superseded view or generation: let the draw proceed untouched.
                return true;
            }
            // The candidate is chosen again at draw time, so a better probe that filled after
            // scheduling is preferred.
            Candidate winner = bestLoadedCandidate();
            if (winner == null) return true;
            lockWinner(winner);
            // Skip this draw so the newly attached winner view is laid out first.
            return false;
        };
        observer.addOnPreDrawListener(winnerPreDrawListener);
        // Forces a layout and draw pass so the pre-draw hook runs even if nothing else would
        // trigger one.
        owner.requestLayout();
        owner.invalidate();
    }

    private void lockWinner(Candidate winner) {
        // A candidate that is not active or not LOADED cannot be locked; winnerLocked stays false
        // so a later pre-draw can try again.
        if (winnerLocked || !winner.isLoaded()) return;
        winnerLocked = true;
        lockedWinner = winner;
        provisionalWinner = winner;
        currentImpression = winner.impression;
        updateViewMetadata(winner);
        TDKBannerView owner = bannerView;
        if (owner != null && winner.viewInfo != null) {
            int[] size = resolvedCandidateSizeDp(winner);
            // The mediation view is attached at the ad's reported size when available, otherwise
            // at the view info size.
            owner.setMediationView(winner.viewInfo.view, size[0], size[1]);
        }
        if (desiredAutoRefreshEnabled) mediation.startBannerAutoRefresh(winner.handle);
        else mediation.stopBannerAutoRefresh(winner.handle);
        Logger.adFlow(TAG, "banner winner locked, adUnitId=" + winner.context.adUnitId
                + ", floor_rank=" + (winner.index() + 1)
                + ", mid=" + safeMid(winner.context.mid));
        // Probes still LOADING are kept until they settle; settled non-winners are released now,
        // and the rest are released by finishInitialRoundIfSettled.
        for (Candidate candidate : new ArrayList<>(activeCandidates)) {
            if (candidate != winner && candidate.state != CandidateState.LOADING) {
                destroyCandidate(candidate);
            }
        }
        // The new winner's impression is marked shown, and held revenue flushed, only after the
        // first draw with its view attached.
        if (owner != null) {
            winner.winnerDrawConfirmed = false;
            scheduleWinnerDraw(winner, winner.impression);
        }
    }

    private Candidate bestLoadedCandidate() {
        Candidate best = null;
        for (Candidate candidate : activeCandidates) {
            // Ties keep the earlier entry in activeCandidates; only a strictly lower index
            // replaces the current best.
            if (candidate.isLoaded() && (best == null || candidate.index() < best.index())) {
                best = candidate;
            }
        }
        return best;
    }

    private void applyPendingResize() {
        int widthDp = pendingResizeWidthDp;
        // Resizes wait while the initial round runs and are skipped for fixed-size banners or
        // changes of at most 1 dp from the current width.
        if (widthDp <= 0 || initialRoundActive || configuration == null
                || configuration.adaptiveType == BannerConfiguration.AdaptiveType.NONE
                || Math.abs(widthDp - resolvedWidthDp) <= 1) {
            return;
        }
        // Resize only once the target has no request in flight; pending widths
        // coalesce into a single replacement.
        Candidate target = lockedWinner != null ? lockedWinner : provisionalWinner;
        if (target == null || target.request != null || !target.isLoaded()) return;
        // Cleared only when a replacement is about to start, so a width blocked by an in-flight
        // request is retried from handleLoaded or finishInitialRoundIfSettled.
        pendingResizeWidthDp = 0;
        startReplacement(target, widthDp, "layout_refresh",
                "Unable to create resized banner view");
    }

    private void startReplacement(Candidate replaces, int widthDp,
                                  String refreshSource, String failureMessage) {
        // At most one replacement per target exists; a second trigger while one is loading does
        // nothing.
        if (replacementFor(replaces) != null) return;
        Context appContext = applicationContext;
        StrategyPackage.Mediation selected = selectedMediation;
        if (appContext == null || selected == null || selected.adUnits == null) return;
        StrategyPackage.AdUnit unit = null;
        // The replacement reuses the same ad unit, looked up by id in the current mediation; if
        // the unit is no longer listed, nothing is replaced.
        for (StrategyPackage.AdUnit candidate : selected.adUnits) {
            if (candidate != null && replaces.context.adUnitId.equals(candidate.adUnitId)) {
                unit = candidate;
                break;
            }
        }
        if (unit == null) return;
        // It inherits the target's index, so floor-rank comparisons and route reporting treat it
        // as the same unit.
        AdContext context = AdContext.of("banner", selected, unit, replaces.index());
        context.loadPlacement = placement;
        Candidate replacement = new Candidate(++candidateGeneration, context, false);
        replacement.replaces = replaces;
        IBannerMediationAdapter.BannerHandle handle = mediation.createBanner(
                replaces.context.adUnitId,
                appContext,
                buildMediationConfig(widthDp),
                placement,
                new CandidateCallback(generation, replacement));
        // With no handle, the replacement is never added to activeCandidates, and the target keeps
        // its creative and request state.
        if (handle == null) {
            // Preserve the current creative if the creation attempt fails.
            notifyLoadFailed(replaces.context, 204, failureMessage, false);
            return;
        }
        replacement.handle = handle;
        replacement.viewInfo = handle.getViewInfo();
        replacement.state = CandidateState.LOADING;
        activeCandidates.add(replacement);
        // Replacements use the explicit path: a business timeout that settles them as a failure,
        // and an immediate loadBanner call.
        startWinnerRequest(replacement, refreshSource, true);
    }

    private Candidate replacementFor(Candidate target) {
        for (Candidate candidate : activeCandidates) {
            // Only live candidates count, so a destroyed replacement does not block a new one for
            // the same target.
            if (candidate.active && candidate.replaces == target) return candidate;
        }
        return null;
    }

    private void completeReplacement(Candidate replacement, Impression impression) {
        Candidate old = replacement.replaces;
        // A replacement whose target was already destroyed, or that has no view info, is discarded
        // rather than swapped in.
        if (old == null || !old.active || replacement.viewInfo == null) {
            destroyCandidate(replacement);
            return;
        }
        replacement.replaces = null;
        // The replacement's actual view width becomes the new reference, so the 1 dp change check
        // compares against the size it was built at.
        resolvedWidthDp = Math.max(1, replacement.viewInfo.widthDp);
        provisionalWinner = replacement;
        // Only a locked winner has an attached view to swap; for a provisional target the
        // replacement simply becomes the new provisional winner.
        if (old == lockedWinner) {
            lockedWinner = replacement;
            currentImpression = impression;
            TDKBannerView owner = bannerView;
            if (owner != null) {
                int[] size = resolvedCandidateSizeDp(replacement);
                // The new view is attached before the old candidate's handle is destroyed below,
                // so the banner view moves straight from the old creative to the new one.
                owner.setMediationView(replacement.viewInfo.view, size[0], size[1]);
            }
            if (desiredAutoRefreshEnabled) mediation.startBannerAutoRefresh(replacement.handle);
            else mediation.stopBannerAutoRefresh(replacement.handle);
        }
        updateViewMetadata(replacement);
        // A completed replacement always reports onAdLoaded, both for manual-refresh recovery and
        // for layout-driven resizes.
        dispatchLoaded(replacement, impression);
        destroyCandidate(old);
        if (replacement == lockedWinner && bannerView != null) {
            replacement.winnerDrawConfirmed = false;
            scheduleWinnerDraw(replacement, impression);
        }
    }

    // -------------------------------------------------------------------
    // Visibility and revenue gate
    // -------------------------------------------------------------------

    private void handleDisplayFailure(Candidate candidate, IMediationAdapter.AdError error) {
        if (candidate != lockedWinner) return;
        Impression impression = currentImpression;
        // Without a current impression, a fresh show id is used and event parameters are built
        // from the candidate's context and the latest refresh sequence, at least 1.
        String showId = impression != null ? impression.showId : UUID.randomUUID().toString();
        Map<String, Object> params = impression != null
                ? new LinkedHashMap<>(impression.eventParams)
                : bannerEventParams(candidate.context, Math.max(1, refreshSequence));
        GarlelioGAManager.getInstance().trackAdShowFailed(params, showId, error.code, error.message,
                error.mediatedNetworkErrorCode, error.mediatedNetworkErrorMessage);
        AdError adError = new AdError(placement, error.code, error.message,
                candidate.context.mid, candidate.context.adUnitId);
        dispatchCallback("BannerAdCallback.onAdDisplayFailed",
                callback -> callback.onAdDisplayFailed(adError));
    }

    private void handleClicked(Candidate candidate, IMediationAdapter.AdInfo info) {
        if (candidate != lockedWinner) return;
        // A click with an unknown non-empty event id is ignored; an empty event id falls back to
        // the current impression.
        Impression impression = impressionFor(info.eventId, "clicked", candidate.context.adUnitId);
        if (impression == null) return;
        // A click shows the creative reached the screen, so the impression is marked shown even if
        // no draw was confirmed.
        markShownIfVisible(impression, true);
        GarlelioGAManager.getInstance().trackAdClicked(
                new LinkedHashMap<>(impression.eventParams), impression.showId,
                info.adReviewCreativeId, info.networkPlacement, info.maxPlacement);
        AdShowInfo showInfo = new AdShowInfo(withSequence(
                AdValue.fromAdInfo(impression.context, impression.placement, info), impression));
        dispatchCallback("BannerAdCallback.onAdClicked", callback -> callback.onAdClicked(showInfo));
    }

    private void handleExpanded(Candidate candidate, IMediationAdapter.AdInfo info) {
        if (candidate != lockedWinner) return;
        Impression impression = impressionFor(info.eventId, "expanded", candidate.context.adUnitId);
        if (impression == null) return;
        AdShowInfo showInfo = new AdShowInfo(withSequence(
                AdValue.fromAdInfo(impression.context, impression.placement, info), impression));
        dispatchCallback("BannerAdCallback.onAdExpanded", callback -> callback.onAdExpanded(showInfo));
    }

    private void handleCollapsed(Candidate candidate, IMediationAdapter.AdInfo info) {
        if (candidate != lockedWinner) return;
        Impression impression = impressionFor(info.eventId, "collapsed", candidate.context.adUnitId);
        if (impression == null) return;
        AdShowInfo showInfo = new AdShowInfo(withSequence(
                AdValue.fromAdInfo(impression.context, impression.placement, info), impression));
        dispatchCallback("BannerAdCallback.onAdCollapsed", callback -> callback.onAdCollapsed(showInfo));
    }

    private void handleRevenue(Candidate candidate, IMediationAdapter.AdRevenueInfo info) {
        // A known event id resolves to its impression, and an empty one resolves to the current
        // impression; only when that is also absent is a synthetic impression created below.
        Impression impression = impressionFor(info.eventId, "revenue", candidate.context.adUnitId);
        // Revenue naming an event id that was never retained, or was evicted after 32 newer
        // impressions, is dropped.
        if (impression == null && nonEmpty(info.eventId)) return;
        if (impression == null) {
            // Revenue without an event id gets an SDK-local impression; a
            // provider eventId is never rewritten.
            IMediationAdapter.AdInfo synthetic = new IMediationAdapter.AdInfo();
            synthetic.eventId = UUID.randomUUID().toString();
            synthetic.adUnitId = info.adUnitId;
            synthetic.networkName = info.networkName;
            synthetic.creativeId = info.creativeId;
            // The synthetic impression takes the next refresh sequence and becomes the candidate's
            // current creative.
            impression = retainImpression(candidate, synthetic, ++refreshSequence);
            candidate.impression = impression;
            if (candidate == lockedWinner) currentImpression = impression;
        }
        // With an empty event id the current impression may belong to the winner while revenue
        // came from another candidate; such revenue is not attributed.
        if (impression.candidate != candidate) {
            Logger.w(TAG, "Banner revenue ignored: impression candidate mismatch"
                    + ", adUnitId=" + candidate.context.adUnitId);
            return;
        }
        TDKBannerView owner = bannerView;
        // Revenue counts as visible if the impression was already marked shown, or if the winner's
        // draw was confirmed and the view is still visible.
        boolean visible = impression.shown
                || (candidate.winnerDrawConfirmed && owner != null && owner.isActuallyVisible());
        if (candidate != lockedWinner || !visible) {
            // Revenue for an ad not yet confirmed on screen is held until the
            // post-draw confirmation.
            enqueuePendingRevenue(candidate, impression, info);
            return;
        }
        emitRevenue(impression, info);
    }

    private void enqueuePendingRevenue(Candidate candidate, Impression impression,
                                       IMediationAdapter.AdRevenueInfo info) {
        // Drop queued revenue of other impressions that were never shown.
        for (int i = candidate.pendingRevenue.size() - 1; i >= 0; i--) {
            PendingRevenue pending = candidate.pendingRevenue.get(i);
            if (!pending.impression.shown && pending.impression != impression) {
                candidate.pendingRevenue.remove(i);
            }
        }
        // After pruning, the list holds only this impression's entries and entries of impressions
        // already shown; any excess over 32 drops the oldest.
        candidate.pendingRevenue.add(new PendingRevenue(impression, info));
        while (candidate.pendingRevenue.size() > MAX_PENDING_REVENUE) {
            candidate.pendingRevenue.remove(0);
        }
    }

    private void scheduleWinnerDraw(Candidate winner, Impression impression) {
        TDKBannerView owner = bannerView;
        // Nothing is scheduled while the view is hidden; the next visibility change calls this
        // again.
        if (owner == null || !owner.isActuallyVisible()) return;
        owner.runAfterNextDraw(() -> {
            // Runs after the frame is drawn and rechecks that this candidate still owns the same
            // visible view, because a replacement or teardown may have happened in between.
            if (winner != lockedWinner || !winner.active
                    || bannerView != owner || !owner.isActuallyVisible()) return;
            winner.winnerDrawConfirmed = true;
            markShownIfVisible(impression, false);
            flushPendingRevenue(winner);
        });
    }

    private void flushPendingRevenue(Candidate winner) {
        if (winner != lockedWinner || !winner.winnerDrawConfirmed || winner.pendingRevenue.isEmpty()) {
            return;
        }
        // The queue is copied and cleared before emitting, so revenue arriving from a callback
        // during emission queues afresh instead of changing the list being walked.
        List<PendingRevenue> pending = new ArrayList<>(winner.pendingRevenue);
        winner.pendingRevenue.clear();
        for (PendingRevenue item : pending) {
            // If the winner stops being the locked winner mid-flush, the remaining copied entries
            // are not emitted.
            if (winner == lockedWinner && winner.active) {
                emitRevenue(item.impression, item.revenueInfo);
            } else {
                return;
            }
        }
    }

    private void emitRevenue(Impression impression, IMediationAdapter.AdRevenueInfo info) {
        // Forcing the shown mark first ensures a shown event is recorded before the first revenue
        // event of each impression.
        markShownIfVisible(impression, true);
        GarlelioGAManager.getInstance().trackAdRevenue(
                new LinkedHashMap<>(impression.eventParams), impression.showId,
                info.revenue, info.currency, info.precision, info.networkName,
                info.creativeId, info.adReviewCreativeId,
                info.networkPlacement, info.maxPlacement);
        AdRevenueInfo revenueInfo = new AdRevenueInfo(withSequence(
                AdValue.fromRevenue(impression.context, impression.placement, info), impression));
        // Forwarding and the host callback both use the same show id, which links revenue to the
        // shown event.
        EventForwardingManager.getInstance().onRevenuePaid(impression.showId, revenueInfo.adValue);
        dispatchCallback("BannerAdCallback.onAdRevenuePaid",
                callback -> callback.onAdRevenuePaid(revenueInfo));
    }

    private void markShownIfVisible(Impression impression, boolean force) {
        // Each impression is marked at most once, and only while it belongs to the locked winner.
        if (impression == null || impression.shown || lockedWinner == null
                || impression.candidate != lockedWinner) {
            return;
        }
        TDKBannerView owner = bannerView;
        if (!force) {
            // Forced marks (click, revenue) skip the visibility check.
            if (owner == null || !owner.isActuallyVisible()) return;
        }
        // Set before the analytics calls, so nested calls from them cannot record the same show
        // twice.
        impression.shown = true;
        GarlelioGAManager.getInstance().trackAdShown(new LinkedHashMap<>(impression.eventParams),
                impression.showId, impression.adInfo.adReviewCreativeId,
                impression.adInfo.networkPlacement, impression.adInfo.maxPlacement);
        EventForwardingManager.getInstance().onAdShow(impression.showId,
                withSequence(AdValue.fromAdInfo(impression.context, impression.placement,
                        impression.adInfo), impression));
    }

    // -------------------------------------------------------------------
    // Impression and dispatch helpers
    // -------------------------------------------------------------------

    private Impression retainImpression(Candidate candidate,
                                        IMediationAdapter.AdInfo info,
                                        int sequence) {
        // A provider event id is used as the key when present; otherwise a random one makes the
        // impression unique.
        String eventId = nonEmpty(info.eventId) ? info.eventId : UUID.randomUUID().toString();
        Impression existing = impressions.get(eventId);
        // A repeated event id returns the first impression unchanged, keeping its original
        // sequence and show id.
        if (existing != null) return existing;
        // A fresh show id is generated per impression; shown, click and revenue analytics and
        // forwarding all refer to it.
        Impression impression = new Impression(eventId, sequence, UUID.randomUUID().toString(),
                candidate, candidate.context, info, placement, bannerEventParams(candidate.context, sequence));
        impressions.put(eventId, impression);
        trimImpressions();
        return impression;
    }

    private Impression impressionFor(String eventId, String phase, String adUnitId) {
        // Callbacks without an event id are attributed to the creative currently shown, which may
        // be null before locking.
        if (!nonEmpty(eventId)) return currentImpression;
        Impression impression = impressions.get(eventId);
        if (impression != null) return impression;
        Logger.w(TAG, "Banner callback ignored: unknown eventId, callbackType=" + phase
                + ", eventId=" + eventId + ", adUnitId=" + adUnitId);
        return null;
    }

    private void dispatchLoaded(Candidate candidate, Impression impression) {
        // Built from the candidate's context but with the impression's stored placement and ad
        // info, so the callback describes the creative that filled.
        AdLoadInfo info = new AdLoadInfo(withSequence(AdValue.fromAdInfo(
                candidate.context, impression.placement, impression.adInfo), impression));
        dispatchCallback("BannerAdCallback.onAdLoaded", callback -> callback.onAdLoaded(info));
    }

    private void updateViewMetadata(Candidate candidate) {
        TDKBannerView owner = bannerView;
        IBannerMediationAdapter.BannerViewInfo viewInfo = candidate.viewInfo;
        if (owner == null || viewInfo == null) return;
        int[] size = resolvedCandidateSizeDp(candidate);
        owner.setMetadata(safeMid(candidate.context.mid), candidate.context.adUnitId, size[0], size[1]);
        // Only the locked winner's attached mediation view is resized; for other candidates just
        // the view's metadata changes.
        if (candidate == lockedWinner) {
            owner.updateMediationSize(size[0], size[1]);
        }
    }

    private int[] resolvedCandidateSizeDp(Candidate candidate) {
        IBannerMediationAdapter.BannerViewInfo info = candidate.viewInfo;
        // Without view info the size falls back to 1x1; ad-reported positive sizes override the
        // view info, for example view 360x50 with ad 320x50 yields 320x50.
        int width = info != null ? info.widthDp : 1;
        int height = info != null ? info.heightDp : 1;
        Impression impression = candidate.impression;
        if (impression != null) {
            if (impression.adInfo.adWidthDp > 0) width = impression.adInfo.adWidthDp;
            if (impression.adInfo.adHeightDp > 0) height = impression.adInfo.adHeightDp;
        }
        return new int[]{Math.max(1, width), Math.max(1, height)};
    }

    private void notePending(AdContext context, String loadType) {
        // Called once per initial probe so the route manager sees how many units of the mediation
        // are pending.
        AdRouteStateManager.getInstance().notePending("banner", safeMid(context.mid),
                context.adUnitIndexInMid, context.adUnitCount, loadType);
    }

    private void noteResult(Candidate candidate, AdRouteStateManager.Outcome outcome) {
        // Each candidate reports at most one routing outcome; destroyCandidate also sets the flag
        // when it cancels a pending slot.
        if (candidate.routeResolved) return;
        candidate.routeResolved = true;
        AdRouteStateManager.getInstance().noteResult("banner", safeMid(candidate.context.mid),
                candidate.context.adUnitIndexInMid, candidate.context.adUnitId, outcome);
    }

    private AggregatedError aggregateInitialError() {
        IMediationAdapter.AdError timeout = null;
        IMediationAdapter.AdError noFill = null;
        IMediationAdapter.AdError fallback = null;
        // Picks the first timeout (code -13), the first no fill (204) and the first other error,
        // skipping nulls.
        for (IMediationAdapter.AdError error : initialErrors) {
            if (error == null) continue;
            if (error.code == -13 && timeout == null) timeout = error;
            else if (error.code == 204 && noFill == null) noFill = error;
            else if (fallback == null) fallback = error;
        }
        // Preference is timeout, then any other error, then no fill, with 204 when the list is
        // empty. For example [204, -1, -13] gives -13, [204, 500] gives 500, and [204] gives 204.
        if (timeout == null) timeout = fallback != null ? fallback : noFill;
        return new AggregatedError(timeout != null ? timeout.code : 204);
    }

    private void notifyLoadFailed(AdContext context, int code, String message, boolean aggregate) {
        // Uses the candidate's mediation id when a context is given, else the selected
        // mediation's; for aggregate or context-free failures the ad unit id is blank.
        String mid = context != null ? context.mid
                : selectedMediation != null ? selectedMediation.mid : null;
        String adUnit = aggregate || context == null ? "" : context.adUnitId;
        AdError error = new AdError(placement, code, message, mid, adUnit);
        dispatchCallback("BannerAdCallback.onAdLoadFailed", callback -> callback.onAdLoadFailed(error));
    }

    private void destroyCandidate(Candidate candidate) {
        // Idempotent: the active flag is cleared first, so a second call, or a callback checking
        // isCurrent, sees the candidate as gone.
        if (candidate == null || !candidate.active) return;
        candidate.active = false;
        // A candidate counts as having answered only if routing got an outcome; one still holding
        // a request has not.
        if (candidate.initialProbe && !candidate.routeResolved && candidate.request != null) {
            // The probe never answered; release its pending route slot without an outcome.
            AdRouteStateManager.getInstance().cancelPending("banner", safeMid(candidate.context.mid),
                    candidate.context.adUnitIndexInMid);
            candidate.routeResolved = true;
        }
        // Both timers are cancelled, so neither can later report a timeout for a released
        // candidate.
        if (candidate.request != null) candidate.request.cancelTimeout();
        candidate.request = null;
        candidate.pendingRevenue.clear();
        // The handle is released to mediation before the references are cleared; isActive becomes
        // false because the handle is null.
        mediation.destroyBanner(candidate.handle);
        candidate.handle = null;
        candidate.viewInfo = null;
        activeCandidates.remove(candidate);
        // Only the provisional reference is cleared here; a locked winner is cleared by
        // replacement or teardown.
        if (provisionalWinner == candidate) provisionalWinner = null;
    }

    private void clearWinnerPreDrawListener() {
        // The field is cleared before removal, so the hook can call this method from inside its
        // own run.
        ViewTreeObserver.OnPreDrawListener listener = winnerPreDrawListener;
        winnerPreDrawListener = null;
        TDKBannerView owner = bannerView;
        if (listener != null && owner != null) {
            ViewTreeObserver observer = owner.getViewTreeObserver();
            // A dead observer cannot be edited; the listener then goes away along with that
            // observer.
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(listener);
            }
        }
    }

    private void destroyOnMain() {
        // Bumping generation and the resize token first makes queued load tasks, timers,
        // dispatches and debounced resizes from this binding stop when they run.
        generation++;
        resizeToken++;
        clearWinnerPreDrawListener();
        // Candidates are destroyed before the view reference is cleared, so their mediation
        // handles are released while the controller still knows them.
        for (Candidate candidate : new ArrayList<>(activeCandidates)) destroyCandidate(candidate);
        activeCandidates.clear();
        TDKBannerView owner = bannerView;
        bannerView = null;
        if (owner != null) {
            ViewParent parent = owner.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(owner);
            // The view is detached from its parent and told it no longer belongs to a controller;
            // all fields then return to their pre-create values.
            owner.invalidateBanner();
        }
        applicationContext = null;
        callback = null;
        configuration = null;
        strategy = null;
        selectedMediation = null;
        candidateUnits = new ArrayList<>();
        provisionalWinner = null;
        lockedWinner = null;
        currentImpression = null;
        impressions.clear();
        initialErrors.clear();
        placement = "";
        candidateGeneration = 0;
        refreshSequence = 0;
        lastExplicitRequestTsMs = 0L;
        resolvedWidthDp = 0;
        latestWidthDp = 0;
        pendingResizeWidthDp = 0;
        refreshPolicy = BannerRefreshPolicy.from(null);
        hasRequested = false;
        initialRoundActive = false;
        initialCallbackResolved = false;
        winnerLocked = false;
        desiredAutoRefreshEnabled = false;
        created = false;
    }

    private boolean isCurrent(TDKBannerView owner, int ownerGeneration) {
        // Requires the same view instance and the same generation as when the task was queued,
        // plus a created controller.
        return created && owner != null && bannerView == owner && generation == ownerGeneration;
    }

    private TDKBannerView failCreate(int code, String message) {
        // Callback and placement are read before destroyOnMain clears them, and the failure is
        // posted directly because dispatchCallback would drop it once created is false.
        BannerAdCallback target = callback;
        String failedPlacement = placement;
        destroyOnMain();
        if (target != null) {
            AdError error = new AdError(failedPlacement, code, message);
            ThreadUtil.postOnMainThread(() -> ThreadUtil.runSafely(
                    "BannerAdCallback.onAdCreateFailed", () -> target.onAdCreateFailed(error)));
        }
        // A null result tells the caller creation failed; the reason arrives later through
        // onAdCreateFailed on the main thread.
        return null;
    }

    // -------------------------------------------------------------------
    // Configuration and strategy helpers
    // -------------------------------------------------------------------

    private void configureRefresh(StrategyPackage loadStrategy) {
        StrategyPackage.BannerRefreshConfig config = loadStrategy.bannerRefreshConfig();
        // Fallback values chosen by BannerRefreshPolicy replace an unknown mode or invalid
        // interval; the flags only trigger these warnings.
        refreshPolicy = BannerRefreshPolicy.from(config);
        if (refreshPolicy.unknownMode) {
            Logger.w(TAG, "Unknown banner refresh mode=" + config.mode + ", use auto");
        }
        if (refreshPolicy.invalidInterval) {
            Logger.w(TAG, "Invalid banner refresh interval=" + config.interval
                    + ", use MAX default");
        }
    }

    private IBannerMediationAdapter.BannerConfig buildMediationConfig(int widthDp) {
        IBannerMediationAdapter.BannerConfig config = new IBannerMediationAdapter.BannerConfig();
        BannerConfiguration source = configuration != null ? configuration : new BannerConfiguration();
        // 0 = fixed size, 1 = adaptive, 2 = inline adaptive.
        if (source.adaptiveType == BannerConfiguration.AdaptiveType.NONE) {
            config.adaptiveType = 0;
        } else if (source.adaptiveType == BannerConfiguration.AdaptiveType.INLINE) {
            config.adaptiveType = 2;
        } else {
            config.adaptiveType = 1;
        }
        config.widthDp = Math.max(1, widthDp);
        config.inlineMaximumHeightDp = source.inlineMaximumHeightDp;
        // The colour set on the view is passed at creation, so new candidates and replacements
        // start with it; without a view it is 0.
        config.backgroundColor = bannerView != null ? bannerView.getBannerBackgroundColor() : 0;
        // Strategy defaults, not the host's auto-refresh wish, go to the handle; lockWinner then
        // starts or stops refresh per that wish.
        config.autoRefresh = refreshPolicy.autoRefresh;
        config.refreshIntervalSeconds = refreshPolicy.refreshIntervalSeconds;
        return config;
    }

    private int resolvedLoadWidthDp() {
        TDKBannerView owner = bannerView;
        if (owner != null) {
            float density = owner.getResources().getDisplayMetrics().density;
            // A measured width wins, then a fixed layout width; a 1080 px width at density 2.625
            // gives 411 dp. Density is clamped to at least 0.1 so a bad value cannot divide by
            // zero.
            if (owner.getWidth() > 0) {
                return Math.max(1, Math.round(owner.getWidth() / Math.max(0.1f, density)));
            }
            ViewGroup.LayoutParams params = owner.getLayoutParams();
            if (params != null && params.width > 0) {
                return Math.max(1, Math.round(params.width / Math.max(0.1f, density)));
            }
        }
        // Unmeasured views fall back to the last reported width, then to the current reference
        // width.
        return latestWidthDp > 0 ? latestWidthDp : resolvedWidthDp;
    }

    private int[] estimatedSizeDp(int widthDp) {
        BannerConfiguration source = configuration != null ? configuration : new BannerConfiguration();
        // Fixed banners are estimated at 320x50; adaptive ones use the given width with height 50,
        // and inline ones use the inline maximum height when it is positive.
        if (source.adaptiveType == BannerConfiguration.AdaptiveType.NONE) {
            return new int[]{320, 50};
        }
        int height = source.adaptiveType == BannerConfiguration.AdaptiveType.INLINE
                && source.inlineMaximumHeightDp > 0 ? source.inlineMaximumHeightDp : 50;
        return new int[]{Math.max(1, widthDp), Math.max(1, height)};
    }

    private int currentRequestTimeoutSeconds() {
        // The strategy's request timeout is used when positive; otherwise 30 s. Both the fill and
        // business timeouts and the stuck-request threshold derive from it.
        return strategy != null && strategy.global != null && strategy.global.load != null
                && strategy.global.load.requestTimeOut > 0
                ? strategy.global.load.requestTimeOut : 30;
    }

    private boolean tryAcquireExplicitRequestSlot(StrategyPackage loadStrategy) {
        int intervalSeconds = loadStrategy.globalMinRequestIntervalSeconds();
        // A missing or non-positive interval defaults to 10 s. With the last request at 5,000 ms
        // and now at 12,000 ms, 7,000 < 10,000, so the load is throttled.
        if (intervalSeconds <= 0) intervalSeconds = 10;
        // elapsedRealtime is monotonic, so wall-clock changes do not shorten or extend the
        // interval.
        long now = SystemClock.elapsedRealtime();
        if (lastExplicitRequestTsMs > 0L
                && now - lastExplicitRequestTsMs < intervalSeconds * 1000L) {
            return false;
        }
        // The timestamp only advances on success, so throttled attempts do not push the next
        // allowed time further out.
        lastExplicitRequestTsMs = now;
        return true;
    }

    private void dispatchCallback(String label, CallbackAction action) {
        // Callback and generation are captured now, so a callback replaced or torn down before the
        // post runs is not invoked.
        BannerAdCallback target = callback;
        int ownerGeneration = generation;
        if (target == null) return;
        ThreadUtil.postOnMainThread(() -> {
            if (!created || generation != ownerGeneration || callback != target) return;
            // Host callback exceptions go through runSafely with the label passed in.
            ThreadUtil.runSafely(label, () -> action.run(target));
        });
    }

    private void trimImpressions() {
        while (impressions.size() > MAX_RETAINED_IMPRESSIONS) {
            // Removes the first key in insertion order, the oldest impression; the 33rd insert
            // evicts the first.
            impressions.remove(impressions.keySet().iterator().next());
        }
    }

    private static AdValue withSequence(AdValue value, Impression impression) {
        // Without an impression the sequence is reported as 0.
        return AdValue.withBannerRefreshSequence(value, impression != null ? impression.sequence : 0);
    }

    private static Map<String, Object> bannerEventParams(AdContext context, int sequence) {
        Map<String, Object> values = AdTypeController.adCtxParams(context);
        // Adds the refresh sequence, a fixed realtime show source and an eCPM derived from the
        // context's loaded revenue to the shared ad context parameters.
        values.put("sdk_banner_refresh_seq", sequence);
        values.put("sdk_show_source", "realtime");
        values.put("sdk_estimated_ecpm", AmountUtil.revenueToEcpm(context.loadedRevenue));
        return values;
    }

    private static int defaultWidthDp(Context context) {
        // Uses the configured screen width in dp when positive, otherwise converts the pixel width
        // with the display density.
        int configured = context.getResources().getConfiguration().screenWidthDp;
        if (configured > 0) return configured;
        float density = context.getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(context.getResources().getDisplayMetrics().widthPixels
                / Math.max(0.1f, density)));
    }

    private static String safeMid(String mid) {
        return mid != null ? mid : "";
    }

    private static boolean nonEmpty(String value) {
        // Whitespace-only strings count as empty.
        return value != null && !value.trim().isEmpty();
    }

    // -------------------------------------------------------------------
    // Internal types
    // -------------------------------------------------------------------

    private enum CandidateState {CREATED, LOADING, LOADED, FAILED, TIMED_OUT}

    private interface CallbackAction {
        void run(BannerAdCallback callback);
    }

    private static final class Candidate {
        /**
         * Value from candidateGeneration at creation; the controller's logic does not read it.
         */
        final int generation;
        final AdContext context;
        /**
         * Marks a candidate of the initial round; destroyCandidate uses it to release pending
         * route slots.
         */
        final boolean initialProbe;
        IBannerMediationAdapter.BannerHandle handle;
        IBannerMediationAdapter.BannerViewInfo viewInfo;
        Impression impression;
        RequestState request;
        IMediationAdapter.AdError error;
        CandidateState state = CandidateState.CREATED;
        /**
         * Set on a replacement to the candidate it will swap out; completeReplacement clears it on
         * success.
         */
        Candidate replaces;
        boolean active = true;
        boolean routeResolved;
        boolean winnerDrawConfirmed;
        /**
         * Revenue for this candidate's impressions held until its draw on screen is confirmed
         * while it is the locked winner.
         */
        final List<PendingRevenue> pendingRevenue = new ArrayList<>();

        Candidate(int generation, AdContext context, boolean initialProbe) {
            this.generation = generation;
            this.context = context;
            this.initialProbe = initialProbe;
        }

        int index() {
            return context.adUnitIndexInMid;
        }

        boolean isLoaded() {
            // Loaded does not require a handle, but destroyCandidate clears active, so a released
            // candidate is never loaded.
            return active && state == CandidateState.LOADED;
        }

        boolean isActive() {
            // A candidate whose handle could not be created is never active, so callbacks and
            // timers ignore it.
            return active && handle != null;
        }
    }

    private static final class RequestState {
        final String requestId;
        final long startedAt;
        final String source;
        final boolean initialProbe;
        /**
         * True while a host caller waits for this request's result; the business timeout clears
         * it, and a late result is then logged rather than reported.
         */
        boolean businessWaiterPending;
        /**
         * True for provider-started or synthetic requests, whose results are always reported.
         */
        boolean automaticResultCallback;
        /**
         * Shared by the fill timeout, the business timeout and the failure path, so one
         * fill-failed analytics event is recorded at most per request.
         */
        boolean businessTimeoutTracked;
        int businessTimeoutCount;
        ScheduledFuture<?> fillTimeout;
        ScheduledFuture<?> timeout;

        RequestState(String requestId, long startedAt, String source, boolean initialProbe) {
            this.requestId = requestId;
            this.startedAt = startedAt;
            this.source = source;
            this.initialProbe = initialProbe;
            // Initial probes start with a waiter because their result always settles the initial
            // round.
            this.businessWaiterPending = initialProbe;
        }

        long durationMs() {
            // Uses wall-clock time and is clamped at 0, so a clock moved backwards never yields a
            // negative duration.
            return Math.max(0L, System.currentTimeMillis() - startedAt);
        }

        void cancelTimeout() {
            // Cancellation does not interrupt a task that is running; the field is cleared so
            // later checks see no pending timer.
            if (fillTimeout != null) fillTimeout.cancel(false);
            fillTimeout = null;
            ScheduledFuture<?> current = timeout;
            timeout = null;
            if (current != null) current.cancel(false);
        }
    }

    private static final class Impression {
        /**
         * Set once by markShownIfVisible; shown impressions keep their queued revenue when newer
         * creatives arrive.
         */
        boolean shown;
        final String eventId;
        final int sequence;
        final String showId;
        final Candidate candidate;
        final AdContext context;
        final IMediationAdapter.AdInfo adInfo;
        final String placement;
        /**
         * Parameters built when the impression is retained; copies are passed to analytics calls.
         */
        final Map<String, Object> eventParams;

        Impression(String eventId, int sequence, String showId, Candidate candidate,
                   AdContext context, IMediationAdapter.AdInfo adInfo,
                   String placement, Map<String, Object> eventParams) {
            this.eventId = eventId;
            this.sequence = sequence;
            this.showId = showId;
            this.candidate = candidate;
            this.context = context;
            this.adInfo = adInfo;
            this.placement = placement;
            this.eventParams = eventParams;
        }
    }

    private static final class PendingRevenue {
        final Impression impression;
        final IMediationAdapter.AdRevenueInfo revenueInfo;

        PendingRevenue(Impression impression, IMediationAdapter.AdRevenueInfo revenueInfo) {
            this.impression = impression;
            this.revenueInfo = revenueInfo;
        }
    }

    private static final class AggregatedError {
        /**
         * Only the chosen error code is kept; notifyLoadFailed supplies its own message.
         */
        final int code;

        AggregatedError(int code) {
            this.code = code;
        }
    }

    private final class CandidateCallback implements IBannerMediationAdapter.BannerCallback {
        /**
         * Generation at the time the handle was created; any later create or destroy makes this
         * callback stale.
         */
        private final int createGeneration;
        private final Candidate candidate;

        CandidateCallback(int createGeneration, Candidate candidate) {
            this.createGeneration = createGeneration;
            this.candidate = candidate;
        }

        private boolean isCurrent() {
            // The candidate must also still be in activeCandidates, so a replacement that failed
            // to get a handle and was never added cannot report.
            return created && generation == createGeneration && candidate.active
                    && activeCandidates.contains(candidate);
        }

        @Override
        public void onAdRequestStarted(String adUnitId) {
            // Every callback below is filtered the same way, so a destroyed or superseded
            // candidate's events never reach the handlers.
            if (isCurrent()) handleRequestStarted(candidate, adUnitId);
        }

        @Override
        public void onAdLoaded(IMediationAdapter.AdInfo info) {
            if (isCurrent()) handleLoaded(candidate, info);
        }

        @Override
        public void onAdLoadFailed(IMediationAdapter.AdError error) {
            if (isCurrent()) handleLoadFailure(candidate, error, false);
        }

        @Override
        public void onAdDisplayFailed(IMediationAdapter.AdError error) {
            if (isCurrent()) handleDisplayFailure(candidate, error);
        }

        @Override
        public void onAdClicked(IMediationAdapter.AdInfo info) {
            if (isCurrent()) handleClicked(candidate, info);
        }

        @Override
        public void onAdExpanded(IMediationAdapter.AdInfo info) {
            if (isCurrent()) handleExpanded(candidate, info);
        }

        @Override
        public void onAdCollapsed(IMediationAdapter.AdInfo info) {
            if (isCurrent()) handleCollapsed(candidate, info);
        }

        @Override
        public void onAdRevenuePaid(IMediationAdapter.AdRevenueInfo info) {
            if (isCurrent()) handleRevenue(candidate, info);
        }
    }
}
