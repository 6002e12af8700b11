/*
 * Keeps one process-wide consent state and decides whether ads may be requested under three
 * ownership modes. MAX mode always allows loading. EXTERNAL mode takes a boolean pushed by the
 * host app. GARLELIO mode runs a regional flow: an optional custom or generic privacy stage, then
 * a UMP stage through a ConsentProvider. Callers queue in consentGateCallbacks while a flow runs;
 * finishRegional either restarts the flow or releases them all through finishConsentGate. Epoch
 * counters and attempt identity make late results from replaced attempts do nothing. init must run
 * before any completion path, because onConsentCompleted writes to storage without a null check.
 */
package com.garlelio.sdk.consent;

import android.app.Activity;
import android.content.Context;

import com.garlelio.sdk.GarleLioSdk;
import com.garlelio.sdk.ad.callback.InitCallback;
import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.LocalStorage;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.ThreadUtil;
import com.garlelio.sdk.mediation.MediationSdkManager;
import com.garlelio.sdk.strategy.StrategyManager;
import com.garlelio.sdk.strategy.model.StrategyPackage;

import java.util.ArrayList;
import java.util.List;

public class ConsentManager {

    private static final String TAG = "ConsentManager";
    /**
     * Read by init and rewritten by every status completion, so the last status survives restarts.
     */
    private static final String KEY_CONSENT_STATUS = "garlelio_consent_status";
    /**
     * Persisted so the one-time consent_resolved event is sent once across launches, not once per
     * process.
     */
    private static final String KEY_CONSENT_RESOLVED_REPORTED = "garlelio_consent_resolved_reported";
    /**
     * Written only when a custom stage finishes with completed=true; once set, needsCustomConsent
     * returns false for good.
     */
    private static final String CUSTOM_COMPLETED = "garlelio_lgpd_custom_completed";

    /**
     * Chooses in requestConsent whether the SDK runs its regional flow (GARLELIO) or just answers
     * with the current status.
     */
    public enum Provider {
        GARLELIO,
        MAX,
        EXTERNAL
    }
    /**
     * Selects the branch taken by canLoadAds, the ad gate and setOwnership's analytics source.
     */
    public enum Ownership { GARLELIO, MAX, EXTERNAL }

    private static final ConsentManager INSTANCE = new ConsentManager();
    private ConsentProvider provider;
    private volatile ConsentStatus currentStatus = ConsentStatus.UNKNOWN;
    private volatile String consentStringMeta;
    private LocalStorage storage;
    private boolean resolvedReported = false;
    /**
     * Starts as MAX, so until setOwnership is called canLoadAds returns true.
     */
    private volatile Ownership ownership = Ownership.MAX;
    /**
     * Changed only by updateExternalConsentState; setOwnership(EXTERNAL) turns it into OBTAINED or
     * PENDING.
     */
    private volatile boolean externalCanRequestAds = false;
    private boolean externalResolvedReported = false;
    /**
     * Waiters for the running gate or regional flow; finishConsentGate answers and clears them all
     * at once.
     */
    private final List<ConsentGateCallback> consentGateCallbacks = new ArrayList<>();
    /**
     * Set when a regulation change needs UMP again; makes needsRegionalUmp true once more unless
     * fallbackLocked is set.
     */
    private volatile boolean regionalRefreshRequired = false;
    /**
     * True from the start of a gate or regional flow until finishConsentGate; in regional mode
     * canLoadAds returns false meanwhile.
     */
    private volatile boolean consentGateInFlight = false;
    /**
     * Raised on each consent-flow change; attempts and CMP gates capture it to spot results that
     * belong to an older flow.
     */
    private long consentEpoch = 0L;
    private String regionalRegulation = "unknown";
    /**
     * Regulation the last finished attempt ran under; regionalReady needs its consent flow to
     * match the current regulation's.
     */
    private String appliedRegionalRegulation = "unknown";
    private PrivacyPolicyConfig dialogUi = new PrivacyPolicyConfig();
    /**
     * Set after a UMP error or when no stored user choice exists; while set, a pending refresh no
     * longer forces UMP to rerun.
     */
    private boolean fallbackLocked;
    private boolean regionalConfigured;
    /**
     * Once true, UMP only runs again for a refresh.
     */
    private boolean regionalUmpResolved;
    private boolean regionalReady;
    /**
     * Nothing in this class clears it, so each instance starts the custom stage at most once,
     * whatever its outcome.
     */
    private boolean customAttempted;
    private CustomConsentListener customConsentListener;

    private ConsentManager() {}

    /**
     * Needs both a GARLELIO requestConsent (regionalConfigured) and GARLELIO ownership.
     */
    public boolean isRegionalFlowConfigured() {
        return regionalConfigured && ownership == Ownership.GARLELIO;
    }

    /**
     * The assignment is posted to the main thread, so a read right after this call may still see
     * the old listener.
     */
    public void setCustomConsentListener(CustomConsentListener listener) {
        ThreadUtil.runOnMainThread(() -> customConsentListener = listener);
    }

    /**
     * Resumes a waiting project_custom stage. The continuation is cleared before it is used, so a
     * second call is ignored. completed=false records nothing, but customAttempted is already set,
     * so the stage will not be offered again in this process.
     */
    public void finishCustomConsent(boolean completed) {
        ThreadUtil.runOnMainThread(() -> {
            Runnable continuation = pendingProjectCompletion;
            if (continuation == null) {
                Logger.i(TAG, "Ignore custom consent completion: no project stage is waiting");
                return;
            }
            pendingProjectCompletion = null;
            rememberCustomCompletion(completed);
            Logger.i(TAG, "Custom consent stage finished: rememberCompletion=" + completed);
            // Posted with zero delay, so the flow restarts after the current main-thread task
            // finishes.
            ThreadUtil.runOnMainThreadDelayed(continuation, 0L);
        });
    }

    private void rememberCustomCompletion(boolean completed) {
        // Before init the storage is null and the completion is not remembered.
        if (completed && storage != null) storage.putBoolean(CUSTOM_COMPLETED, true);
    }

    /**
     * Takes the strategy's privacy policy (or a default), merges in the manifest dialog UI, and
     * forces the regulation to regionalRegulation so checks always use the latest known
     * regulation.
     */
    private PrivacyPolicyConfig privacyConfig() {
        StrategyPackage pkg = StrategyManager.getInstance().current();
        PrivacyPolicyConfig policy = pkg == null || pkg.privacy == null
                ? new PrivacyPolicyConfig() : pkg.privacy;
        PrivacyPolicyConfig merged = policy.withDialogUi(dialogUi);
        merged.regulation = regionalRegulation;
        return merged;
    }

    /**
     * Returns false for GDPR, a disabled custom stage, missing storage, a recorded completion, or
     * a stage already tried. Otherwise sdk_generic always qualifies, while project_custom
     * qualifies only with a listener; for example, project_custom with no listener goes straight
     * on to UMP.
     */
    private boolean needsCustomConsent(PrivacyPolicyConfig policy) {
        if ("gdpr".equals(policy.normalizedRegulation())
                || !policy.customEnabled || storage == null
                || storage.getBoolean(CUSTOM_COMPLETED, false) || customAttempted) return false;
        return "sdk_generic".equals(policy.mode())
                || ("project_custom".equals(policy.mode())
                && customConsentListener != null);
    }

    /**
     * For example, after a UMP error sets fallbackLocked and regionalUmpResolved is true, a
     * pending refresh no longer brings UMP back.
     */
    private boolean needsRegionalUmp(PrivacyPolicyConfig policy) {
        return policy.usesUmp() && (!regionalUmpResolved
                || (regionalRefreshRequired && !fallbackLocked));
    }

    /**
     * Always stores the normalized regulation. Only a configured regional flow whose consent flow
     * actually changes bumps the epoch, asks for a UMP refresh if the new policy uses UMP, and
     * clears readiness. While a gate is in flight, readiness is left for that attempt's
     * finishRegional to recompute.
     */
    public void onRegulationChanged(String regulation) {
        String normalized = PrivacyPolicyConfig.normalizeRegulation(regulation);
        boolean sameConsentFlow = PrivacyPolicyConfig.consentFlow(normalized).equals(
                PrivacyPolicyConfig.consentFlow(regionalRegulation));
        regionalRegulation = normalized;
        if (!isRegionalFlowConfigured() || sameConsentFlow) return;
        consentEpoch++;
        // regionalRegulation was already updated, so usesUmp is judged under the new regulation.
        regionalRefreshRequired = privacyConfig().usesUmp();
        if (!consentGateInFlight) {
            regionalReady = false;
            fallbackLocked = false;
        }
    }

    public static ConsentManager getInstance() { return INSTANCE; }

    /**
     * Restores the persisted status and resolved-report flag and pushes the status to analytics;
     * unknown stored strings go through ConsentStatus.fromString.
     */
    public void init(Context context) {
        dialogUi = PrivacyPolicyConfig.uiFromManifest(context);
        storage = LocalStorage.getInstance();
        resolvedReported = storage.getBoolean(KEY_CONSENT_RESOLVED_REPORTED, false);
        String statusStr = storage.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.value);
        currentStatus = ConsentStatus.fromString(statusStr);
        GarlelioGAManager.getInstance().setConsentStatus(currentStatus.value);
    }

    /**
     * Synchronized with updateExternalConsentState so the mode and the external status change
     * together. Leaving GARLELIO drops any pending regional refresh.
     */
    public synchronized void setOwnership(Ownership ownership) {
        this.ownership = ownership;
        if (ownership != Ownership.GARLELIO) regionalRefreshRequired = false;

        if (ownership == Ownership.EXTERNAL) {
            currentStatus = externalCanRequestAds ? ConsentStatus.OBTAINED : ConsentStatus.PENDING;
            GarlelioGAManager.getInstance().setConsentStatus(currentStatus.value);
            GarlelioGAManager.getInstance().setConsentSource("external");
        } else {
            GarlelioGAManager.getInstance().setConsentSource(ownership == Ownership.MAX ? "max" : "sdk");
        }
    }

    public void setProvider(ConsentProvider provider) {
        this.provider = provider;
    }

    public void setMaxManaged(boolean maxManaged) {
        setOwnership(maxManaged ? Ownership.MAX : Ownership.GARLELIO);
    }

    /**
     * Only acts in MAX mode. The fallback status (NOT_REQUIRED when ads are allowed, otherwise
     * UNKNOWN) is used only when no consent string is stored.
     */
    public void resolveBeforeInitTracking(Context context, boolean canRequestAds) {
        if (ownership != Ownership.MAX) return;
        resolveMaxConsentFromLocalStorage(
                context,
                canRequestAds ? ConsentStatus.NOT_REQUIRED : ConsentStatus.UNKNOWN
        );
    }

    public ConsentStatus getCurrentStatus() {
        return currentStatus;
    }

    public String getConsentStringMeta() {
        return consentStringMeta;
    }

    /**
     * For GARLELIO, marks the regional flow configured and waits for the first strategy response
     * so the regulation is known before any UI. The callback always receives currentStatus,
     * whether or not the flow allowed ads.
     */
    public void requestConsent(
            Activity activity,
            Provider provider,
            boolean skipConsentFlow,
            ConsentCallback callback
    ) {
        if (provider == Provider.GARLELIO) {
            regionalConfigured = true;
            if (this.provider == null) this.provider = new GarleLioConsentProvider();
            StrategyManager.getInstance().awaitInitialResponse(() -> {
                regionalRegulation = StrategyManager.getInstance().privacyRegulation();
                // Skipping leaves regionalReady as it was, so canLoadAds stays false until a
                // regional flow completes.
                if (skipConsentFlow) callback.onConsentResolved(currentStatus, consentStringMeta);
                else ensureRegionalConsent(activity, (ok, message) ->
                        callback.onConsentResolved(currentStatus, consentStringMeta));
            });
        } else {
            callback.onConsentResolved(currentStatus, consentStringMeta);
        }
    }

    /**
     * In regional mode the regional flow replaces the provider form. Otherwise a provider error is
     * recorded as UNKNOWN with no consent string.
     */
    public void showConsentForm(Activity activity, ConsentCallback callback) {
        if (regionalConfigured) {
            ensureRegionalConsent(activity, (ok, message) ->
                    callback.onConsentResolved(currentStatus, consentStringMeta));
            return;
        }
        if (provider == null) provider = new GarleLioConsentProvider();

        provider.showConsentForm(activity, new ConsentProvider.ConsentCallback() {
            @Override
            public void onConsentResolved(ConsentStatus status, String meta) {
                onConsentCompleted(status, meta, callback);
            }

            @Override
            public void onConsentError(int errorCode, String message) {
                Logger.e(TAG, "Consent form error: " + errorCode + " - " + message);
                onConsentCompleted(ConsentStatus.UNKNOWN, null, callback);
            }
        });
    }

    /**
     * Refuses to open while a regional gate is running and answers with the current status. Any
     * result is reported as consent_changed by onPrivacyOptionsCompleted.
     */
    public void showPrivacyOptionsForm(Activity activity, ConsentCallback callback) {
        if (provider == null) provider = new GarleLioConsentProvider();
        if (isRegionalFlowConfigured() && consentGateInFlight) {
            Logger.w(TAG, "Privacy UI already active; skip concurrent privacy options request");
            callback.onConsentResolved(currentStatus, consentStringMeta);
            return;
        }
        Logger.i(TAG, "Show GarleLio UMP privacy options form (persistent)");
        provider.showPrivacyOptionsForm(activity, new ConsentProvider.ConsentCallback() {
            @Override
            public void onConsentResolved(ConsentStatus status, String meta) {
                onPrivacyOptionsCompleted(status, meta, callback);
            }

            @Override
            public void onConsentError(int errorCode, String message) {
                Logger.e(TAG, "Privacy options form error: " + errorCode + " - " + message);
                onPrivacyOptionsCompleted(ConsentStatus.UNKNOWN, null, callback);
            }
        });
    }

    public boolean isConsentFormRequired(Activity activity) {
        if (provider == null) provider = new GarleLioConsentProvider();
        return provider.isConsentFormRequired(activity);
    }

    /**
     * Regional mode returns true only when the last attempt left things ready, neither UMP nor a
     * custom stage is still due, and no gate is running.
     */
    public boolean canLoadAds(Context context) {
        if (ownership == Ownership.EXTERNAL) return externalCanRequestAds;
        if (ownership == Ownership.MAX) return true;
        if (regionalConfigured) {
            PrivacyPolicyConfig policy = privacyConfig();
            return !regionalReady || needsRegionalUmp(policy) || needsCustomConsent(policy)
                    ? false : !consentGateInFlight;
        }
        if (provider == null) provider = new GarleLioConsentProvider();
        return provider.canLoadAds(context);
    }

    /**
     * Posts to the main thread so that the gate fields and waiter list are handled there.
     */
    public void ensureCanRequestAds(
            Activity activity,
            String reason,
            boolean allowForm,
            ConsentGateCallback callback
    ) {
        ThreadUtil.runOnMainThread(() ->
                ensureCanRequestAdsOnMain(activity, reason, allowForm, callback));
    }

    private void ensureCanRequestAdsOnMain(
            Activity activity,
            String reason,
            boolean allowForm,
            ConsentGateCallback callback
    ) {
        // The same message is passed even when the first argument is true.
        if (ownership != Ownership.GARLELIO) {
            callback.onResult(canLoadAds(activity), "Consent does not allow ad requests");
            return;
        }

        if (regionalConfigured) {
            // Preloads cannot show UI, so they get the current answer and never start a flow.
            if (!allowForm) {
                callback.onResult(canLoadAds(activity), "Privacy flow pending; preloads cannot show UI");
                return;
            }
            ensureRegionalConsent(activity, (canLoad, message) -> {
                if (!canLoad) {
                    callback.onResult(false, message);
                    return;
                }
                // Consent alone is not enough: mediation must also initialize before waiters get
                // true.
                GarleLioSdk.getInstance().ensureMediationInit(activity, new InitCallback() {
                    @Override
                    public void onInitSuccess() {
                        callback.onResult(true, "");
                    }
                    @Override
                    public void onInitFailed(int errorCode, String errorMessage) {
                        callback.onResult(false, errorMessage);
                    }
                });
            });
            return;
        }

        // Non-regional GARLELIO path: allow at once, queue a CMP form only when UI is allowed and
        // the provider says consent is REQUIRED, otherwise refuse.
        if (provider == null) provider = new GarleLioConsentProvider();
        if (provider.canLoadAds(activity)) {
            callback.onResult(true, "");
            return;
        }

        if (allowForm && provider.getCurrentStatus() == ConsentStatus.REQUIRED) {
            enqueueConsentGate(activity, reason, callback);
            return;
        }

        callback.onResult(false, "UMP consent is not ready");
    }

    /**
     * Joins a running flow, takes the fast path when nothing is due, or queues the callback and
     * starts a new flow.
     */
    private void ensureRegionalConsent(Activity activity, ConsentGateCallback callback) {
        if (consentGateInFlight) {
            consentGateCallbacks.add(callback);
            return;
        }
        PrivacyPolicyConfig policy = privacyConfig();
        if (regionalReady && !needsRegionalUmp(policy) && !needsCustomConsent(policy)) {
            callback.onResult(true, "");
            return;
        }
        consentGateCallbacks.add(callback);
        consentGateInFlight = true;
        beginRegionalConsent(activity);
    }

    private ConsentActivityHost customActivityHost;
    private Runnable pendingProjectCompletion;

    /**
     * Runs the stages in order. A due custom stage takes ownership with its own attempt and
     * restarts this method once done. Because customAttempted is then true, the restart goes on to
     * the UMP stage.
     */
    private void beginRegionalConsent(Activity activity) {
        PrivacyPolicyConfig policy = privacyConfig();
        if (needsCustomConsent(policy)) {
            RegionalAttempt attempt = new RegionalAttempt(policy, consentEpoch, false);
            activeRegionalAttempt = attempt;
            customAttempted = true;
            if ("project_custom".equals(policy.mode())) {
                CustomConsentListener listener = customConsentListener;
                // The continuation closes the host and restarts the flow with the activity that
                // host.whenResumed hands back; there is no timeout.
                ConsentActivityHost host = new ConsentActivityHost(activity);
                customActivityHost = host;
                // Resumes the regional flow once the project reports completion via finishCustomConsent.
                pendingProjectCompletion = () -> host.whenResumed(customActivity -> {
                    // A newer attempt replaced this one, so only the host is cleaned up.
                    if (activeRegionalAttempt != attempt) {
                        host.close();
                        return;
                    }
                    host.close();
                    customActivityHost = null;
                    beginRegionalConsent(customActivity);
                });
                Logger.i(TAG, "Custom consent waiting for project completion; no deadline");
                // The listener is non-null here because needsCustomConsent required it for
                // project_custom.
                ThreadUtil.runSafely("custom-consent-listener",
                        listener::onCustomConsentRequired);
                return;
            } else if (policy.validLinks()) {
                // Results from a dialog whose attempt was replaced are dropped, so they neither
                // record completion nor restart the flow.
                PrivacyDialogActivity.show(activity, policy, (resumedActivity, completed) -> {
                    if (activeRegionalAttempt != attempt) return;
                    rememberCustomCompletion(completed);
                    beginRegionalConsent(resumedActivity);
                });
                return;
            } else {
                Logger.w(TAG, "Invalid generic privacy links; skip custom dialog and continue regional flow");
            }
        } else if (!"gdpr".equals(policy.normalizedRegulation())
                && policy.customEnabled
                && "project_custom".equals(policy.mode())
                && customConsentListener == null
                && !customAttempted
                && storage != null
                && !storage.getBoolean(CUSTOM_COMPLETED, false)) {
            // customAttempted stays false and nothing is stored, so the stage can still run if a
            // listener is registered later.
            Logger.w(TAG, "Custom consent listener missing; skip project stage without recording completion");
        }

        // needsUmp is taken once here; finishRegional relies on this snapshot, not on the state at
        // finish time.
        RegionalAttempt attempt = new RegionalAttempt(
                policy,
                consentEpoch,
                needsRegionalUmp(policy)
        );
        activeRegionalAttempt = attempt;

        if (!policy.usesUmp()) {
            // Policies without UMP finish as NOT_REQUIRED, using any stored choice from the
            // provider, without fallback.
            finishRegional(
                    activity,
                    attempt,
                    ConsentStatus.NOT_REQUIRED,
                    provider != null && provider.hasHistoricalChoice(activity),
                    false
            );
            return;
        }
        if (!attempt.needsUmp) {
            // UMP is already resolved, so currentStatus is reused; finishRegional skips the status
            // update for such attempts.
            finishRegional(activity, attempt, currentStatus, false, false);
            return;
        }

        if (provider == null) provider = new GarleLioConsentProvider();
        ConsentProvider attemptProvider = provider;
        // Taken before the request and OR'd with the value after it, so a choice that exists at
        // either moment counts as historical.
        boolean historical = attemptProvider.hasHistoricalChoice(activity);
        ConsentProvider.ConsentCallback callback = new ConsentProvider.ConsentCallback() {
            @Override public void onConsentResolved(ConsentStatus status, String meta) {
                finishRegional(activity, attempt, status, historical
                        || attemptProvider.hasHistoricalChoice(activity), false);
            }
            @Override public void onConsentError(int errorCode, String message) {
                Logger.w(TAG, "Regional UMP fallback: " + errorCode + " " + message);
                // An error still finishes the attempt, using the provider's current status, and
                // fallback=true locks out later refreshes.
                finishRegional(activity, attempt, attemptProvider.getCurrentStatus(),
                        historical || attemptProvider.hasHistoricalChoice(activity), true);
            }
        };
        // Only the built-in provider is given the regulation; other providers get the generic
        // request.
        if (attemptProvider instanceof GarleLioConsentProvider) {
            ((GarleLioConsentProvider) attemptProvider).requestConsent(
                    activity,
                    callback,
                    policy.normalizedRegulation());
        } else {
            attemptProvider.requestConsent(activity, callback);
        }
    }

    private RegionalAttempt activeRegionalAttempt;

    /**
     * Compared by identity with activeRegionalAttempt, so any later attempt makes earlier
     * callbacks do nothing.
     */
    private static final class RegionalAttempt {
        final PrivacyPolicyConfig policy;
        final long epoch;
        final boolean needsUmp;
        RegionalAttempt(PrivacyPolicyConfig policy, long epoch, boolean needsUmp) {
            this.policy = policy; this.epoch = epoch; this.needsUmp = needsUmp;
        }
    }

    private void finishRegional(
            Activity activity,
            RegionalAttempt attempt,
            ConsentStatus status,
            boolean historicalChoice,
            boolean fallback
    ) {
        if (activeRegionalAttempt != attempt) return;
        // Status is applied only for attempts that ran UMP or whose policy has no UMP; UMP-reuse
        // attempts keep the existing status.
        if (attempt.needsUmp || !attempt.policy.usesUmp()) {
            // Without a stored user choice, consent defaults to granted.
            if (!historicalChoice) {
                MediationSdkManager.getInstance().setHasUserConsent(true);
            }
            // For example, a UMP success with no stored choice still locks fallback, so a later
            // regulation refresh will not rerun UMP.
            fallbackLocked = fallback || !historicalChoice;
            if (attempt.needsUmp) regionalUmpResolved = true;
            GarlelioGAManager.getInstance().setConsentSource(!historicalChoice ? "default_true" : "ump");
            onConsentCompleted(status, GarleLioConsentProvider.buildConsentStringMeta(activity), null);
        }
        appliedRegionalRegulation = attempt.policy.normalizedRegulation();
        // For example, if the epoch moved from 3 to 4 while an attempt with epoch 3 ran and
        // nothing is locked, the refresh flag stays set, readiness comes out false and the flow
        // runs again.
        if (attempt.epoch == consentEpoch || (regionalUmpResolved && fallbackLocked)) {
            regionalRefreshRequired = false;
        }
        PrivacyPolicyConfig currentPolicy = privacyConfig();
        regionalReady = PrivacyPolicyConfig.consentFlow(currentPolicy.normalizedRegulation())
                .equals(PrivacyPolicyConfig.consentFlow(appliedRegionalRegulation))
                && !needsRegionalUmp(currentPolicy) && !needsCustomConsent(currentPolicy);
        activeRegionalAttempt = null;
        if (!regionalReady && !consentGateCallbacks.isEmpty()) {
            // Posted rather than called directly, so the current callback stack unwinds before the
            // next attempt starts.
            ThreadUtil.runOnMainThreadDelayed(() -> beginRegionalConsent(activity), 0L);
        } else finishConsentGate(true, null);
    }

    /**
     * Queues callers of the non-regional CMP gate; only the first one presents the form.
     */
    private void enqueueConsentGate(
            Activity activity,
            String reason,
            ConsentGateCallback callback
    ) {
        consentGateCallbacks.add(callback);
        if (consentGateInFlight) return;
        consentGateInFlight = true;
        final long epoch = consentEpoch;
        presentConsentForm(activity, reason, epoch);
    }

    /**
     * Fails every waiter if there is no provider or activity. A result from before an epoch change
     * is refused instead of recorded.
     */
    private void presentConsentForm(Activity activity, String reason, long epoch) {
        ConsentProvider currentProvider = provider;
        if (currentProvider == null || activity == null) {
            finishConsentGate(false, "No valid Activity for CMP");
            return;
        }

        Logger.i(TAG, "Consent gate presenting CMP: reason=" + reason);
        currentProvider.presentConsentFormIfRequired(activity, new ConsentProvider.ConsentCallback() {
            @Override
            public void onConsentResolved(ConsentStatus status, String consentStringMeta) {
                if (epoch != consentEpoch) {
                    finishConsentGate(false, "Consent flow changed during CMP");
                    return;
                }
                ConsentManager.this.onConsentCompleted(status, consentStringMeta, null);
                // Recording a status is not enough; the provider must also allow ad requests.
                if (currentProvider.canLoadAds(activity)) {
                    finishConsentGate(true, null);
                } else {
                    finishConsentGate(false, "UMP consent does not allow ad requests");
                }
            }

            @Override
            public void onConsentError(int errorCode, String message) {
                finishConsentGate(false, message);
            }
        });
    }

    /**
     * Copies and clears the list before calling back, so a callback that asks again starts a new
     * gate. Success sends an empty message, and failure with a null message sends a default text.
     */
    private void finishConsentGate(boolean canLoadAds, String message) {
        List<ConsentGateCallback> callbacks = new ArrayList<>(consentGateCallbacks);
        consentGateCallbacks.clear();
        consentGateInFlight = false;
        String resultMessage = message == null ? "Consent gate failed" : message;
        Logger.i(TAG, "Consent gate finished: success=" + canLoadAds + ", callbacks=" + callbacks.size() +
                ", message=" + resultMessage);
        for (ConsentGateCallback callback : callbacks) {
            ThreadUtil.runSafely("consent-waiter",
                    () -> callback.onResult(canLoadAds, canLoadAds ? "" : resultMessage));
        }
    }

    /**
     * Returns whether the boolean flipped. The first true sends consent_resolved once per instance
     * (not persisted). After that only flips that change status send consent_changed; a first call
     * with false sends nothing.
     */
    public synchronized boolean updateExternalConsentState(Context context, boolean canRequestAds) {
        if (ownership != Ownership.EXTERNAL) {
            Logger.w(TAG, "Ignore external consent update outside External mode");
            return false;
        }

        boolean changed = externalCanRequestAds != canRequestAds;
        externalCanRequestAds = canRequestAds;
        ConsentStatus previousStatus = currentStatus;
        currentStatus = canRequestAds ? ConsentStatus.OBTAINED : ConsentStatus.PENDING;
        consentStringMeta = canRequestAds ? GarleLioConsentProvider.buildConsentStringMeta(context) : null;

        GarlelioGAManager.getInstance().setConsentStatus(currentStatus.value);
        GarlelioGAManager.getInstance().setConsentSource("external");
        Logger.i(TAG, "External consent updated: canRequestAds=" + canRequestAds +
                ", meta=" + consentStringMeta);

        if (canRequestAds && !externalResolvedReported) {
            GarlelioGAManager.getInstance().trackConsentResolved(consentStringMeta, "external");
            externalResolvedReported = true;
        } else if (changed && previousStatus != currentStatus) {
            GarlelioGAManager.getInstance().trackConsentChanged(consentStringMeta, "external");
        }

        return changed;
    }

    public boolean isExternalManaged() {
        return ownership == Ownership.EXTERNAL;
    }

    public void setStatusFromMax(ConsentStatus status, String consentStringMeta) {
        onConsentCompleted(status, consentStringMeta, null);
    }

    /**
     * A stored consent string means OBTAINED; with none, the caller's fallback status is used.
     */
    public void resolveMaxConsentFromLocalStorage(
            Context context,
            ConsentStatus initialOrNotRequiredStatus
    ) {
        String meta = GarleLioConsentProvider.buildConsentStringMeta(context);
        ConsentStatus status = meta.isEmpty()
                ? initialOrNotRequiredStatus
                : ConsentStatus.OBTAINED;
        Logger.i(TAG, "Resolve MAX consent from local storage: status=" + status.value +
                ", meta=" + meta);
        onConsentCompleted(status, meta, null);
    }

    /**
     * Same status derivation, but the result always goes out as consent_changed.
     */
    public void resolveMaxPrivacyOptionsFromLocalStorage(
            Context context,
            ConsentStatus initialOrNotRequiredStatus
    ) {
        String meta = GarleLioConsentProvider.buildConsentStringMeta(context);
        ConsentStatus status = meta.isEmpty()
                ? initialOrNotRequiredStatus
                : ConsentStatus.OBTAINED;
        Logger.i(TAG, "Resolve MAX privacy options from local storage: status=" + status.value +
                ", meta=" + meta);
        onPrivacyOptionsCompleted(status, meta, null);
    }

    /**
     * The first completion ever sends consent_resolved and persists that fact. Later ones send
     * consent_changed only when the status differs, so a change in the consent string alone sends
     * nothing. The callback is posted to the main thread.
     */
    private void onConsentCompleted(
            ConsentStatus status,
            String consentStringMeta,
            ConsentCallback callback
    ) {
        boolean changed = status != currentStatus;
        currentStatus = status;
        this.consentStringMeta = consentStringMeta;

        storage.putString(KEY_CONSENT_STATUS, status.value);
        GarlelioGAManager.getInstance().setConsentStatus(status.value);
        Logger.i(TAG, "Consent completed: status=" + status.value + ", meta=" + consentStringMeta +
                ", changed=" + changed);

        if (!resolvedReported) {
            reportConsentEvent("consent_resolved", consentStringMeta);
            resolvedReported = true;
            storage.putBoolean(KEY_CONSENT_RESOLVED_REPORTED, true);
        } else if (changed) {
            reportConsentEvent("consent_changed", consentStringMeta);
        }

        if (callback != null) {
            runOnMainThread(() -> callback.onConsentResolved(status, consentStringMeta));
        }
    }

    /**
     * Unlike onConsentCompleted, it always sends consent_changed and never touches the resolved
     * flag.
     */
    private void onPrivacyOptionsCompleted(
            ConsentStatus status,
            String consentStringMeta,
            ConsentCallback callback
    ) {
        ConsentStatus oldStatus = currentStatus;
        currentStatus = status;
        this.consentStringMeta = consentStringMeta;
        storage.putString(KEY_CONSENT_STATUS, status.value);
        GarlelioGAManager.getInstance().setConsentStatus(status.value);
        Logger.i(TAG, "Privacy options completed: status=" + status.value +
                ", oldStatus=" + oldStatus.value + ", meta=" + consentStringMeta);
        reportConsentEvent("consent_changed", consentStringMeta);
        if (callback != null) {
            runOnMainThread(() -> callback.onConsentResolved(status, consentStringMeta));
        }
    }

    /**
     * Any type other than consent_resolved is tracked as a change.
     */
    private void reportConsentEvent(String type, String consentStringMeta) {
        if ("consent_resolved".equals(type)) {
            GarlelioGAManager.getInstance().trackConsentResolved(consentStringMeta);
        } else {
            GarlelioGAManager.getInstance().trackConsentChanged(consentStringMeta);
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        ThreadUtil.runOnMainThread(runnable);
    }

    public interface ConsentCallback {
        void onConsentResolved(ConsentStatus status, String consentStringMeta);
    }

    /**
     * Success paths here pass an empty message; failures pass a reason text.
     */
    public interface ConsentGateCallback {
        void onResult(boolean canLoadAds, String message);
    }
}
