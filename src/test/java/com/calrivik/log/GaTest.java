/*
 * Tests the GA event pipeline end to end. Events sent through UnityInterface or a GASDK instance
 * are stored in the app's event database and then uploaded to GaCollector, which StandInServer
 * serves. setUp rebuilds ServerManager on the current application, launches the activity and
 * initializes the SDK. It then waits for start-up traffic and the push-token event and for the
 * database to drain, and only then clears the collector, so each test sees only its own events.
 * rows() counts stored events that are not yet uploaded, and await polls in real time because
 * uploads run on other threads while the main looper is idled by hand.
 */
package com.calrivik.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.alritra.sdk.Activity;
import com.alritra.sdk.sdk_inter_layer.ServerManager;
import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;
import com.alritra.standin.GaCollector;
import com.alritra.standin.StandInServer;
import com.calrivik.log.builder.GAConfiguration;
import com.calrivik.log.builder.ParamsBuilder;
import com.calrivik.log.data.DbParams;
import com.calrivik.log.logapi.IGASDK;
import com.calrivik.log.observer.IDObservable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GaTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Marks this setUp's start, so a push-token event left in the collector by an earlier test
        // cannot satisfy the wait below.
        long since = System.currentTimeMillis();
        StandInServer.start();
        // A fresh ServerManager, so the GA instance is made on this test's application, as at
        // process start: one made in an earlier test keeps its upload state (and may have lost a
        // reply when Robolectric reset the loopers at that test's end).
        Field ins = ServerManager.class.getDeclaredField("sIns");
        ins.setAccessible(true);
        // Clears the static sIns through reflection so that getIns starts over. Renaming that
        // field makes this setUp throw NoSuchFieldException.
        ins.set(null, null);
        ServerManager.getIns().onApplicationCreate(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        mApp = RuntimeEnvironment.getApplication();
        UnityInterface.init("{}", "cb");
        // The app's own start-up events (Google Play billing's first requests) go first.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(25);
        }
        // init also reports the push token, which the push module tracks: let that settle first.
        await(() -> GaCollector.events().stream().anyMatch(e -> "client_push_token_success".equals(e.optString("event"))
                && e.optLong("event_time") >= since));
        // Waits for an empty database, so start-up events are uploaded before the clear and are
        // not counted by any test's rows() check.
        await(() -> {
            idle();
            return rows() == 0;
        });
        GaCollector.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s of real time for the upload threads. */
    private static void await(Callable<Boolean> done) throws Exception {
        // 200 polls of 50 ms give the 10 s limit. The final call is asserted, so a timeout fails
        // with the condition still false.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private static JSONObject event(String name) {
        // Returns the first matching event in collector order, or null when there is none.
        return GaCollector.events().stream().filter(e -> name.equals(e.optString("event"))).findFirst().orElse(null);
    }

    /** Events stored in the app's database and not yet uploaded. */
    private int rows() {
        // The query has no projection or selection, so every stored row is counted, and
        // try-with-resources closes the cursor.
        try (Cursor c = mApp.getContentResolver().query(DbParams.getInstance(mApp.getPackageName()).getEventUri(), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void gaEventTrackReachesCollector() throws Exception {
        UnityInterface.gaEventTrack("game", "level_up", "{\"level\":3,\"bi_gold\":120}");
        UnityInterface.gaEventTrack("pay", "bad_json", "not json");
        idle();
        await(() -> event("bad_json") != null);
        JSONObject e = event("level_up");
        assertEquals("game", e.getString("type"));
        assertEquals("alritra-project", e.getString("project_id"));
        // The level param arrives renamed to proj_level while bi_gold keeps its name, and both
        // numbers arrive as strings.
        assertEquals("3", e.getJSONObject("properties").getString("proj_level"));
        assertEquals("120", e.getJSONObject("properties").getString("bi_gold"));
        // Params that do not parse are dropped; the event goes out without them.
        assertEquals("pay", event("bad_json").getString("type"));
        assertFalse(event("bad_json").getJSONObject("properties").has("proj_level"));
        // Ends only once the uploaded rows have left the database.
        await(() -> rows() == 0);
    }

    @Test
    public void gaProfileTrackReachesCollector() throws Exception {
        UnityInterface.gaProfileTrack("{\"profileType\":\"profile_set_once\",\"profileSubjectType\":\"role\","
                + "\"profileSubjectPrimary\":\"r-42\",\"reportEvent\":{\"vip\":2}}");
        // This call names its type with typeName instead of profileType. Its event carries
        // device_id, while the role-subject profile_set_once does not.
        UnityInterface.gaProfileTrack("{\"typeName\":\"profile_increment\",\"reportEvent\":{\"coins\":5}}");
        UnityInterface.gaProfileTrack("not json");
        idle();
        // profile_set comes only from the unparsable third call, so this also waits for that call.
        await(() -> event("profile_set") != null && event("profile_increment") != null);
        JSONObject once = event("profile_set_once");
        assertEquals("profile", once.getString("type"));
        assertEquals("r-42", once.getString("profile_subject_primary"));
        assertFalse(once.has("device_id"));
        assertEquals("2", once.getJSONObject("properties").getString("vip"));
        assertEquals("5", event("profile_increment").getJSONObject("properties").getString("coins"));
        assertTrue(event("profile_increment").has("device_id"));
        // Unparsable json: a profile_set with no properties but the collector URL.
        assertEquals(1, event("profile_set").getJSONObject("properties").length());
    }

    @Test
    public void uploadsInBatchesOfTen() throws Exception {
        // With the server stopped, uploads fail and all 12 events stay stored.
        StandInServer.stop();
        for (int i = 0; i < 12; i++) {
            UnityInterface.gaEventTrack("track", "batch_" + i, "{}");
        }
        idle();
        await(() -> rows() == 12);
        Thread.sleep(300);
        StandInServer.start();
        // Idling 2 s of looper time runs the pending retry. The 12 events then leave in two
        // uploads, 10 and then 2, as GaCollector.batches records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> rows() == 0);
        assertEquals(Arrays.asList(10, 2), GaCollector.batches());
        // The push module's GA instance shares the track queue, so the stored order may differ.
        assertEquals(12, GaCollector.events().stream().filter(e -> e.optString("event").startsWith("batch_")).count());
    }

    @Test
    public void failedUploadIsRetriedAfterBackoff() throws Exception {
        StandInServer.stop();
        UnityInterface.gaEventTrack("track", "retry_me", "{}");
        idle();
        await(() -> rows() == 1);
        Thread.sleep(300);
        StandInServer.start();
        // After the restart, 1500 ms of looper time is not yet enough: the row is still stored 300
        // ms later. Another 500 ms, 2 s in all, lets the retry deliver the event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Thread.sleep(300);
        assertEquals(1, rows());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> event("retry_me") != null && rows() == 0);
    }

    @Test
    public void afterConsentEventsWaitForDeviceId() throws Exception {
        // With the device id empty, the tracked event is neither stored nor uploaded within 500
        // ms. Only after the main looper idles does it arrive, carrying the id IDObservable then
        // holds and no default one.
        IDObservable.getInstance().setGA_DVID("");
        // A separate instance with project id p1. After userAgreePrivacy its event carries p1 and
        // sdk_accept_privacy "true".
        IGASDK sdk = GASDK2InnerFactory.createGASDK(new GAConfiguration.Builder().withContext(mApp)
                .withProjectId("p1").withClientId("c1").build());
        sdk.userAgreePrivacy();
        sdk.track("held", ParamsBuilder.newInstance());
        Thread.sleep(500);
        assertEquals(0, rows());
        assertEquals(null, event("held"));
        idle();
        await(() -> event("held") != null);
        JSONObject held = event("held");
        assertEquals(IDObservable.getInstance().getGA_DVID(), held.getString("device_id"));
        assertFalse(held.getString("device_id").contains("default"));
        assertEquals("true", held.getJSONObject("properties").getString("sdk_accept_privacy"));
        assertEquals("p1", held.getString("project_id"));
    }
}
