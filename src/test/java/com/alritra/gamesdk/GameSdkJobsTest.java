/*
 * Drives the SDK core's jobs that are not about login through UnityInterface, the entry points
 * Unity calls, and checks the JSON replies that come back as UnityPlayer messages. Each test
 * starts from startSdk, which starts StandInServer, builds the activity, drops earlier messages,
 * initialises the SDK on the loopback server, consumes init's reply and resets the cached server
 * time, so a test's first getServerTime goes to the network. Replies are collected by
 * LoginJobsTest.replies, which idles the Robolectric main looper while background requests finish.
 * Tests that replace the server, its handlers or the listeners put them back in finally blocks or
 * at the end, because this state is static and outlives a test.
 */
package com.alritra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alritra.gamesdk.api.SDKAPI;
import com.alritra.gamesdk.pay.LocalDeliverManager;
import com.alritra.gamesdk.pay.OutsideRwdManager;
import com.alritra.gamesdk.util.ServerTimeManager;
import com.alritra.sdk.Activity;
import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;
import com.alritra.standin.GameSdkServer;
import com.alritra.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The game SDK core's jobs, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameSdkJobsTest {
    /**
     * The trailing slash matters: request paths such as GameSdkServer.SERVER_TIME are appended
     * directly, so a request arrives as "/" + SERVER_TIME.
     */
    static final String SERVER = "http://127.0.0.1:" + StandInServer.PORT + "/";

    /** The app started and the SDK initialised on the stand-in server, server time not yet fetched. */
    @Before
    public void startSdk() throws Exception {
        StandInServer.start();
        Robolectric.buildActivity(Activity.class).setup();
        // Drops messages queued by activity setup or an earlier test, so replies() counts only the
        // replies this setup and the test cause.
        UnityPlayer.takeMessages();
        UnityInterface.init("{\"serverURL\":\"" + SERVER + "\"}", "init");
        // Passing null keeps an HTTP DNS list from an earlier test, such as
        // httpDnsIpsTakeTheServersHostToThem, from carrying over.
        SDKAPI.setHttpDnsIps(null);
        // Consumes init's reply; replies() asserts exactly one arrives within 5 s, so a silent or
        // failing init fails setup here.
        replies(1);
        // Done after init and its reply, so whatever init left in ServerTimeManager is cleared
        // before the test runs.
        forgetServerTime();
    }

    /** As before the first server time request: the next one asks the server. */
    static void forgetServerTime() throws Exception {
        Field state = ServerTimeManager.class.getDeclaredField("state");
        state.setAccessible(true);
        // Sets the private field to the first constant of its own enum type, so this relies on the
        // unfetched state being declared first; reordering that enum breaks every test that
        // depends on it.
        state.set(ServerTimeManager.getInstance(), state.getType().getEnumConstants()[0]);
    }

    /** The next n replies to Unity, waiting up to 5 s while the main looper runs. */
    static List<JSONObject> replies(int n) throws Exception {
        // Delegates so every test class shares one polling loop and its 5 s limit.
        return LoginJobsTest.replies(n);
    }

    /**
     * Fails on no reply, and also when two messages arrive in the same poll, since replies() adds
     * a whole batch before checking the count.
     */
    static JSONObject reply() throws Exception {
        return replies(1).get(0);
    }

    @Test
    public void serverTimeIsTheServersClockOrTheNetworkError() throws Exception {
        // Taken before the request, so the server's clock must fall between this and the present
        // time plus 1000 ms of slack; for example, before = 1000 allows any time from 1000 to the
        // present + 1000.
        long before = System.currentTimeMillis();
        UnityInterface.getServerTime("t1");
        JSONObject ok = reply();
        assertEquals(0, ok.getInt("code"));
        // msg carries the milliseconds as a decimal string, not as a number.
        long time = Long.parseLong(ok.getString("msg"));
        assertTrue(time >= before && time <= System.currentTimeMillis() + 1000);

        // Without this reset the second call could answer from the time fetched above and never
        // reach the stopped server.
        forgetServerTime();
        StandInServer.stop();
        try {
            UnityInterface.getServerTime("t2");
            assertEquals(1004, reply().getInt("code"));
        } finally {
            // Restarted in finally, so a failed assertion still leaves the server up for the next
            // test.
            StandInServer.start();
        }
    }

    @Test
    public void laterRequestsGoToTheNewServer() throws Exception {
        List<String> hits = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port on loopback, read back below through
        // getAddress().
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records each request path and answers every request with code 0, whatever the path.
        other.createContext("/", exchange -> {
            hits.add(exchange.getRequestURI().getPath());
            byte[] body = "{\"result\":{\"code\":0,\"time\":42}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            // Only the base URL changes; the request below must follow it.
            UnityInterface.updateServerUrl("http://127.0.0.1:" + other.getAddress().getPort() + "/");
            UnityInterface.getServerTime("t1");
            assertEquals(0, reply().getInt("code"));
            // Exactly one hit, on the time path, shows that the request went to the new server and
            // was not also sent to the old one.
            assertEquals(Collections.singletonList("/" + GameSdkServer.SERVER_TIME), hits);
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            other.stop(0);
        }
    }

    @Test
    public void aFailedHostIsRetriedOnTheNextOfTheList() throws Exception {
        // Nothing listens on 127.0.0.2; the stand-in server answers on 127.0.0.1.
        UnityInterface.updateServerUrlList("[\"http://127.0.0.2:" + StandInServer.PORT + "/\",\"" + SERVER + "\"]");
        // Succeeds only if the connection failure on the first host leads the SDK to the second
        // URL of the list.
        UnityInterface.getServerTime("t1");
        assertEquals(0, reply().getInt("code"));
    }

    @Test
    public void httpDnsIpsTakeTheServersHostToThem() throws Exception {
        // The .invalid top-level domain is reserved and never resolves, so the request can only
        // connect through the IP list set next.
        UnityInterface.updateServerUrl("http://sdk.invalid:" + StandInServer.PORT + "/");
        UnityInterface.setHttpDnsIps("[\"127.0.0.1\"]");
        UnityInterface.getServerTime("t1");
        assertEquals(0, reply().getInt("code"));
    }

    @Test
    public void deviceInfoRepliesOncePerId() throws Exception {
        // One call answers four times under the same callback, one reply for each kind of id.
        UnityInterface.getDeviceInfo("d1");
        HashSet<String> keys = new HashSet<>();
        for (JSONObject r : replies(4)) {
            assertEquals(0, r.getInt("code"));
            // Each msg is a JSON string holding a one-key object; the key names the id it carries.
            keys.add(new JSONObject(r.getString("msg")).keys().next());
        }
        // Four replies and four distinct keys mean each id was answered exactly once.
        assertEquals(new HashSet<>(List.of("gaDeviceId", "oaid", "googleId", "fingerPointId")), keys);
    }

    @Test
    public void serverLanguageGoesWithLaterRequests() throws Exception {
        List<String> queries = Collections.synchronizedList(new ArrayList<>());
        // Wraps the usual handler to record each query string, then answers as it would.
        StandInServer.register(GameSdkServer.SERVER_TIME, (query, body) -> {
            queries.add(query);
            return GameSdkServer.serverTime(query, body);
        });
        try {
            UnityInterface.setServerLanguage("ru_ru", "l1");
            assertEquals(0, reply().getInt("code"));
            UnityInterface.setServerLanguage("xx", "l2");
            // An unknown language is refused with -1; the check below shows that it leaves the
            // earlier setting in place.
            assertEquals(-1, reply().getInt("code"));
            UnityInterface.getServerTime("t1");
            assertEquals(0, reply().getInt("code"));
            // "ru_ru" goes out as lang=ru; the failure message prints every recorded query.
            assertTrue(queries.toString(), queries.get(0).contains("lang=ru"));
        } finally {
            // Reinstalls the usual handlers, dropping the recording one, for later tests.
            GameSdkServer.install();
        }
    }

    @Test
    public void customKeyValueReadsTheSettingsAndSetConfigAnswersNothing() throws Exception {
        // Answered synchronously from the settings: a known key returns its value, a missing key
        // returns the given default.
        assertEquals("alritra-client", UnityInterface.getCustomKeyValue("ty_client_id", "none"));
        assertEquals("none", UnityInterface.getCustomKeyValue("channel", "none"));
        UnityInterface.setConfig("{\"a\":1}", "c1");
        // Runs every posted task first, so an empty queue means setConfig sends no reply at all
        // rather than sending one later.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.takeMessages().isEmpty());
    }

    @Test
    public void exitGameHasNoExitDialogInThisBuild() throws Exception {
        UnityInterface.exitGame("e1");
        JSONObject r = reply();
        // Code 1 with this msg tells Unity that the SDK shows no exit confirmation of its own.
        assertEquals(1, r.getInt("code"));
        assertEquals("onSDKWithoutExitConfirmUI", r.getString("msg"));
    }

    @Test
    public void deliverAndRewardListenersAreRegistered() {
        List<String> delivered = new ArrayList<>();
        UnityInterface.setLocalDeliverListener((json, cb) -> {
            delivered.add(json);
            // Confirms synchronously, so the flag below is set by the time notifyDeliver returns.
            cb.onConfirm();
        });
        UnityInterface.setOutsideRwdListener((orderId, cb) -> cb.onRoleId("role-" + orderId));
        // Idles, so any registration posted to the main looper has run before the managers are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean[] confirmed = {false};
        // Calls the registered listener through its manager, as the payment side does, and checks
        // the JSON is passed through unchanged.
        LocalDeliverManager.getIns().getListener().notifyDeliver("{\"order\":1}", () -> confirmed[0] = true);
        assertEquals(List.of("{\"order\":1}"), delivered);
        assertTrue(confirmed[0]);
        String[] role = {null};
        OutsideRwdManager.getIns().getListener().notifyOutsideRwd("o1", r -> role[0] = r);
        assertEquals("role-o1", role[0]);

        // Null unregisters; both managers must then hold no listener.
        UnityInterface.setLocalDeliverListener(null);
        UnityInterface.setOutsideRwdListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LocalDeliverManager.getIns().getListener());
        assertNull(OutsideRwdManager.getIns().getListener());
    }
}
