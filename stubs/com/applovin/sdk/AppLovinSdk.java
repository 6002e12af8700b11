package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Stand-in for AppLovin MAX's AppLovinSdk: one instance for the process; initialize answers on the
 * main looper after a short delay, as the real SDK does after its network round.
 */
public class AppLovinSdk {
    private static AppLovinSdk sInstance;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration();
    private final AppLovinEventService eventService = new AppLovinEventService();
    private final AppLovinCmpService cmpService = new AppLovinCmpService();
    private volatile String sdkKey;
    private volatile int debuggerShown;

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk(context);
        }
        return sInstance;
    }

    /** The application context of the SDK, or null before getInstance (views need it). */
    public static synchronized Context applicationContext() {
        return sInstance == null ? null : sInstance.context;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public AppLovinEventService getEventService() {
        return eventService;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    /** How many times the mediation debugger was opened. */
    public int mediationDebuggerShown() {
        return debuggerShown;
    }

    /**
     * With the terms and privacy policy flow on where the GDPR applies, MAX first runs Google's
     * consent flow (here the UMP stand-in), then reports the SDK initialized.
     */
    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        System.out.println("applovin: initialize sdkKey=" + config.sdkKey + " provider=" + config.mediationProvider
                + " testDevices=" + config.testDeviceIds + " muted=" + settings.muted
                + " termsFlow=" + settings.getTermsAndPrivacyPolicyFlowSettings().enabled);
        boolean flow = settings.getTermsAndPrivacyPolicyFlowSettings().enabled
                && configuration.getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
        Runnable done = () -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            sdkKey = config.sdkKey;
            configuration.dialogState = flow ? AppLovinSdkConfiguration.ConsentDialogState.APPLIES
                    : AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY;
            listener.onSdkInitialized(configuration);
        }, 100);
        if (!flow) {
            done.run();
            return;
        }
        ConsentInformation info = UserMessagingPlatform.getConsentInformation(context);
        info.requestConsentInfoUpdate(null, new ConsentRequestParameters.Builder().build(), () -> {
            if (info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                UserMessagingPlatform.loadConsentForm(context, form -> form.show(null, error -> done.run()),
                        error -> done.run());
            } else {
                done.run();
            }
        }, error -> done.run());
    }

    public void showMediationDebugger() {
        debuggerShown++;
        System.out.println("applovin: mediation debugger shown (sdkKey=" + sdkKey + ")");
    }
}
