/*
 * Checks the SDK's consent modes ("sdk" with a custom stage, deferred timing, "external" and the
 * app's own privacy dialog). The SDK keeps its init state in static singletons, so each test sets
 * a distinct instrumentedPackages and runs in its own sandbox. Qualifiers pick the locale region,
 * here Brazil or Germany. Unity.start reports whether this test started the server, and tearDown
 * stops it only then.
 */
package com.alritra.sdk.sdk_inter_garlelio_unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alritra.standin.StandInServer;
import com.garlelio.sdk.consent.PrivacyDialogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The consent jobs in the SDK's own modes. The SDK keeps its init state in static singletons, so
 * each test runs in its own Robolectric sandbox (a distinct instrumentedPackages makes one).
 */
@RunWith(RobolectricTestRunner.class)
public class GarleLioConsentTest {
    /**
     * Set from Unity.start, so tearDown stops only a server this test started.
     */
    private boolean mOwnServer;

    @After
    public void tearDown() {
        if (mOwnServer) {
            StandInServer.stop();
        }
    }

    @Test
    @Config(qualifiers = "pt-rBR", instrumentedPackages = "sandbox.consent.custom")
    public void customConsentStageThenRegionalFlowInBrazil() throws Exception {
        mOwnServer = Unity.start();
        // With a custom consent listener set, init stops at customConsentRequired, with the SDK
        // not yet initialized and the status "unknown".
        GarleLioUnityInterface.setCustomConsentListener(true);
        GarleLioUnityInterface.initializeSdk("{\"consentMode\":\"sdk\"}");
        Unity.await("consent", "customConsentRequired");
        assertFalse(GarleLioUnityInterface.isSdkInitialized());
        assertEquals("unknown", GarleLioUnityInterface.getConsentStatus());

        // Finishing the custom stage completes init. In Brazil consent is then "not_required", no
        // privacy options are needed, and gathering succeeds with ads allowed.
        GarleLioUnityInterface.finishCustomConsent(true);
        assertTrue(Unity.await("sdk", "initialized").getJSONObject("extra").getBoolean("success"));
        assertEquals("not_required", GarleLioUnityInterface.getConsentStatus());
        assertFalse(GarleLioUnityInterface.isPrivacyOptionsRequired());
        GarleLioUnityInterface.gatherConsent();
        JSONObject gathered = Unity.await("consent", "gatherConsentCompleted").getJSONObject("extra");
        assertTrue(gathered.getBoolean("success"));
        assertTrue(gathered.getBoolean("canRequestAds"));
    }

    @Test
    @Config(qualifiers = "de-rDE", instrumentedPackages = "sandbox.consent.gdpr")
    public void deferredGdprConsentShowsTheFormThenStartsMax() throws Exception {
        mOwnServer = Unity.start();
        // With deferred timing, init reports success, but the SDK stays uninitialized until
        // gatherConsent runs.
        assertTrue(Unity.init("{\"consentMode\":\"sdk\",\"consentTiming\":\"deferred\"}").getBoolean("success"));
        assertFalse(GarleLioUnityInterface.isSdkInitialized());

        GarleLioUnityInterface.gatherConsent();
        JSONObject gathered = Unity.await("consent", "gatherConsentCompleted").getJSONObject("extra");
        // In Germany gathering shows the form; the status becomes "obtained", the SDK initializes,
        // and privacy options are required and can be shown.
        assertEquals("obtained", gathered.getString("status"));
        assertTrue(GarleLioUnityInterface.isSdkInitialized());
        assertTrue(GarleLioUnityInterface.isPrivacyOptionsRequired());
        GarleLioUnityInterface.showPrivacyOptions();
        assertTrue(Unity.await("consent", "privacyOptionsCompleted").getJSONObject("extra").getBoolean("success"));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.consent.external")
    public void externalConsentGatesAdsUntilTheHostAllowsThem() throws Exception {
        mOwnServer = Unity.start();
        // In external mode the status stays "pending", and an interstitial load fails with -15
        // until the host allows ads.
        assertTrue(Unity.init("{\"consentMode\":\"external\"}").getBoolean("success"));
        assertFalse(GarleLioUnityInterface.isSdkInitialized());
        assertEquals("pending", GarleLioUnityInterface.getConsentStatus());
        GarleLioUnityInterface.loadInterstitial("main");
        assertEquals(-15, Unity.await("interstitial", "loadFailed").getJSONObject("extra").getInt("errorCode"));

        // Once the host allows ads, the SDK initializes within the 1 s settle, the status is
        // "obtained", and loads succeed.
        GarleLioUnityInterface.updateExternalConsentState(true);
        Unity.settle(1000);
        assertTrue(GarleLioUnityInterface.isSdkInitialized());
        assertEquals("obtained", GarleLioUnityInterface.getConsentStatus());
        GarleLioUnityInterface.loadInterstitial("main");
        Unity.await("interstitial", "loaded");
    }

    @Test
    @Config(qualifiers = "pt-rBR", instrumentedPackages = "sandbox.consent.dialog")
    public void sdkGenericModeShowsTheAppsPrivacyDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The meta-data is set before start so the SDK reads "sdk_generic" when it initializes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.garlelio.sdk.PRIVACY_DIALOG_MODE", "sdk_generic");
        mOwnServer = Unity.start();
        GarleLioUnityInterface.initializeSdk("{\"consentMode\":\"sdk\"}");
        Intent intent = null;
        // Polls for up to 250 settles of 20 ms until the SDK starts an activity; that activity
        // must be PrivacyDialogActivity.
        for (int i = 0; i < 250 && intent == null; i++) {
            Unity.settle(20);
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(PrivacyDialogActivity.class.getName(), intent.getComponent().getClassName());

        Robolectric.buildActivity(PrivacyDialogActivity.class, intent).setup();
        // button1 is the dialog's positive button. After the click, the host app is paused and
        // resumed, and then init reports success with consent "not_required".
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Unity.sApp.pause().resume();
        assertTrue(Unity.await("sdk", "initialized").getJSONObject("extra").getBoolean("success"));
        assertEquals("not_required", GarleLioUnityInterface.getConsentStatus());
    }
}
