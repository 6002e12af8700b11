/*
 * Drives real-name certification through UnityInterface the way Unity would call it. Before each
 * test it starts the SDK through LoginJobsTest and logs in with Google under a random address, so
 * each test runs as a new player, and it keeps that player's userId from the first Unity reply.
 * Certification calls report through a callback into mResults, while Unity's messages go into
 * mReplies. The private await idles the main looper, answers screens and drains Unity messages
 * until the watched list grows. After each test the account property and the two common params are
 * cleared again.
 */
package com.alritra.sdk.sdk_inter_survey_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alritra.gamesdk.LoginJobsTest;
import com.alritra.host.UnityHost;
import com.alritra.sdk.sdk_inter_layer.TyCommonParams;
import com.alritra.sdk.sdk_inter_layer.interfaces.SurveyInterface;
import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/** Real-name certification as Unity calls it, each test as a new player. */
@RunWith(RobolectricTestRunner.class)
public class CertificationJobsTest {
    /**
     * Well-formed ids shared by the tests: ADULT certifies as an adult, and MINOR, which ends in
     * the check character X, certifies as a minor.
     */
    static final String ADULT = "110101199001011237";
    static final String MINOR = "11010120150101002X";
    /**
     * mReplies holds the payload (third element) of every message Unity receives during any await,
     * and mResults holds "code msg" strings from SurveyInterface.Result callbacks.
     */
    private final List<String> mReplies = new ArrayList<>();
    private final List<String> mResults = new ArrayList<>();
    private String mUser;

    /** Logged in as a new Google player. */
    @Before
    public void login() throws Exception {
        new LoginJobsTest().startSdk();
        // A random address per test keeps a player's certification from carrying over into the
        // next test.
        System.setProperty("standin.google.account", UUID.randomUUID() + "@example.com");
        UnityInterface.loginByType("hwGoogle", "login");
        await(mReplies, 1);
        // The reply's msg field is itself a JSON string, so it is parsed twice to reach
        // result.userId, the id getCertificationInfo is expected to report.
        mUser = new JSONObject(new JSONObject(mReplies.get(0)).getString("msg")).getJSONObject("result").getString("userId");
    }

    @After
    public void defaults() {
        System.clearProperty("standin.google.account");
        // Null resets the two properties that the first test sets, so a later test does not start
        // with certification enabled.
        TyCommonParams.getInstance().setProperties("isNational", null);
        TyCommonParams.getInstance().setProperties("ty_custom_enable_survey", null);
    }

    /** Runs the main looper, screens answering and Unity's replies kept, until list has n items. */
    private void await(List<String> list, int n) throws Exception {
        // Gives up after 5 s of real time, and the assertEquals then fails with the size reached
        // rather than hanging; Unity messages are collected whichever list is watched.
        long end = System.currentTimeMillis() + 5000;
        while (list.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Screens on Unity's current activity are answered each round, so a call that shows
            // one can finish.
            UnityHost.answerScreens(UnityPlayer.currentActivity);
            for (String[] m : UnityPlayer.takeMessages()) {
                mReplies.add(m[2]);
            }
            Thread.sleep(10);
        }
        assertEquals(n, list.size());
    }

    /** The result of a call, "code msg". */
    private String result(Consumer<SurveyInterface.Result> call) throws Exception {
        // The index is taken before the call, so the result returned is the one this call
        // appended, even when earlier results are still in the list.
        int n = mResults.size();
        call.accept((code, msg) -> mResults.add(code + " " + msg));
        await(mResults, n + 1);
        return mResults.get(n);
    }

    private String certificate(String id, String name) throws Exception {
        // The JSON is built by concatenation, so id and name must hold no quotes or backslashes.
        return result(r -> UnityInterface.certificate("{\"citizenId\":\"" + id + "\",\"citizenName\":\"" + name + "\"}", r));
    }

    @Test
    public void certifiesTheUserKeepsItsInfoAndTellsEachChange() throws Exception {
        List<String> changes = new ArrayList<>();
        // Each certification-info change is collected. The refresh gives the first change, for the
        // uncertified player, changes.get(1) follows the adult certification, and changes.get(2)
        // follows the re-certification.
        UnityInterface.setCertificationListener(changes::add);
        UnityInterface.refreshCertificate();
        await(changes, 1);
        assertEquals("{\"userId\":\"" + mUser + "\",\"certified\":false}", UnityInterface.getCertificationInfo());

        // An id that fails validation gets 13002. Once the player is certified, a second
        // certificate call gets 13005, whatever the id.
        assertEquals("13002 not a valid resident id", certificate("110101199001011238", "Li Lei"));
        String result = certificate(ADULT, "Li Lei");
        // On success the message is the same JSON that getCertificationInfo returns afterwards.
        assertEquals("0 " + UnityInterface.getCertificationInfo(), result);
        JSONObject info = new JSONObject(changes.get(1));
        assertTrue(info.getBoolean("adult"));
        assertEquals(LocalDate.now().getYear() - 1990, info.getInt("age"));
        assertEquals("13005 already certified", certificate(MINOR, "Han Meimei"));

        // reCertificate takes the old id and name along with the new ones, and afterwards the info
        // reports a minor.
        result = result(r -> UnityInterface.reCertificate("{\"oldId\":\"" + ADULT + "\",\"oldName\":\"Li Lei\",\"citizenId\":\""
                + MINOR + "\",\"citizenName\":\"Han Meimei\"}", r));
        assertEquals("0 " + changes.get(2), result);
        assertFalse(new JSONObject(UnityInterface.getCertificationInfo()).getBoolean("adult"));
        // A refresh with nothing changed must not add a change: after 300 ms and an idle the list
        // still holds 3.
        UnityInterface.refreshCertificate();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, changes.size());

        // The answer is a string, and it is "true" only once both ty_custom_enable_survey and
        // isNational are "true"; the survey flag alone still gives "false".
        assertEquals("false", UnityInterface.isCertificationEnable());
        TyCommonParams.getInstance().setProperties("ty_custom_enable_survey", "true");
        assertEquals("false", UnityInterface.isCertificationEnable());
        TyCommonParams.getInstance().setProperties("isNational", "true");
        assertEquals("true", UnityInterface.isCertificationEnable());
    }

    @Test
    public void onlyAResidentIdWithItsDateAndCheckCharacterCertifies() throws Exception {
        // Each id breaks the length, date or check-character rule and must get 13002. The id is
        // passed as the assertion message, so a failure names it.
        for (String id : new String[]{"11010119900101123", "1101011990010112370", "110101199001011238",
                "110101199002301236", "110101209901011239", "1101011990010112X7"}) {
            assertEquals(id, "13002 not a valid resident id", certificate(id, "Li Lei"));
        }
        // A lower-case x as the check character is accepted too.
        assertTrue(certificate(MINOR.toLowerCase(), "Han Meimei").startsWith("0 "));
    }
}
