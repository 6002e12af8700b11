package com.alritra.sdk.sdk_inter_garlelio_unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alritra.standin.AdStrategyServer;
import com.alritra.standin.GaCollector;
import com.applovin.mediation.ads.StandInAds;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The ad SDK's jobs as Unity calls them, with MAX running consent (the default mode). */
@RunWith(RobolectricTestRunner.class)
public class GarleLioUnityInterfaceTest {

    @Before
    public void setUp() throws Exception {
        Unity.startInitialized();
    }

    /**
     * Returns the first collected event with that name; with 20 ms settles the wait lasts about 5
     * s before the AssertionError.
     */
    private static JSONObject gaEvent(String name) throws Exception {
        for (int i = 0; i < 250; i++) {
            for (JSONObject e : GaCollector.events()) {
                if (name.equals(e.optString("event"))) {
                    return e;
                }
            }
            Unity.settle(20);
        }
        throw new AssertionError("no GA event " + name);
    }

    @Test
    public void initializeSdkAnswersFailuresAndSuccess() throws Exception {
        // Unparseable params fail with -1 and a message starting "invalid init params"; a missing
        // activity fails with its own message.
        JSONObject bad = Unity.init("{not json");
        assertFalse(bad.getBoolean("success"));
        assertEquals(-1, bad.getInt("errorCode"));
        assertTrue(bad.getString("errorMessage").startsWith("invalid init params"));

        android.app.Activity activity = UnityPlayer.currentActivity;
        UnityPlayer.currentActivity = null;
        JSONObject noActivity = Unity.init("{}");
        UnityPlayer.currentActivity = activity;
        assertEquals("no valid current activity", noActivity.getString("errorMessage"));

        assertTrue(Unity.init("{\"consentMode\":\"max\"}").getBoolean("success"));
        assertTrue(GarleLioUnityInterface.isSdkInitialized());
        // The first strategy request carries the configured app id.
        JsonObject request = AdStrategyServer.strategyRequests().get(0);
        assertEquals("garlelio-app", request.get("app_id").getAsString());
    }

    @Test
    public void settingsReachTheSdk() throws Exception {
        GarleLioUnityInterface.setEventListenerKey("GameAds");
        GarleLioUnityInterface.setDebugMode(true);
        GarleLioUnityInterface.setHasUserConsent(false);
        GarleLioUnityInterface.setDoNotSell(true);
        // The user number is passed as a string, and the strategy request must keep "12.50" as
        // written.
        GarleLioUnityInterface.setUserNumber("12.50");
        GarleLioUnityInterface.setCustomData("{\"vip\":3}");
        GarleLioUnityInterface.setUserRegisterTimestamp(1700000000000L);
        GarleLioUnityInterface.trackMaxEvent("level_up", "{\"level\":\"3\"}");
        // nanoTime gives an id that differs from any set before.
        GarleLioUnityInterface.setUserId("u" + System.nanoTime());
        Unity.settle(1500);

        assertEquals(false, AppLovinPrivacySettings.hasUserConsent());
        assertEquals(true, AppLovinPrivacySettings.isDoNotSell());
        // The MAX event service records each event as its name plus its parameters as a map.
        assertTrue(AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()).getEventService()
                .trackedEvents().contains("level_up {level=3}"));
        List<JsonObject> requests = AdStrategyServer.strategyRequests();
        JsonObject last = requests.get(requests.size() - 1);
        // The latest strategy request was made for a parameter change and carries the user number
        // and the raw custom data.
        assertEquals("param_change", last.get("config_request_scene").getAsString());
        assertEquals("12.50", last.get("user_number").getAsString());
        assertEquals("{\"vip\":3}", last.get("custom_data").getAsString());
        // The identity_merge GA event carries the register timestamp as a string.
        assertEquals("1700000000000", gaEvent("identity_merge").getJSONObject("properties")
                .getString("sdk_user_register_ts"));

        GarleLioUnityInterface.loadRewarded("settings");
        // Messages are sent under the listener key as their action; the key is set back to null so
        // later tests get the default.
        assertEquals("GameAds", Unity.await("rewarded", "loaded").getString("action"));
        GarleLioUnityInterface.setEventListenerKey(null);
    }

    /** Interstitial first: an interstitial waits 30 s after a rewarded ad closes. */
    @Test
    public void fullscreenAdsLoadShowRewardAndKeepTheirLimits() throws Exception {
        GarleLioUnityInterface.setUserId("u-ads");
        Unity.settle(500);
        GarleLioUnityInterface.loadInterstitial("main");
        JSONObject loaded = Unity.await("interstitial", "loaded");
        // The loaded message names the interstitial unit and echoes the position.
        assertEquals("interstitial-max", loaded.getString("mid"));
        assertEquals("main", loaded.getJSONObject("extra").getString("position"));
        assertTrue(GarleLioUnityInterface.isInterstitialReady());

        GarleLioUnityInterface.showInterstitial("main");
        Unity.await("interstitial", "displayed");
        assertTrue(Unity.await("interstitial", "revenuePaid").getJSONObject("extra").getDouble("revenue") > 0);
        Unity.await("interstitial", "hidden");
        gaEvent("ad_shown");
        gaEvent("ad_revenue");

        // A second show right after the first fails with -11, and the message names the interval.
        GarleLioUnityInterface.showInterstitial("main");
        JSONObject blocked = Unity.await("interstitial", "displayFailed").getJSONObject("extra");
        assertEquals(-11, blocked.getInt("errorCode"));
        assertTrue(blocked.getString("errorMessage").contains("interval"));

        GarleLioUnityInterface.loadRewarded("level_end");
        Unity.await("rewarded", "loaded");
        assertTrue(GarleLioUnityInterface.isRewardedReady());
        // Set after the rewarded ad is ready, so only the preload after this show fails; that is
        // why nothing is ready after the ad is hidden.
        StandInAds.loadErrorCode = 204;
        GarleLioUnityInterface.showRewarded("level_end");
        Unity.await("rewarded", "displayed");
        Unity.await("rewarded", "revenuePaid");
        // The reward is labelled "reward" with amount 1.
        JSONObject reward = Unity.await("rewarded", "userRewarded").getJSONObject("extra");
        assertEquals("reward", reward.getString("rewardLabel"));
        assertEquals(1, reward.getInt("rewardAmount"));
        Unity.await("rewarded", "hidden");
        // Revenue is forwarded after the rewarded ad, and the GA event names appsflyer or firebase
        // as the target.
        JSONObject forwarded = gaEvent("ad_revenue_forward_fired").getJSONObject("properties");
        assertEquals("invoked", forwarded.getString("sdk_status"));
        assertTrue(forwarded.getString("sdk_target").matches("appsflyer|firebase"));

        assertFalse(GarleLioUnityInterface.isRewardedReady());
        GarleLioUnityInterface.showRewarded("level_end");
        JSONObject failed = Unity.await("rewarded", "displayFailed").getJSONObject("extra");
        // With no ready ad, showing fails with -12.
        assertEquals(-12, failed.getInt("errorCode"));
        assertEquals("No ready or active ad", failed.getString("errorMessage"));
    }

    @Test
    public void snapshotDebuggerAndConsentUnderMax() throws Exception {
        // The snapshot holds a value tag for rewarded and a highest eCPM for interstitial.
        JSONObject snapshot = new JSONObject(GarleLioUnityInterface.getAdValueSnapshot());
        assertTrue(snapshot.getJSONObject("rewarded").has("value_tag"));
        assertTrue(snapshot.getJSONObject("interstitial").has("highest_ecpm"));

        AppLovinSdk max = AppLovinSdk.getInstance(RuntimeEnvironment.getApplication());
        // The debugger counter must go up by exactly one per call.
        int shown = max.mediationDebuggerShown();
        GarleLioUnityInterface.showMediationDebugger();
        Unity.settle(100);
        assertEquals(shown + 1, max.mediationDebuggerShown());

        // Under MAX consent the status is "not_required", no privacy options are required, and
        // gathering still allows ads and completes.
        assertEquals("not_required", GarleLioUnityInterface.getConsentStatus());
        assertFalse(GarleLioUnityInterface.isPrivacyOptionsRequired());
        GarleLioUnityInterface.gatherConsent();
        JSONObject gathered = Unity.await("consent", "gatherConsentCompleted").getJSONObject("extra");
        assertTrue(gathered.getBoolean("canRequestAds"));
        GarleLioUnityInterface.showPrivacyOptions();
        Unity.await("consent", "privacyOptionsCompleted");
    }
}
