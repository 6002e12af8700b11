/*
 * Runs the login, logout and binding jobs end to end through UnityInterface against StandInServer
 * and AccountServer, and holds helpers the other test classes share: replies and reply collect
 * Unity replies, ok and user read them, and emailPlayer makes a player. Setup nulls the shared
 * SDKSnsLogin instance, runs GameSdkJobsTest's setup and logs out, so each test starts with nobody
 * logged in. After each test the Google account property is cleared and the SDK's HTTP client
 * field is nulled, undoing sentUrls. Each reply carries code, msg and callbackId; msg often holds
 * the server's answer as a JSON string.
 */
package com.alritra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alritra.gamesdk.android.SDKSnsLogin;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.host.UnityHost;
import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;
import com.alritra.standin.AccountServer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;

/** The login, logout and binding jobs, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * The system property the sign-in screens read for the Google account; tests set a fresh email
     * for a new player, or "cancel" to cancel the sign-in.
     */
    static final String ACCOUNT = "standin.google.account";

    /** Started, initialised and logged out; no loading dialog left from an earlier test's activity. */
    @Before
    public void startSdk() throws Exception {
        Field shared = SDKSnsLogin.class.getDeclaredField("snsLogin");
        shared.setAccessible(true);
        // A static field, set to null before startSdk builds the new activity.
        shared.set(null, null);
        new GameSdkJobsTest().startSdk();
        UnityInterface.logout("setup");
        // The logout reply is consumed without checking it, so setup passes whether or not a
        // player was logged in.
        reply();
    }

    @After
    public void defaultGoogleAccount() {
        System.clearProperty(ACCOUNT);
    }

    /** The SDK builds its own client again at the next request, without sentUrls' recording one. */
    @After
    public void ownHttpClient() throws Exception {
        Field client = SDKWrapper.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        client.set(SDKWrapper.getInstance(), null);
    }

    /** The next n replies; meanwhile the screens the activity starts answer it, as on Android. */
    static List<JSONObject> replies(int n) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // A 5 s limit, polled about every 10 ms.
        long end = System.currentTimeMillis() + 5000;
        while (out.size() < n && System.currentTimeMillis() < end) {
            // Runs the main-thread callbacks that background requests posted, which is where
            // replies to Unity are sent.
            shadowOf(Looper.getMainLooper()).idle();
            // Activities the SDK started, such as sign-in screens, return their results here, as
            // Android would deliver them.
            UnityHost.answerScreens(UnityPlayer.currentActivity);
            for (String[] m : UnityPlayer.takeMessages()) {
                // The third element of each message is the reply JSON.
                out.add(new JSONObject(m[2]));
            }
            Thread.sleep(10);
        }
        // Both too few replies after the limit and too many in one batch fail here.
        assertEquals(n, out.size());
        return out;
    }

    static JSONObject reply() throws Exception {
        return replies(1).get(0);
    }

    /** The reply's code, after checking the reply is a success. */
    static JSONObject ok(JSONObject reply) throws Exception {
        // The whole reply is the failure message, so a wrong code shows its msg too.
        assertEquals(reply.toString(), 0, reply.getInt("code"));
        return reply;
    }

    /** The logged-in user of a successful login reply. */
    static String user(JSONObject reply) throws Exception {
        return new JSONObject(ok(reply).getString("msg")).getJSONObject("result").getString("userId");
    }

    static String newEmail() {
        return UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    static void sendCode(String email, String type) throws Exception {
        // The tests send type 0 before an email-code login, 3 before a password reset, 2 before
        // unbinding an email and 1 before binding one.
        UnityInterface.sendCode("{\"loginType\":\"emailCode\",\"emailNumber\":\"" + email + "\",\"verifyCodeType\":\"" + type + "\"}", "code");
        ok(reply());
    }

    /** A new player by email code login, with a password set; logged in by it. Its uid. */
    static String emailPlayer(String email, String pwd) throws Exception {
        sendCode(email, "0");
        UnityInterface.loginByTypeWithExtra("emailCode", "{\"emailNumber\":\"" + email + "\",\"emailCode\":\""
                + AccountServer.mailedCode(email) + "\"}", "emailCode");
        String uid = user(reply());
        // A new code is needed for the reset, since the code above was used for the login.
        sendCode(email, "3");
        UnityInterface.updatePassword("{\"loginType\":\"emailPwd\",\"emailNumber\":\"" + email + "\",\"resetCode\":\""
                + AccountServer.mailedCode(email) + "\",\"password\":\"" + pwd + "\"}", "pwd");
        ok(reply());
        UnityInterface.loginByTypeWithExtra("emailPwd", "{\"emailNumber\":\"" + email + "\",\"password\":\"" + pwd + "\"}", "emailPwd");
        // Logging in by the new password must reach the same uid as the code login.
        assertEquals(uid, user(reply()));
        return uid;
    }

    /** The URLs that the SDK's client sends from now on. */
    static List<HttpUrl> sentUrls() throws Exception {
        Field client = SDKWrapper.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        // A copy-on-write list, because interceptors run on OkHttp's threads while the test reads
        // the list.
        List<HttpUrl> urls = new CopyOnWriteArrayList<>();
        // Builds on the SDK's current client and adds an interceptor that records each request
        // URL, then sends the request unchanged.
        client.set(SDKWrapper.getInstance(), SDKWrapper.getInstance().getHttpClient().newBuilder()
                .addInterceptor(chain -> {
                    urls.add(chain.request().url());
                    return chain.proceed(chain.request());
                }).build());
        return urls;
    }

    @Test
    public void guestLoginKeepsTheDevicesGuestAndLoginChoosesTheLatestAccount() throws Exception {
        List<HttpUrl> urls = sentUrls();
        UnityInterface.login("choice");
        // With no saved account, a plain login answers with a guest.
        String guest = user(reply());
        UnityInterface.loginByType("hwGuest", "guest");
        // A guest login on the same device reaches the same guest, not a new one.
        assertEquals(guest, user(reply()));
        String player = emailPlayer(newEmail(), "secret1");
        UnityInterface.login("latest");
        // After the email player logs in, login picks that newer account over the guest.
        assertEquals(player, user(reply()));
        UnityInterface.loginByType("hwNone", "none");
        // An unknown login type is refused with -1.
        assertEquals(-1, reply().getInt("code"));
        // The guests' and the new passwords went in request bodies, not in URLs that logs record.
        for (HttpUrl url : urls) {
            assertNull(url.toString(), url.queryParameter("pwd"));
            assertNull(url.toString(), url.queryParameter("guests"));
        }
    }

    @Test
    public void silentLoginUsesTheSavedTokenUntilLogout() throws Exception {
        UnityInterface.silentLogin("empty");
        // With no saved token, silent login answers "token is empty".
        assertEquals("token is empty", reply().getString("msg"));
        UnityInterface.loginByType("hwGuest", "guest");
        String guest = user(reply());
        UnityInterface.silentLogin("silent");
        assertEquals(guest, user(reply()));
        UnityInterface.silentLoginWithParam("{\"token\":\"no-such-token\"}", "bad");
        // An unknown token given as a parameter is refused by the server with 100202.
        assertEquals(100202, reply().getInt("code"));
        UnityInterface.logout("logout");
        ok(reply());
        UnityInterface.silentLogin("after");
        JSONObject after = reply();
        // After logout the saved token is gone, and the empty-token case answers with this code.
        assertEquals(2025022001, after.getInt("code"));
        assertEquals("token is empty", after.getString("msg"));
    }

    @Test
    public void googleAndExtraLoginsLogInTheirPlayers() throws Exception {
        // A fresh address, so the first Google sign-in creates a player and isCreate is "1".
        System.setProperty(ACCOUNT, newEmail());
        UnityInterface.loginByType("hwGoogle", "google");
        JSONObject result = new JSONObject(ok(reply()).getString("msg")).getJSONObject("result");
        assertTrue(result.getString("snsId").startsWith("google:"));
        assertEquals("1", result.getString("isCreate"));
        UnityInterface.loginByType("hwGoogle", "again");
        // The same account signs in again to the same player.
        assertEquals(result.getString("userId"), user(reply()));
        System.setProperty(ACCOUNT, "cancel");
        UnityInterface.loginByType("hwGoogle", "cancel");
        // A cancelled sign-in answers with code 5.
        assertEquals(5, reply().getInt("code"));

        String uid = emailPlayer(newEmail(), "secret1");
        UnityInterface.loginByTypeWithExtra("uidPwd", "{\"uid\":\"" + uid + "\",\"password\":\"secret1\"}", "uidPwd");
        assertEquals(uid, user(reply()));
        // A wrong password is refused with 100204.
        UnityInterface.loginByTypeWithExtra("uidPwd", "{\"uid\":\"" + uid + "\",\"password\":\"wrong\"}", "wrong");
        assertEquals(100204, reply().getInt("code"));
        // The extra is not JSON; the reply still names its callback id, so Unity can match the
        // failure.
        UnityInterface.loginByTypeWithExtra("uidPwd", "uid=" + uid, "unparsed");
        JSONObject unparsed = reply();
        assertEquals("unparsed", unparsed.getString("callbackId"));
        assertEquals(-1, unparsed.getInt("code"));
    }

    @Test
    public void logoutAnswersAndTheSdksOwnLogoutGoesToAutoLogoutResult() throws Exception {
        UnityInterface.loginByType("hwGoogle", "google");
        ok(reply());
        assertNotNull(GoogleSignIn.getLastSignedInAccount(RuntimeEnvironment.getApplication()));
        UnityInterface.clearChannelLoginState("hwGoogle");
        // Runs the sign-out posted to the main looper before checking that Google keeps no
        // signed-in account.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(RuntimeEnvironment.getApplication()));
        UnityInterface.logout("logout");
        assertEquals("logout succ", ok(reply()).getString("msg"));

        // A password reset ends the player's sessions: the next request with the token is refused.
        String email = newEmail();
        emailPlayer(email, "secret1");
        sendCode(email, "3");
        UnityInterface.updatePassword("{\"loginType\":\"emailPwd\",\"emailNumber\":\"" + email + "\",\"resetCode\":\""
                + AccountServer.mailedCode(email) + "\",\"password\":\"secret2\"}", "pwd");
        ok(reply());
        // The reset ended the session, so this request's token is refused and the SDK logs out on
        // its own.
        UnityInterface.checkWithExtra("emailCode", "{}", "check");
        // Two messages: the refused check, then the SDK's own logout under the AutoLogoutResult
        // callback id.
        List<JSONObject> replies = replies(2);
        assertEquals(118776, replies.get(0).getInt("code"));
        assertEquals("AutoLogoutResult", replies.get(1).getString("callbackId"));
        UnityInterface.silentLogin("silent");
        // The SDK's own logout also cleared the saved token.
        assertEquals(2025022001, reply().getInt("code"));
    }

    @Test
    public void channelAccountsAndEmailsAreCheckedBoundAndUnbound() throws Exception {
        String email = newEmail();
        String uid = emailPlayer(email, "secret1");
        System.setProperty(ACCOUNT, newEmail());
        // A fresh Google account is bound to nobody, so the check answers 0.
        UnityInterface.check("hwGoogle", "check");
        assertEquals(0, reply().getInt("code"));
        UnityInterface.bind("hwGoogle", "bind");
        ok(reply());
        UnityInterface.check("hwGoogle", "bound");
        // Once bound, the same account checks as taken with -4.
        assertEquals(-4, reply().getInt("code"));
        UnityInterface.unBind("{\"loginType\":\"hwGoogle\",\"userId\":\"" + uid + "\"}", "unbind");
        ok(reply());
        UnityInterface.unBind("{\"loginType\":\"hwGoogle\",\"userId\":\"" + uid + "\"}", "again");
        // Unbinding again fails with 300301, as nothing is bound any more.
        assertEquals(300301, reply().getInt("code"));

        UnityInterface.checkWithExtra("emailCode", "{}", "hasEmail");
        // The player already has an email, so the email check answers -4.
        assertEquals(-4, reply().getInt("code"));
        sendCode(email, "2");
        UnityInterface.unBind("{\"loginType\":\"emailCode\",\"emailNumber\":\"" + email + "\",\"emailCode\":\""
                + AccountServer.mailedCode(email) + "\"}", "unbindEmail");
        ok(reply());
        String other = newEmail();
        sendCode(other, "1");
        UnityInterface.bindWithExtra("emailCode", "{\"emailNumber\":\"" + other + "\",\"emailCode\":\"000000x\"}", "wrong");
        // A wrong code is refused with 300105 and binds nothing.
        assertEquals(300105, reply().getInt("code"));
        UnityInterface.bindWithExtra("emailCode", "{\"emailNumber\":\"" + other + "\",\"emailCode\":\""
                + AccountServer.mailedCode(other) + "\"}", "bindEmail");
        // The bound address comes back in result.email.
        assertEquals(other, new JSONObject(ok(reply()).getString("msg")).getJSONObject("result").getString("email"));
    }
}
