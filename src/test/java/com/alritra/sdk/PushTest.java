package com.alritra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Looper;

import com.alritra.host.Fcm;
import com.alritra.pushbase.network.ReportPushToken;
import com.alritra.pushbase.params.PushEnum;
import com.alritra.sdk.sdk_inter_layer.TyPlatform;
import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;
import com.alritra.standin.GaCollector;
import com.alritra.standin.PushServer;
import com.alritra.standin.StandInServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The user id reports carry before any setUserID call; setUp waits for a report with it.
     */
    private static final String DEFAULT_USER = "GROWSDK-PUSHSDK-DEFAULT-USERID";
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // The server is up before init so the first token report can land, and clear() makes
        // report() match only reports sent from here on.
        StandInServer.start();
        PushServer.clear();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityInterface.init("{}", "cb");
        // takeMessages on the next line discards the init reply and anything else sent during
        // start, since StartTest.reply fails unless exactly one message is waiting.
        assertNotNull(report("userId", DEFAULT_USER));
        UnityPlayer.takeMessages();
    }

    /** The first token report whose key has value, running the main looper for up to 10 s. */
    private static Map<String, String> report(String key, String value) throws Exception {
        // 200 rounds with a 50 ms sleep give about 10 s; on timeout it returns null, so callers
        // assert on the result or fail on its fields.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Map<String, String> r : PushServer.reports()) {
                if (value.equals(r.get(key))) {
                    return r;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void tokenIsReportedAtStartAndAfterSetUserID() throws Exception {
        // The start-up report for the default user is the baseline: its token has the "fcm-"
        // prefix and it names the firebase type and project.
        Map<String, String> atStart = report("userId", DEFAULT_USER);
        assertTrue(atStart.get("token").startsWith("fcm-"));
        assertEquals("firebase", atStart.get("type"));
        assertEquals("alritra-game-fcm", atStart.get("firebaseProjectId"));
        // Setting a user id sends a new report. The token and deviceId must match the start-up
        // ones, so only the user id changes.
        TyPlatform.getInstance().setUserID("u-1001");
        Map<String, String> afterLogin = report("userId", "u-1001");
        assertEquals(atStart.get("token"), afterLogin.get("token"));
        assertEquals(atStart.get("deviceId"), afterLogin.get("deviceId"));
    }

    @Test
    public void reportKeepsAUserIdWithPlusAndAmpersand() throws Exception {
        // '+' and '&' have meaning in form encoding; the report must still carry the id exactly as
        // set.
        TyPlatform.getInstance().setUserID("vip+1001&eu");
        assertNotNull(report("userId", "vip+1001&eu"));
    }

    @Test
    public void messageIsShownAndHandedToUnityAndSoIsItsClick() throws Exception {
        // The idle lets anything the listener registration posted to the main looper run before a
        // message arrives.
        UnityInterface.setMessageListener("recv", "click");
        shadowOf(Looper.getMainLooper()).idle();
        Fcm.send("{\"title\":\"Daily reward\",\"body\":\"Chest ready\",\"data\":{\"extra\":\"chest\"}}");
        // The message field is itself a JSON string, and so is its data field, hence the nested
        // parsing that reaches "extra".
        JSONObject received = StartTest.reply();
        assertEquals("recv", received.getString("callbackId"));
        JSONObject message = new JSONObject(received.getString("msg"));
        assertEquals("firebase", message.getString("type"));
        assertEquals("chest", new JSONObject(message.getString("data")).getString("extra"));
        List<Notification> shown = shadowOf(mActivity.getSystemService(NotificationManager.class)).getAllNotifications();
        // The newest notification is the one this message produced; its title and channel id are
        // checked.
        Notification n = shown.get(shown.size() - 1);
        assertEquals("Daily reward", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("growsdk-android-pushsdk-id", n.getChannelId());
        // The code hands a click on as a received message, on recvId.
        Fcm.click();
        // The click arrives as a second received message on "recv", with the same data, and not on
        // the "click" id.
        JSONObject clicked = StartTest.reply();
        assertEquals("recv", clicked.getString("callbackId"));
        assertEquals("chest", new JSONObject(new JSONObject(clicked.getString("msg")).getString("data")).getString("extra"));
    }

    @Test
    public void notificationPermissionIsAskedFromApi33() throws Exception {
        try {
            // API 32 comes before POST_NOTIFICATIONS, so no request may be made; finally puts 35
            // back for the second half and later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
            UnityInterface.requestNotificationPermission();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(mActivity).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        UnityInterface.requestNotificationPermission();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(mActivity).getLastRequestedPermission();
        // From API 33 on, the permission is asked with request code 22001.
        assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
        assertEquals(22001, asked.requestCode);
    }

    @Test
    public void tokenReportWaitsForTheDeviceId() throws Exception {
        // The call goes straight to the reporter. The 500 ms sleep never idles the main looper, so
        // the device id can't arrive and no report for "tok-wait" may go out.
        ReportPushToken.getIns().reportTokenWithDeviceId("tok-wait", PushEnum.FIREBASE, new HashMap<>());
        Thread.sleep(500);
        assertTrue(PushServer.reports().stream().noneMatch(r -> "tok-wait".equals(r.get("token"))));
        // The device id comes on the main looper; then the report goes out, carrying it.
        assertEquals(report("userId", DEFAULT_USER).get("deviceId"), report("token", "tok-wait").get("deviceId"));
    }

    @Test
    public void failedReportIsTrackedAndSentAgainOnlyAtTheNextSetUserID() throws Exception {
        // Clearing the collector means the failure event found below belongs to this test, and
        // stopping the server makes the report for "u-fail" fail.
        GaCollector.clear();
        StandInServer.stop();
        TyPlatform.getInstance().setUserID("u-fail");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        StandInServer.start();
        JSONObject fail = null;
        // Each round moves the main looper's clock 1 s and sleeps 50 ms, for up to 100 rounds,
        // until a client_push_token_fail event for "u-fail" shows up.
        for (int i = 0; i < 100 && fail == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
            fail = GaCollector.events().stream().filter(e -> "client_push_token_fail".equals(e.optString("event"))
                    && "u-fail".equals(e.optString("user_id"))).findFirst().orElse(null);
        }
        // The failure event must carry a non-empty error message.
        assertFalse(fail.getJSONObject("properties").getString("proj_push_token_errmsg").isEmpty());
        // No retry of its own: nothing reached the server until the user id is set again.
        assertTrue(PushServer.reports().stream().noneMatch(r -> "u-fail".equals(r.get("userId"))));
        // Setting the same id again is what sends the report; the server is up by now, so it
        // arrives.
        TyPlatform.getInstance().setUserID("u-fail");
        assertNotNull(report("userId", "u-fail"));
    }
}
