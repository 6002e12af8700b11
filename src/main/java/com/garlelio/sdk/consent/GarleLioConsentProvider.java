/*
 * Collects user consent through Google's User Messaging Platform (UMP) and reports the result
 * through a ConsentCallback. The three public request methods all go through runFlow. runFlow
 * refreshes consent info and, only when the status is REQUIRED, loads the form, waits for a
 * resumed activity and shows it, sending prompt analytics along the way. Each run gets a new
 * generation number. Outcomes from older runs are dropped, and a timer ends any run that passes a
 * 15-second deadline. The class keeps the last ConsentInformation, the mapped status and a busy
 * flag, and it also copies IAB TCF keys from shared preferences into a JSON string for callers.
 */
package com.garlelio.sdk.consent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.ThreadUtil;
import com.garlelio.sdk.strategy.StrategyManager;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 使用 Google 官方 UMP 完成同意采集。
 */
public class GarleLioConsentProvider implements ConsentProvider {

    private static final String TAG = "GarleLioConsentProvider";
    /**
     * The deadline is checked by a timer posted at start, and again when the info update returns
     * and when presentation is about to begin.
     */
    private static final long LOAD_DEADLINE_MS = 15_000L;
    private ConsentInformation consentInformation;
    /**
     * Incremented by every runFlow call. Callbacks compare their captured value to it, so only the
     * newest run may change busy or call its callback.
     */
    private long attemptGeneration;
    /**
     * Set true when a run starts and cleared only when the newest run completes or fails. A
     * superseded run leaves it as it is.
     */
    private boolean busy;
    /**
     * Starts as UNKNOWN and is updated from UMP after each info update, completion, failure or
     * privacy-options result.
     */
    private ConsentStatus currentStatus = ConsentStatus.UNKNOWN;

    /** 是否有正在进行中的同意更新流程 */
    public boolean isBusy() {
        return busy;
    }

    @Override
    public boolean hasHistoricalChoice(Context context) {
        return hasHistory(context);
    }

    public static boolean hasHistory(Context context) {
        // Reads the whole default SharedPreferences map so that a TC string of any stored type can
        // be type-checked first.
        Map<String, ?> settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getAll();
        Object tcString = settings.get("IABTCF_TCString");
        // A stored String of at least 40 characters that starts with "C" counts as a past choice,
        // without asking UMP.
        if (tcString instanceof String && ((String) tcString).length() >= 40 && ((String) tcString).startsWith("C")) {
            return true;
        }
        try {
            // Otherwise only an OBTAINED UMP status counts. Any exception while reading it is
            // logged and treated as no history.
            return UserMessagingPlatform.getConsentInformation(context).getConsentStatus()
                    == ConsentInformation.ConsentStatus.OBTAINED;
        } catch (Exception error) {
            Logger.w(TAG, "Cannot read UMP historical status", error);
            return false;
        }
    }

    @Override
    public void requestConsent(Activity activity, ConsentCallback callback) {
        // requestConsent, showConsentForm and presentConsentFormIfRequired behave the same way:
        // each runs the full flow and shows a form only if UMP reports consent as REQUIRED.
        runFlow(activity, callback);
    }

    @Override
    public void showConsentForm(Activity activity, ConsentCallback callback) {
        runFlow(activity, callback);
    }

    @Override
    public void presentConsentFormIfRequired(Activity activity, ConsentCallback callback) {
        runFlow(activity, callback);
    }

    void requestConsent(Activity activity, ConsentCallback callback, String privacyRegulation) {
        // Lets package callers supply the privacy regulation recorded in analytics, instead of
        // taking it from StrategyManager.
        runFlow(activity, callback, privacyRegulation);
    }

    private void runFlow(Activity activity, ConsentCallback callback) {
        runFlow(activity, callback, currentRegulation());
    }

    private void runFlow(Activity activity, ConsentCallback callback, String privacyRegulation) {
        try {
            consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        } catch (Exception error) {
            // If the consent information cannot be obtained, the callback gets -1 before any state
            // changes, so busy and the generation stay as they were.
            callback.onConsentError(-1, error.toString());
            return;
        }

        final long generation = ++attemptGeneration;
        final String attemptId = UUID.randomUUID().toString();
        final long startedAtMs = SystemClock.elapsedRealtime();
        // UmpAttempt tracks whether this run has finished or expired, timed from startedAtMs.
        final UmpAttempt attempt = new UmpAttempt(startedAtMs);
        busy = true;
        final ConsentActivityHost host = new ConsentActivityHost(activity);

        final Runnable complete = () -> {
            // finish() gates both handlers, so once it returns false the handler does nothing. The
            // host is closed even for a superseded run; the generation check after it only stops a
            // stale run from touching shared state or the callback.
            if (!attempt.finish()) return;
            host.close();
            if (generation != attemptGeneration) return;
            busy = false;
            currentStatus = mapStatus(consentInformation.getConsentStatus());
            callback.onConsentResolved(currentStatus, buildConsentStringMeta(activity));
        };
        final ErrorHandler fail = (code, message) -> {
            if (!attempt.finish()) return;
            host.close();
            if (generation != attemptGeneration) return;
            busy = false;
            currentStatus = mapStatus(consentInformation.getConsentStatus());
            Logger.w(TAG, "UMP workflow failed: " + code + " " + message);
            callback.onConsentError(code, message);
        };
        // A timer fires after the deadline and fails the run with code -15 if the attempt reports
        // itself expired.
        ThreadUtil.runOnMainThreadDelayed(() -> {
            if (attempt.isExpired(SystemClock.elapsedRealtime())) {
                fail.fail(-15, "UMP info/load deadline exceeded (" + LOAD_DEADLINE_MS + "ms)");
            }
        }, LOAD_DEADLINE_MS);

        try {
            consentInformation.requestConsentInfoUpdate(activity, buildParams(), () -> {
                // Every later callback first drops work for a run that has finished or been
                // superseded.
                if (attempt.isFinished() || generation != attemptGeneration) return;
                if (attempt.isExpired(SystemClock.elapsedRealtime())) {
                    fail.fail(-15, "UMP info/load deadline exceeded (" + LOAD_DEADLINE_MS + "ms)");
                    return;
                }
                currentStatus = mapStatus(consentInformation.getConsentStatus());
                // NOT_REQUIRED, OBTAINED and UNKNOWN all complete at once with no form. Only
                // REQUIRED goes on to load the form.
                if (currentStatus != ConsentStatus.REQUIRED) {
                    complete.run();
                    return;
                }
                try {
                    // The form is loaded with the application context; showing it later uses
                    // whichever activity the host reports as resumed.
                    UserMessagingPlatform.loadConsentForm(
                            activity.getApplicationContext(),
                            form -> {
                                if (attempt.isFinished() || generation != attemptGeneration) return;
                                // Presentation waits until the host has a resumed activity, so a
                                // form that loads while the app is in the background is held until
                                // the user returns.
                                host.whenResumed(resumedActivity -> {
                                    if (attempt.isFinished() || generation != attemptGeneration) return;
                                    // If the attempt does not allow presentation to begin at this
                                    // time, the run fails with the same deadline code as the
                                    // timer.
                                    if (!attempt.beginPresentation(SystemClock.elapsedRealtime())) {
                                        fail.fail(-15, "UMP info/load deadline exceeded (" + LOAD_DEADLINE_MS + "ms)");
                                        return;
                                    }
                                    // The host is released as soon as presentation starts, because
                                    // the resumed activity is already in hand.
                                    host.close();
                                    trackPrompt("ump_prompt_requested", attemptId, startedAtMs, privacyRegulation, null, null);
                                    try {
                                        form.show(resumedActivity, formError -> {
                                            if (attempt.isFinished() || generation != attemptGeneration) return;
                                            // A null error means the form was dismissed normally.
                                            // The run completes with whatever status UMP now
                                            // reports.
                                            if (formError == null) {
                                                trackPrompt("ump_prompt_dismissed", attemptId, startedAtMs,
                                                        privacyRegulation, null, null);
                                                complete.run();
                                            } else {
                                                trackPrompt("ump_prompt_failed", attemptId, startedAtMs,
                                                        privacyRegulation, formError.getErrorCode(),
                                                        formError.getMessage());
                                                fail.fail(formError.getErrorCode(), formError.getMessage());
                                            }
                                        });
                                    } catch (Exception error) {
                                        trackPrompt("ump_prompt_failed", attemptId, startedAtMs, privacyRegulation,
                                                -1, error.toString());
                                        fail.fail(-1, error.toString());
                                    }
                                });
                            },
                            formError -> fail.fail(formError.getErrorCode(), formError.getMessage()));
                } catch (Exception error) {
                    fail.fail(-1, error.toString());
                }
            }, formError -> fail.fail(formError.getErrorCode(), formError.getMessage()));
        } catch (Exception error) {
            fail.fail(-1, error.toString());
        }
    }

    private String currentRegulation() {
        return StrategyManager.getInstance().privacyRegulation();
    }

    private void trackPrompt(String eventName, String attemptId, long startedAtMs,
                             String privacyRegulation, Integer errorCode, String errorMessage) {
        // Each event carries the attempt id and the elapsed milliseconds since the run started.
        // The error code and message are added only when they are not null.
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("sdk_ump_attempt_id", attemptId);
        metadata.put("sdk_consent_mode", "sdk");
        metadata.put("sdk_privacy_regulation", privacyRegulation);
        metadata.put("sdk_duration_ms", SystemClock.elapsedRealtime() - startedAtMs);
        if (errorCode != null) metadata.put("sdk_error_code", errorCode);
        if (errorMessage != null) metadata.put("sdk_error_message", errorMessage);
        GarlelioGAManager.getInstance().trackPrivacyEvent(eventName, metadata);
    }

    @Override
    public void showPrivacyOptionsForm(Activity activity, ConsentCallback callback) {
        Logger.i(TAG, "showPrivacyOptionsForm (persistent) start");
        // Not tied to the attempt generation or the deadline. Whether the update succeeds or
        // fails, the callback always gets onConsentResolved on the main thread.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(activity, buildParams(), () -> {
                    Logger.i(TAG, "showPrivacyOptionsForm info updated, privacyOptions=" +
                            consentInformation.getPrivacyOptionsRequirementStatus());
                    UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> {
                        if (error != null) {
                            // A form error is only logged; the refreshed status is still reported
                            // as resolved.
                            Logger.e(TAG, "UMP showPrivacyOptionsForm failed: " +
                                    error.getErrorCode() + " - " + error.getMessage());
                        }
                        currentStatus = mapStatus(consentInformation.getConsentStatus());
                        Logger.i(TAG, "UMP privacy options form completed, status=" +
                                currentStatus.value);
                    ThreadUtil.runOnMainThread(() ->
                            callback.onConsentResolved(currentStatus, buildConsentStringMeta(activity)));
                });
        }, requestError -> {
            Logger.e(TAG, "showPrivacyOptionsForm requestConsentInfoUpdate failed: " +
                    requestError.getErrorCode() + " - " + requestError.getMessage());
            // If the info update fails, the form is skipped and the status UMP already holds is
            // reported.
            currentStatus = mapStatus(consentInformation.getConsentStatus());
            ThreadUtil.runOnMainThread(() ->
                    callback.onConsentResolved(currentStatus, buildConsentStringMeta(activity)));
            });
    }

    public static String buildConsentStringMeta(Context context) {
        try {
            JSONObject json = new JSONObject();
            // The default preferences are read first and then the package-named file; a key found
            // in both keeps the value from the second file.
            Context applicationContext = context.getApplicationContext();
            appendTcfPrefs(json, PreferenceManager.getDefaultSharedPreferences(applicationContext));
            appendTcfPrefs(json, applicationContext.getSharedPreferences(
                    applicationContext.getPackageName() + "_preferences", Context.MODE_PRIVATE));
            // All values are stored as strings, so an integer gdprApplies of 1 becomes "1". If no
            // key is found, the method returns an empty string instead of "{}", and any failure
            // also returns an empty string.
            return json.length() > 0 ? json.toString() : "";
        } catch (Throwable error) {
            Logger.w(TAG, "Failed to build consent string meta", error);
            return "";
        }
    }

    private static void appendTcfPrefs(JSONObject json, SharedPreferences prefs) throws Exception {
        putIfPresent(json, prefs, "IABTCF_gdprApplies");
        putIfPresent(json, prefs, "IABTCF_TCString");
        putIfPresent(json, prefs, "IABTCF_AddtlConsent");
        putIfPresent(json, prefs, "IABTCF_PurposeConsents");
        putIfPresent(json, prefs, "IABTCF_PurposeLegitimateInterests");
        putIfPresent(json, prefs, "IABTCF_VendorConsents");
        putIfPresent(json, prefs, "IABTCF_VendorLegitimateInterests");
    }

    private static void putIfPresent(JSONObject json, SharedPreferences prefs, String key) throws Exception {
        // Keys that are absent, or whose stored value is null, are left out of the JSON rather
        // than written as null.
        if (!prefs.contains(key)) return;
        Object value = prefs.getAll().get(key);
        if (value != null) {
            json.put(key, String.valueOf(value));
        }
    }

    private ConsentRequestParameters buildParams() {
        // Default parameters, with no debug geography or test device settings.
        return new ConsentRequestParameters.Builder().build();
    }

    /**
     * Shared signature for the fail lambda, so that every error path goes through the same finish
     * and generation checks.
     */
    interface ErrorHandler {
        void fail(int errorCode, String message);
    }

    private static void notifyConsentError(ConsentCallback callback, int errorCode,
                                           String errorMessage, String msg) {
        // Falls back to msg when UMP gives no message, logs both, and delivers the error on the
        // main thread.
        if (errorMessage == null) errorMessage = msg;
        Logger.e(TAG, msg + ": " + errorCode + " - " + errorMessage);
        final String finalMsg = errorMessage;
        ThreadUtil.runOnMainThread(() -> callback.onConsentError(errorCode, finalMsg));
    }

    private static ConsentStatus mapStatus(int code) {
        // Any code outside the three known UMP statuses maps to UNKNOWN.
        switch (code) {
            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                return ConsentStatus.NOT_REQUIRED;
            case ConsentInformation.ConsentStatus.REQUIRED:
                return ConsentStatus.REQUIRED;
            case ConsentInformation.ConsentStatus.OBTAINED:
                return ConsentStatus.OBTAINED;
            default:
                return ConsentStatus.UNKNOWN;
        }
    }

    @Override
    public ConsentStatus getCurrentStatus() {
        return currentStatus;
    }

    @Override
    public boolean isConsentFormRequired(Activity activity) {
        try {
            // Reuses the ConsentInformation from the last flow if there is one. Returns true when
            // either the consent status or the privacy-options requirement is REQUIRED, and false
            // on any error.
            ConsentInformation info = consentInformation != null
                    ? consentInformation : UserMessagingPlatform.getConsentInformation(activity);
            boolean required = info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED
                    || info.getPrivacyOptionsRequirementStatus()
                    == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
            Logger.i(TAG, "isConsentFormRequired (Google UMP) = " + required
                    + " (consentStatus=" + info.getConsentStatus()
                    + ", privacyOptions=" + info.getPrivacyOptionsRequirementStatus() + ")");
            return required;
        } catch (Throwable error) {
            Logger.e(TAG, "isConsentFormRequired failed", error);
            return false;
        }
    }

    @Override
    public boolean canLoadAds(Context context) {
        try {
            // Defers to UMP's canRequestAds. Any exception is logged and blocks ad loading by
            // returning false.
            ConsentInformation info = consentInformation != null
                    ? consentInformation : UserMessagingPlatform.getConsentInformation(context);
            boolean canLoad = info.canRequestAds();
            Logger.i(TAG, "canLoadAds (Google UMP) = " + canLoad
                    + " (consentStatus=" + info.getConsentStatus() + ")");
            return canLoad;
        } catch (Throwable error) {
            Logger.e(TAG, "canLoadAds failed", error);
            return false;
        }
    }
}
