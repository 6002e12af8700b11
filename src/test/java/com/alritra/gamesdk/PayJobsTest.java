/*
 * Runs the Play purchase flow end to end through UnityInterface's static entry points under
 * Robolectric, after each test logs in as the guest through LoginJobsTest's helpers. A test builds
 * a pay request as JSON, reads the SDK's answer with reply(), then polls PayServer's record for
 * that game order id until it reaches the expected status, running the main looper between polls.
 * StandInPlay.player decides whether Play pays, and paying() also puts Play's public key into the
 * app's metadata. Game records what the SDK hands over for delivery and either confirms at once or
 * holds the callback. The helpers are static so PayRulesTest reuses them, and the @After resets
 * the shared state they touch.
 */
package com.alritra.gamesdk;

import static com.alritra.gamesdk.LoginJobsTest.ok;
import static com.alritra.gamesdk.LoginJobsTest.reply;
import static com.alritra.gamesdk.LoginJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alritra.gamesdk.api.SDKAPI;
import com.alritra.sdk.sdk_inter_layer.interfaces.LocalDeliverListener;
import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;
import com.alritra.standin.PayServer;
import com.android.billingclient.api.StandInPlay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The Google Play pay jobs, called as Unity calls them, logged in as the device's guest. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    /** The game's local delivery listener: keeps what it is told; confirms when confirm is set. */
    static class Game implements LocalDeliverListener {
        /**
         * Each JSON the SDK handed over, in arrival order; a test that pays once reads entry 0.
         */
        final List<String> delivered = new ArrayList<>();
        /**
         * Held callbacks; a test later calls onConfirm on one of them to let that delivery finish.
         */
        final List<VerifyCallback> unconfirmed = new ArrayList<>();
        boolean confirm = true;

        @Override
        public void notifyDeliver(String json, VerifyCallback cb) {
            delivered.add(json);
            // Confirming at once lets the server order go on to delivered; holding the callback
            // leaves the purchase paid but not confirmed.
            if (confirm) {
                cb.onConfirm();
            } else {
                unconfirmed.add(cb);
            }
        }
    }

    @Before
    public void login() throws Exception {
        // The SDK is started first, then the guest login's answer is read and checked with
        // LoginJobsTest's user helper, so every test begins logged in.
        new LoginJobsTest().startSdk();
        UnityInterface.loginByType("hwGuest", "guest");
        user(reply());
    }

    @After
    public void unpaid() {
        // A null player is the state in which Play does not pay, which
        // payAndChargeAreCancelledWhenPlayIsNotPaid and aProductPlayDoesNotSellFailsThePay depend
        // on.
        StandInPlay.player = null;
        // PayRulesTest sets this shared counter; it goes back to zero so a later test's server
        // callbacks are not failed.
        PayServer.FAIL_CALLBACKS.set(0);
        SDKAPI.getIns().setLocalDeliverListener(null);
    }

    /** Play pays from now on, and the app trusts Play's key (its licence key setting). */
    static void paying() throws Exception {
        // The lambda answers true for every product, so any purchase started from here on is paid.
        StandInPlay.player = product -> true;
        Context app = RuntimeEnvironment.getApplication();
        // The key is written into the metadata bundle of the package info that Robolectric holds,
        // so later reads of the app's metadata see it under that name.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("ty_google_play_license_key", StandInPlay.publicKey());
    }

    /** Pays productId by Unity's pay, with a new game order id; that id. */
    static String pay(String method, String productId) {
        // A random id gives each pay its own server order, so orderOf never finds an order left by
        // an earlier pay.
        String gameOrderId = "g-" + UUID.randomUUID();
        // productId and gameOrderId are put into the JSON without escaping, so they must not
        // contain quotes or backslashes.
        String args = "{\"productId\":\"" + productId + "\",\"productName\":\"x\",\"productCount\":\"1\",\"gameId\":\"1001\","
                + "\"gameOrderId\":\"" + gameOrderId + "\",\"serverAppInfo\":\"s1\"}";
        // The method name picks the entry point and is also passed as the second argument to it.
        if (method.equals("charge")) {
            UnityInterface.charge(args, method);
        } else {
            UnityInterface.pay(args, method);
        }
        return gameOrderId;
    }

    /** The server's order for the game order id: its status once it is that, waiting up to 10 s. */
    static JSONObject order(String gameOrderId, String status) throws Exception {
        // The condition is false both while the server has no order and while its status differs,
        // so either case keeps polling until the deadline.
        waitFor(() -> PayServer.orderOf(gameOrderId) != null && new JSONObject(PayServer.orderOf(gameOrderId))
                .getString("status").equals(status));
        return new JSONObject(PayServer.orderOf(gameOrderId));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Idling runs the tasks queued on the main looper, and the sleep gives other threads
            // time before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is called once more, so a timeout fails with an assertion rather than
        // returning; it must therefore be safe to call again.
        assertTrue(condition.call());
    }

    static JSONArray thirdExtend(String action) throws Exception {
        // The action goes both into the JSON and as the second argument to thirdExtend.
        UnityInterface.thirdExtend("{\"action\":\"" + action + "\"}", action);
        String msg = ok(reply()).getString("msg");
        // msg holds either an array or a single object; wrapping an object, for example {"a":1}
        // into [{"a":1}], lets callers always use getJSONObject(0).
        return msg.startsWith("[") ? new JSONArray(msg) : new JSONArray().put(new JSONObject(msg));
    }

    @Test
    public void skuListHasThePlayProductsOfTheServersBillingPoints() throws Exception {
        // "skus" is passed as the name for this call's answer.
        UnityInterface.getSkuDetailList("skus");
        JSONArray skus = new JSONArray(ok(reply()).getString("msg"));
        // The server's billing points give exactly two Play products here.
        assertEquals(2, skus.length());
        for (int i = 0; i < skus.length(); i++) {
            JSONObject sku = skus.getJSONObject(i);
            // The Play id is the prefix plus the product id with underscores removed: gems_100
            // becomes com.alritra.game.gems100.
            assertEquals("com.alritra.game." + sku.getString("ourProductId").replace("_", ""), sku.getString("sku"));
            assertTrue(sku.getString("price").startsWith("$"));
        }
    }

    @Test
    public void payAndChargeAreCancelledWhenPlayIsNotPaid() throws Exception {
        // Both entry points are tried in turn, each with a new game order id, while player is
        // null.
        for (String method : new String[] {"pay", "charge"}) {
            String gameOrderId = pay(method, "gems_100");
            // A cancelled pay answers code -1, and the server keeps the order as cancelled with
            // info beginning "reason 1".
            assertEquals(-1, reply().getInt("code"));
            assertTrue(order(gameOrderId, "cancelled").getString("info").startsWith("reason 1"));
        }
    }

    @Test
    public void aPaidPurchaseIsVerifiedDeliveredByTheGameAndConsumed() throws Exception {
        paying();
        Game game = new Game();
        UnityInterface.setLocalDeliverListener(game);
        String gameOrderId = pay("pay", "gems_550");
        // ok() requires a success answer, and its msg is the paid order as JSON, carrying the
        // platform order id that the delivery must match.
        JSONObject paid = new JSONObject(ok(reply()).getString("msg"));
        // Game confirms at once, so the server order reaches delivered without further steps.
        order(gameOrderId, "delivered");
        assertEquals(1, game.delivered.size());
        JSONObject delivered = new JSONObject(game.delivered.get(0));
        assertEquals(paid.getString("platformOrderId"), delivered.getString("platformOrderId"));
        assertEquals("verify", delivered.getString("action"));
        // Each poll makes a new purchase query; an empty channel_order_list is how the consumed
        // purchase shows.
        waitFor(() -> thirdExtend("ACTION_QUERY_PURCHASE").getJSONObject(0).getJSONArray("channel_order_list").length() == 0);
    }

    @Test
    public void storeRegionIsThePlayAccountsCountry() throws Exception {
        UnityInterface.getStoreRegion("region");
        assertEquals("US", ok(reply()).getString("msg"));
    }

    @Test
    public void thirdExtendQueriesPurchasesOfficialShopAndSubscriptions() throws Exception {
        // Before anything is paid, the purchase query has no channel orders.
        assertEquals(0, thirdExtend("ACTION_QUERY_PURCHASE").getJSONObject(0).getJSONArray("channel_order_list").length());
        JSONObject shop = thirdExtend("ACTION_IS_SUPPORT_OFFICIAL_PAYMENT").getJSONObject(0);
        assertEquals("US", shop.getString("country"));
        assertTrue(shop.getBoolean("support"));
        JSONArray subs = thirdExtend("ACTION_GET_SUBS_SKU_DETAILS_LIST");
        assertEquals(2, subs.length());
        // The subscription list comes in a fixed order: vip_month first, and the second entry has
        // a monthly billing period.
        assertEquals("vip_month", subs.getJSONObject(0).getString("ourProductId"));
        assertEquals("P1M", subs.getJSONObject(1).getString("billingPeriod"));
    }

    @Test
    public void aProductPlayDoesNotSellFailsThePay() throws Exception {
        // paying() is not called here; the SDK answers code 1 with the "[Get Google SKU Fail]"
        // prefix, unlike the -1 of a cancelled payment, and the server still cancels the order.
        String gameOrderId = pay("pay", "gems_1200");
        JSONObject failed = reply();
        assertEquals(1, failed.getInt("code"));
        assertTrue(failed.getString("msg").startsWith("[Get Google SKU Fail]"));
        order(gameOrderId, "cancelled");
    }
}
