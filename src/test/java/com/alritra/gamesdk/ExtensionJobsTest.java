/*
 * Robolectric tests that call UnityInterface's extension entry points as a Unity game would. They
 * check what reached AppsFlyer, Firebase Analytics, Crashlytics, the WeChat and Facebook shares,
 * the AI help and the browser, and what came back through reply. The recorded lists, such as
 * AppsFlyerLib.sent, are static, so each test first notes a list's size as a mark and reads only
 * what was added after it. Work posted to the main looper appears only after the test idles that
 * looper.
 */
package com.alritra.gamesdk;

import static com.alritra.gamesdk.LoginJobsTest.ok;
import static com.alritra.gamesdk.LoginJobsTest.reply;
import static com.alritra.gamesdk.LoginJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;
import com.appsflyer.AppsFlyerLib;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Attribution, Firebase, crash reports, share, help, privacy pages, age and commands, as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionJobsTest {
    @Before
    public void startSdk() throws Exception {
        // Reuses GameSdkJobsTest's setup through a fresh instance, so every test starts with the
        // SDK initialised the same way.
        new GameSdkJobsTest().startSdk();
    }

    @After
    public void clearProperties() {
        // Clears the login account and age settings that some tests set, so they do not carry into
        // later tests in the same JVM.
        System.clearProperty(LoginJobsTest.ACCOUNT);
        System.clearProperty("standin.age");
    }

    /** What the stand-in got since the mark, once the main looper has run. */
    static <T> List<T> since(List<T> sent, int mark) {
        shadowOf(Looper.getMainLooper()).idle();
        // Copies the range instead of returning the subList view, because an ArrayList view fails
        // once the list grows again.
        return new ArrayList<>(sent.subList(mark, sent.size()));
    }

    @Test
    public void appsFlyerGetsEventsWithTheCommonParamsAndTheNewPlayersRegistration() throws Exception {
        int mark = AppsFlyerLib.sent.size();
        UnityInterface.setAppsFlyerCommonParam("{\"game_server\":\"s1\"}");
        UnityInterface.appsFlyerEventReport("level_up", "{\"level\":\"3\"}");
        // The report's mediationNetwork "applovin_max" is expected to arrive with the underscore
        // dropped, as "applovinmax", in the second recorded event.
        UnityInterface.appsFlyerAdRevenueReport("{\"monetizationNetwork\":\"applovin\",\"mediationNetwork\":\"applovin_max\","
                + "\"currency\":\"USD\",\"revenue\":\"0.5\"}");
        UnityInterface.getAppsFlyerDeviceId("af");
        // The reply to the device-id query must carry exactly the UID that AppsFlyer gives for
        // this application.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(RuntimeEnvironment.getApplication()), ok(reply()).getString("msg"));
        List<Map<String, Object>> sent = since(AppsFlyerLib.sent, mark);
        assertEquals("level_up", sent.get(0).get("name"));
        assertEquals("3", ((Map<?, ?>) sent.get(0).get("values")).get("level"));
        // The common params land in customData, apart from the event's own values.
        assertEquals("s1", ((Map<?, ?>) sent.get(0).get("customData")).get("game_server"));
        assertEquals("applovinmax", ((Map<?, ?>) sent.get(1).get("values")).get("mediationNetwork"));
        // A fresh email as the login account makes the google login create a new player, which
        // should bring a registration event as well as a login event.
        System.setProperty(LoginJobsTest.ACCOUNT, LoginJobsTest.newEmail());
        UnityInterface.loginByType("hwGoogle", "google");
        String uid = user(reply());
        List<String> names = new ArrayList<>();
        // mark + 2 skips the two events already checked. Each later event is reduced to
        // name/customerUserId, so both events for the new uid are found in any order.
        for (Map<String, Object> event : since(AppsFlyerLib.sent, mark + 2)) {
            names.add(event.get("name") + "/" + event.get("customerUserId"));
        }
        assertTrue(names.toString(), names.contains("af_complete_registration/" + uid) && names.contains("af_login/" + uid));
    }

    @Test
    public void firebaseGetsEventsUserPropertiesAndCommonParams() throws Exception {
        int mark = FirebaseAnalytics.logged.size();
        // Unlike AppsFlyer, Firebase gets the common params merged into each event's own params,
        // so level and game_server are read from one map.
        UnityInterface.setFirebaseCommonParam("{\"game_server\":\"s1\"}");
        UnityInterface.firebaseEventReport("level_up", "{\"level\":\"3\"}");
        UnityInterface.setFirebaseUserProperty("{\"vip\":\"2\"}");
        List<Map<String, Object>> logged = since(FirebaseAnalytics.logged, mark);
        assertEquals("level_up", logged.get(0).get("name"));
        Map<?, ?> params = (Map<?, ?>) logged.get(0).get("params");
        assertEquals("3", params.get("level"));
        assertEquals("s1", params.get("game_server"));
        // The user property is recorded as a second entry, of type userProperty.
        assertEquals("userProperty", logged.get(1).get("type"));
        assertEquals("2", ((Map<?, ?>) logged.get(1).get("params")).get("vip"));
    }

    @Test
    public void crashReportsCarryKeysLogsAndUser() throws Exception {
        UnityInterface.setFirebaseCrashUserIdentifier("{\"identifier\":\"u7\"}");
        UnityInterface.setFirebaseCrashCustomKey("{\"key\":\"scene\",\"value\":\"battle\"}");
        UnityInterface.reportFirebaseCrashLog("{\"message\":\"boss spawned\"}");
        // The key and the log go through the main thread; the exception is reported at once.
        shadowOf(Looper.getMainLooper()).idle();
        UnityInterface.reportFirebaseCrashException("{\"name\":\"NullReferenceException\",\"message\":\"boss is null\","
                + "\"stackTrace\":\"Boss.Update ()\\nGame.Tick ()\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> report = FirebaseCrashlytics.reports.get(FirebaseCrashlytics.reports.size() - 1);
        // The exception reads as the name, a colon and the message, and the newline-separated
        // stackTrace becomes two frames.
        assertEquals("NullReferenceException: boss is null", report.get("exception"));
        assertEquals(2, ((List<?>) report.get("stack")).size());
        assertEquals("battle", ((Map<?, ?>) report.get("keys")).get("scene"));
        assertTrue(((List<?>) report.get("logs")).contains("boss spawned"));
        assertEquals("u7", report.get("userId"));
        // None of the crash calls answers Unity, so no message is queued.
        assertTrue(UnityPlayer.takeMessages().isEmpty());
    }

    @Test
    public void shareGoesToWeChatOrFacebookAndFailsForNoOrAnotherChannel() throws Exception {
        int wx = WXAPIFactory.shared.size();
        int fb = ShareDialog.posted.size();
        // A wx link share is recorded as a webpage, and the fb text share below posts its text as
        // the media; both replies must succeed.
        UnityInterface.share("{\"channel\":\"wx\",\"resource\":{\"type\":\"link\",\"url\":\"https://example.com/i\"}}", "wx");
        assertEquals("share done", ok(reply()).getString("msg"));
        assertEquals("webpage", since(WXAPIFactory.shared, wx).get(0)[0]);
        UnityInterface.share("{\"channel\":\"fb\",\"resource\":{\"type\":\"text\",\"content\":\"I won\"}}", "fb");
        ok(reply());
        assertEquals("I won", since(ShareDialog.posted, fb).get(0).media);
        // An empty channel fails with code -1, and an unknown channel names itself in the message,
        // as unsupported channel:line.
        UnityInterface.share("{\"channel\":\"\",\"resource\":{}}", "none");
        assertEquals(-1, reply().getInt("code"));
        UnityInterface.share("{\"channel\":\"line\",\"resource\":{}}", "line");
        assertEquals("unsupported channel:line", reply().getString("msg"));
        UnityInterface.iswInstalled("isw");
        assertEquals("installed", ok(reply()).getString("msg"));
        UnityInterface.getFBFriendList("friends");
        // The friend list comes back as a JSON array string in msg.
        assertEquals("Ann", new JSONArray(ok(reply()).getString("msg")).getJSONObject(0).getString("name"));
    }

    @Test
    public void aiHelpCountsTheWelcomeUnreadUntilShown() throws Exception {
        List<String> events = new ArrayList<>();
        // Collects each MESSAGE_ARRIVAL payload. The unread count queried before showAIHelp is
        // expected as 1, and the count after it as 0.
        UnityInterface.registerAiHelpAsyncEventListener("MESSAGE_ARRIVAL", (json, ack) -> events.add(json));
        UnityInterface.setLoginUserInfo("{\"userId\":\"" + LoginJobsTest.newEmail() + "\",\"userName\":\"Ann\"}");
        UnityInterface.fetchAIHelpUnreadMessageCount();
        UnityInterface.showAIHelp("{\"entranceId\":\"E1\",\"welcomeMsg\":\"Hi\"}");
        UnityInterface.fetchAIHelpUnreadMessageCount();
        UnityInterface.logoutAIHelp();
        // Idles the looper so that the posted listener calls run before the events are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"msgCount\":1}, {\"msgCount\":0}]", events.toString());
    }

    @Test
    public void privacyPagesOpenInTheBrowser() {
        UnityInterface.showCollectUserInfo();
        assertEquals(page(com.alritra.game.R.string.ty_collected_user_info_url), opened());
        UnityInterface.showCollectThirdInfo();
        assertEquals(page(com.alritra.game.R.string.ty_collected_third_info_url), opened());
    }

    /**
     * Expected form of an opened page: the VIEW action, a space, then the URL read from the string
     * resource.
     */
    private static String page(int setting) {
        return Intent.ACTION_VIEW + " " + RuntimeEnvironment.getApplication().getString(setting);
    }

    private static String opened() {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns and removes the next started intent, so the two checks
        // match the two pages in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void ageRangeAndCommandsAnswerAndAnUnknownCommandFails() throws Exception {
        // The age setting SUPERVISED 13-15 is expected to give userStatus 1 with an upper bound of
        // 15.
        System.setProperty("standin.age", "SUPERVISED 13-15");
        UnityInterface.checkAgeRange("{\"testMode\":0}", "age");
        JSONObject age = new JSONObject(ok(reply()).getString("msg"));
        assertEquals(1, age.getInt("userStatus"));
        assertEquals(15, age.getInt("ageUpper"));
        UnityInterface.thirdExtend("getFirebaseAppInstanceId", "id");
        // The Firebase app instance id is expected to be 32 characters long.
        assertEquals(32, ok(reply()).getString("msg").length());
        UnityInterface.thirdExtend("{\"action\":\"no_such_action\"}", "none");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.takeMessages().isEmpty());
        // An unknown action gets no reply while the looper only idles; the failure with code -1
        // appears only after the looper's clock moves on by 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(-1, reply().getInt("code"));
    }
}
