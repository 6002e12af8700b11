/*
 * Robolectric tests that pin the merge rules behind the extension calls. They cover how AppsFlyer
 * and Firebase combine common params with an event's own params, and how WeChat and Facebook share
 * content is built from the resource JSON that Unity passes. Each test marks a recorded list's
 * size and reads only the entries added after it, through since.
 */
package com.alritra.gamesdk;

import static com.alritra.gamesdk.ExtensionJobsTest.since;
import static com.alritra.gamesdk.LoginJobsTest.ok;
import static com.alritra.gamesdk.LoginJobsTest.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.alritra.growsdk.AppsflyerUninstallMeasureHelper;
import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;
import com.appsflyer.AppsFlyerLib;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The rules the extension jobs rest on: parameter merging and the share content built from Unity's JSON. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionRulesTest {
    @Before
    public void startSdk() throws Exception {
        // Starts the SDK the same way as the other extension tests.
        new GameSdkJobsTest().startSdk();
    }

    @Test
    public void appsFlyerCommonParamsAddUpAndTravelApartFromTheEventsValues() {
        int mark = AppsFlyerLib.sent.size();
        UnityInterface.setAppsFlyerCommonParam("{\"a\":\"1\",\"b\":\"2\"}");
        // Common params accumulate: the second call replaces only b, so a stays "1", b becomes
        // "3", and a non-empty device_id is added.
        UnityInterface.setAppsFlyerCommonParam("{\"b\":\"3\"}");
        UnityInterface.appsFlyerEventReport("win", "{\"b\":\"event\",\"c\":null}");
        Map<String, Object> event = since(AppsFlyerLib.sent, mark).get(0);
        Map<?, ?> custom = (Map<?, ?>) event.get("customData");
        assertEquals("1", custom.get("a"));
        assertEquals("3", custom.get("b"));
        assertFalse(((String) custom.get("device_id")).isEmpty());
        // The event's own b stays "event" in values, beside the common b, and a JSON null value
        // arrives as the string "null".
        assertEquals("event", ((Map<?, ?>) event.get("values")).get("b"));
        assertEquals("null", ((Map<?, ?>) event.get("values")).get("c"));
    }

    @Test
    public void firebaseEventsCarryTheCommonParamsAndTheirOwnWin() {
        int mark = FirebaseAnalytics.logged.size();
        UnityInterface.setFirebaseCommonParam("{\"a\":\"1\",\"b\":\"2\"}");
        UnityInterface.firebaseEventReport("win", "{\"b\":\"event\"}");
        UnityInterface.firebaseEventReport("lose", "{}");
        List<Map<String, Object>> logged = since(FirebaseAnalytics.logged, mark);
        Map<?, ?> win = (Map<?, ?>) logged.get(0).get("params");
        assertEquals("1", win.get("a"));
        // For Firebase the event's b wins over the common b. The next event, lose, still gets the
        // common "2", so the override leaves the common params unchanged.
        assertEquals("event", win.get("b"));
        assertEquals("2", ((Map<?, ?>) logged.get(1).get("params")).get("b"));
    }

    @Test
    public void weChatSharesAreBuiltFromUnitysResource() throws Exception {
        int mark = WXAPIFactory.shared.size();
        UnityInterface.share("{\"channel\":\"wx\",\"resource\":{\"type\":\"link\",\"url\":\"https://example.com/i\",\"des\":\"Join\","
                + "\"picRes\":\"12\",\"extra\":{\"target\":\"1\"}}}", "link");
        ok(reply());
        UnityInterface.share("{\"channel\":\"wx\",\"resource\":{\"type\":\"miniData\",\"appId\":\"gh_1\",\"miniPath\":\"pages/a\","
                + "\"miniProgramType\":2,\"picResPath\":\"/t.png\"}}", "mini");
        ok(reply());
        List<Object[]> shared = since(WXAPIFactory.shared, mark);
        Map<?, ?> link = (Map<?, ?>) shared.get(0)[1];
        assertEquals("https://example.com/i", link.get("webpageUrl"));
        assertEquals("Join", link.get("description"));
        // picRes "12" becomes the integer thumbRes 12, and extra.target "1" appears as 1 in the
        // third recorded slot; the mini share, which has no extra, gives 0 there.
        assertEquals(12, link.get("thumbRes"));
        assertEquals(1, shared.get(0)[2]);
        Map<?, ?> mini = (Map<?, ?>) shared.get(1)[1];
        // For a mini program, appId is sent as userName and picResPath as thumbPath, and
        // miniProgramType 2 is expected as miniprogramType 0.
        assertEquals("gh_1", mini.get("userName"));
        assertEquals(0, mini.get("miniprogramType"));
        assertEquals("/t.png", mini.get("thumbPath"));
        assertEquals(0, shared.get(1)[2]);
    }

    @Test
    public void facebookSharesMergeExtraAndBuildTheirPhotos() throws Exception {
        int mark = ShareDialog.posted.size();
        UnityInterface.share("{\"channel\":\"facebook\",\"resource\":{\"type\":\"image\",\"hashtag\":\"#a\",\"extra\":{\"hashtag\":\"#b\"},"
                + "\"linkUrl\":\"https://example.com/i\",\"photos\":[{\"path\":\"https://example.com/1.png\",\"caption\":\"one\"},"
                + "{\"caption\":\"no path\"},{\"path\":\"https://example.com/2.png\",\"userGenerated\":\"true\"}]}}", "fb");
        ok(reply());
        // The first photo with a path becomes the media, with its caption. The photo without a
        // path is dropped, so one other photo remains. userGenerated "true" turns into boolean
        // true, and the hashtag in extra replaces the resource's own.
        ShareContent content = since(ShareDialog.posted, mark).get(0);
        assertEquals("image", content.type);
        assertEquals(Uri.parse("https://example.com/1.png"), content.media);
        assertEquals("one", content.fields.get("caption"));
        assertEquals("#b", content.fields.get("hashTag"));
        List<?> others = (List<?>) content.fields.get("otherPhotos");
        assertEquals(1, others.size());
        assertEquals(true, ((ShareContent) others.get(0)).fields.get("userGenerated"));
        UnityInterface.share("{\"channel\":\"facebook\",\"resource\":{\"type\":\"image\",\"photos\":[{\"path\":\"/no/such.png\"}]}}", "missing");
        // A local photo path that does not exist fails the share with code 1001 and the path in
        // the message.
        assertEquals("errorCode:1001, errorMsg:no file /no/such.png", reply().getString("msg"));
    }

    @Test
    public void pushTokensReachAppsFlyerWhenTheManifestAsks() {
        int mark = AppsFlyerLib.sent.size();
        AppsflyerUninstallMeasureHelper.onNewToken("fcm-token", RuntimeEnvironment.getApplication());
        Map<String, Object> sent = since(AppsFlyerLib.sent, mark).get(0);
        // A new push token reaches AppsFlyer as an uninstallToken entry carrying the token.
        assertEquals("uninstallToken", sent.get("type"));
        assertEquals("fcm-token", ((Map<?, ?>) sent.get("values")).get("token"));
    }
}
