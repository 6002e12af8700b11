/*
 * Checks lower-level rules behind the jobs by calling the SDK's classes directly instead of going
 * through UnityInterface: host failover in ApiHelper, DES string coding in AlriTraUtil and
 * DataManager, and how LocalDataManager saves, finds and logs out accounts, including one left in
 * the older SQLite store. Setup reuses GameSdkJobsTest.startSdk, so each test starts with the SDK
 * initialised on StandInServer and nothing left over from earlier tests.
 */
package com.alritra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.alritra.gamesdk.api.SDKAPI;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.ApiHelper;
import com.alritra.gamesdk.data.DataManager;
import com.alritra.gamesdk.login.LocalDataManager;
import com.alritra.gamesdk.login.model.LocalLoginData;
import com.alritra.gamesdk.login.model.LoginResult;
import com.alritra.gamesdk.util.AlriTraDB;
import com.alritra.gamesdk.util.AlriTraUtil;
import com.alritra.standin.GameSdkServer;
import com.alritra.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules the game SDK core's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameSdkRulesTest {
    @Before
    public void startSdk() throws Exception {
        // A fresh instance is only a way to call the shared setup; the state it prepares is
        // static.
        new GameSdkJobsTest().startSdk();
    }

    @Test
    public void eachNextHostIsTriedUntilOneAnswers() {
        String port = ":" + StandInServer.PORT + "/";
        // Nothing listens on the first two hosts, so an answer proves the request went on past
        // each failure to the third.
        SDKAPI.getIns().updateServer(Arrays.asList("http://127.0.0.2" + port, "http://127.0.0.3" + port, "http://127.0.0.1" + port));
        // toBlocking().first() holds the test thread until the observable emits, so no looper
        // idling is needed; if every host failed, the error would be thrown here.
        JSONObject answer = ApiHelper.getInstance()
                .get(SDKWrapper.getInstance().getServer() + GameSdkServer.SERVER_TIME, new Bundle(), false, 0)
                .toBlocking().first();
        // The server wraps its code in a result object, so a missing result reads as code 0
        // through optInt and only the parsed code is checked.
        assertEquals(0, answer.optJSONObject("result").optInt("code"));
    }

    @Test
    public void desCodingRoundTrips() {
        // Mixes ASCII with Cyrillic, so multibyte UTF-8 must survive the round trip.
        String text = "google:1234 ключ";
        String coded = AlriTraUtil.desEncodeString(text);
        // The coded form must not carry the plain digits.
        assertFalse(coded.contains("1234"));
        assertEquals(text, AlriTraUtil.desDecodeString(coded));
        // DataManager's encrypt and decrypt must round-trip the same text too.
        assertEquals(text, DataManager.getInstance().decrypt(DataManager.getInstance().encrypt(text)));
    }

    @Test
    public void accountsAreSavedQueriedAndLoggedOut() throws Exception {
        // Parsed from JSON shaped like the server's answer; bindList adds a second account, r2,
        // with a phone number.
        LoginResult login = new LoginResult().parse(new JSONObject("{\"result\":{\"code\":0,\"userId\":\"r1\","
                + "\"token\":\"rt1\",\"bindList\":[{\"userId\":\"r2\",\"phone\":\"555\"}]}}"));
        LocalDataManager.getIns().saveLoginInfo(login);
        assertEquals("r1", LocalDataManager.getIns().getUserInfoWrapperByToken("rt1").getId());
        // The bound account is saved with its phone, read straight from Realm by phoneOf.
        assertEquals("555", phoneOf("r2"));

        // An account of the old store, not yet in Realm: inside logout's transaction,
        // DataManager's copy of it starts a transaction of its own, which waits for logout's.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(AlriTraDB.DB_NAME), null)) {
            // The row gives account r0 the token rt0 and the time "1", older than any time a real
            // login stores.
            old.execSQL("CREATE TABLE login_data (id TEXT, pwd TEXT, phone TEXT, token TEXT, time TEXT)");
            old.execSQL("INSERT INTO login_data VALUES (?, ?, ?, ?, ?)", new Object[]{"r0", "pw", "", "rt0", "1"});
        }
        // -9 is never a logout code, so it stays if the callback never runs.
        int[] code = {-9};
        LocalDataManager.getIns().logout(c -> code[0] = c);
        // Checked right after logout returns, so the callback must have run before logout
        // returned.
        assertEquals(0, code[0]);
        assertNull(LocalDataManager.getIns().getUserInfoWrapperByToken("rt1"));
        // The old store's account was copied into the new store with its password.
        assertEquals("pw", LocalDataManager.getIns().getUserInfoWrapperById("r0").getPwd());
        JSONArray all = new JSONArray(LocalDataManager.getIns().getLocalLoginData());
        for (int i = 0; i < all.length(); i++) {
            // Logout clears the token of every saved account, the migrated one included.
            assertTrue(all.getJSONObject(i).optString("token").isEmpty());
        }
        // Newest first: the old account's time (1) sorts last.
        assertEquals("r0", all.getJSONObject(all.length() - 1).getString("id"));
    }

    private static String phoneOf(String uid) {
        // Reads Realm directly; findFirst returns null if the account was never saved, and
        // getPhone then throws.
        LocalLoginData data = LocalDataManager.getIns().getRealm().where(LocalLoginData.class).equalTo("id", uid).findFirst();
        return data.getPhone();
    }
}
