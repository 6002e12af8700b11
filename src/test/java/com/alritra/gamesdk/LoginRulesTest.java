/*
 * Checks rules the login jobs depend on: how LoginManager.sdkCode maps server codes through
 * ErrorCodeHandler's converters, how LocalDataManager and LightModeHelper record saved accounts
 * and the source each logged in with, and how UserRegisterManager reports new players. Setup
 * reuses LoginJobsTest's, so each test starts initialised and logged out, and its helpers collect
 * the replies; the Google account property is cleared after each test.
 */
package com.alritra.gamesdk;

import static com.alritra.gamesdk.LoginJobsTest.ACCOUNT;
import static com.alritra.gamesdk.LoginJobsTest.newEmail;
import static com.alritra.gamesdk.LoginJobsTest.reply;
import static com.alritra.gamesdk.LoginJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alritra.gamesdk.api.LightModeHelper;
import com.alritra.gamesdk.event.EventBus;
import com.alritra.gamesdk.login.ErrorCodeHandler;
import com.alritra.gamesdk.login.LocalDataManager;
import com.alritra.gamesdk.login.LoginManager;
import com.alritra.gamesdk.login.UserRegisterManager;
import com.alritra.gamesdk.login.network.LoginNetMsgCenter;
import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/** The rules the login jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
    @Before
    public void startSdk() throws Exception {
        new LoginJobsTest().startSdk();
    }

    @After
    public void defaultGoogleAccount() {
        System.clearProperty(ACCOUNT);
    }

    @Test
    public void serverCodesBecomeTheCallsSdkCodesOrStayTheServers() throws Exception {
        // A code the converter maps becomes the SDK code; 12011 becomes 100202 under the login
        // converter.
        assertEquals(100202, LoginManager.sdkCode(ErrorCodeHandler::convertLoginServerResultCode, 12011));
        assertEquals(100304, LoginManager.sdkCode(ErrorCodeHandler::convertEmailPwdLoginResultCode, 11884));
        // A code the converter does not map, such as 12014, stays the server's code.
        assertEquals(12014, LoginManager.sdkCode(ErrorCodeHandler::convertEmailPwdLoginResultCode, 12014));
        // With no converter the server's code is kept as it is.
        assertEquals(11876, LoginManager.sdkCode(null, 11876));
        UnityInterface.loginByTypeWithExtra("emailPwd", "{\"emailNumber\":\"" + newEmail() + "\",\"password\":\"x\"}", "unknown");
        // Through the full job, a password login to an unknown address answers 100304, the code
        // the converter gives for 11884.
        assertEquals(100304, reply().getInt("code"));
    }

    @Test
    public void savedAccountsKeepHowTheyLoggedInNewestFirst() throws Exception {
        UnityInterface.loginByType("hwGuest", "guest");
        String guest = user(reply());
        UnityInterface.silentLogin("silent");
        // A silent login of the guest by its token; only its success is checked, for the source
        // kept below.
        user(reply());
        System.setProperty(ACCOUNT, newEmail());
        UnityInterface.loginByType("hwGoogle", "google");
        String google = user(reply());

        // A token login keeps the source the account logged in with first.
        assertEquals("tyGuest", LightModeHelper.getInstance().getTyUidSource(guest));
        assertEquals("hwGoogle", LightModeHelper.getInstance().getTyUidSource(google));
        // The Google login came last, so it is the last login and keeps a token.
        assertEquals(google, LocalDataManager.getIns().getLastLoginInfo().getId());
        assertFalse(LocalDataManager.getIns().getLastLoginInfo().getToken().isEmpty());
        // The guest stays among the saved accounts after the later login.
        assertTrue(LocalDataManager.getIns().getLocalLoginData().contains(guest));
        // The Google account is not recorded among the device's guests.
        assertFalse(new JSONObject(LocalDataManager.getIns().getLocalGuest()).has(google));
    }

    @Test
    public void newPlayersAreToldFromTheServersMarkersOncePerRegistration() throws Exception {
        List<String> registered = new ArrayList<>();
        // Records where each registration came from, once for each one reported.
        UserRegisterManager.checkUserIsRegister((isNew, from) -> registered.add(from));
        // A guest of a new device: its answer says createUser, as HWGuestSDK publishes it.
        LoginNetMsgCenter.getInstance().loginHwGuest(null, "{}", "", UUID.randomUUID().toString(), "",
                new HashMap<>(), true).subscribe(json -> EventBus.publish("REGISTER_SUCCESS_DATA", json));
        // Polls up to 5 s, idling the main looper, until the callback runs; the request answers on
        // another thread.
        for (long end = System.currentTimeMillis() + 5000; registered.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one registration, reported as tyGuest.
        assertEquals(List.of("tyGuest"), registered);

        System.setProperty(ACCOUNT, newEmail());
        UnityInterface.loginByType("hwGoogle", "new");
        user(reply());
        UnityInterface.loginByType("hwGoogle", "known");
        user(reply());
        // Only the first Google login of the new account counts; the second one adds nothing.
        assertEquals(List.of("tyGuest", "google"), registered);
    }
}
