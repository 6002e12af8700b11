/*
 * Checks the bookkeeping behind the pay jobs, reusing PayJobsTest's login, reset and static
 * helpers. sp2 reloads HwGooglePlay's inventory and returns its purchase map keyed by purchase
 * token, so a test can see a paid purchase held while the game has not confirmed it and gone once
 * it is consumed. The tests hold a purchase unconfirmed, rebuild the activity and log in again to
 * get a redelivery, fail the server callback a set number of times through
 * PayServer.FAIL_CALLBACKS, and buy a subscription twice through SDKAPI.payNew.
 */
package com.alritra.gamesdk;

import static com.alritra.gamesdk.LoginJobsTest.ok;
import static com.alritra.gamesdk.LoginJobsTest.reply;
import static com.alritra.gamesdk.LoginJobsTest.user;
import static com.alritra.gamesdk.PayJobsTest.order;
import static com.alritra.gamesdk.PayJobsTest.pay;
import static com.alritra.gamesdk.PayJobsTest.paying;
import static com.alritra.gamesdk.PayJobsTest.thirdExtend;
import static com.alritra.gamesdk.PayJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alritra.gamecenter.android.third.HwGooglePlay;
import com.alritra.gamecenter.android.third.hwgoogleplay.CachePurchase;
import com.alritra.gamesdk.api.SDKAPI;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.pay.model.PayType;
import com.alritra.sdk.Activity;
import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;
import com.alritra.standin.PayServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The rules under the pay jobs: the purchase caches, redelivery, the callback's retries, subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    /**
     * The instance only gives access to PayJobsTest's non-static login and unpaid, so both classes
     * share one setup and one reset.
     */
    private final PayJobsTest jobs = new PayJobsTest();

    @Before
    public void login() throws Exception {
        jobs.login();
    }

    @After
    public void unpaid() {
        jobs.unpaid();
    }

    /** SP2 as saved: paid purchases not yet consumed, by purchase token. */
    private static Map<String, CachePurchase> sp2() {
        // The inventory is reloaded before each read, so every waitFor poll sees the cache as it
        // stands at that moment.
        HwGooglePlay.refreshInventory();
        return HwGooglePlay.inventoryNew.getmPurchaseMap();
    }

    @Test
    public void aPaidPurchaseStaysInTheCacheUntilTheGameConfirmsIt() throws Exception {
        paying();
        PayJobsTest.Game game = new PayJobsTest.Game();
        // Holding the callback keeps the purchase unconfirmed, and so unconsumed, until the test
        // confirms it.
        game.confirm = false;
        UnityInterface.setLocalDeliverListener(game);
        String gameOrderId = pay("pay", "gems_100");
        String orderId = new JSONObject(ok(reply()).getString("msg")).getString("platformOrderId");
        // Waiting until the game holds the callback makes sure the SDK has handed the purchase
        // over before the cache is read.
        waitFor(() -> game.unconfirmed.size() == 1);
        // Only one purchase is expected, so the first map entry is the one just paid.
        CachePurchase kept = sp2().values().iterator().next();
        assertEquals(orderId, kept.getPlatformOrderId());
        // The developer payload carries the game order id, which ties the cached purchase to the
        // server order.
        assertEquals(gameOrderId, kept.getDeveloperPayload());
        assertTrue(kept.getPurchaseData().contains("\"purchaseState\":0"));
        // While the game has not confirmed, the server order stays at paid rather than delivered.
        assertEquals("paid", order(gameOrderId, "paid").getString("status"));
        // Confirming now lets the order reach delivered and the purchase be consumed, which
        // empties the cache.
        game.unconfirmed.get(0).onConfirm();
        order(gameOrderId, "delivered");
        waitFor(() -> sp2().isEmpty());
    }

    @Test
    public void anUnconsumedPurchaseIsRedeliveredAtTheNextStart() throws Exception {
        paying();
        PayJobsTest.Game game = new PayJobsTest.Game();
        game.confirm = false;
        UnityInterface.setLocalDeliverListener(game);
        String gameOrderId = pay("pay", "gems_100");
        ok(reply());
        waitFor(() -> game.unconfirmed.size() == 1);
        // The game ends before it granted the gems; it starts again and logs in.
        Robolectric.buildActivity(Activity.class).setup();
        PayJobsTest.Game again = new PayJobsTest.Game();
        UnityInterface.setLocalDeliverListener(again);
        UnityInterface.loginByType("hwGuest", "guest");
        user(reply());
        waitFor(() -> !again.delivered.isEmpty());
        // A purchase found again at start is handed over with action "redelivery", where a fresh
        // pay gives "verify".
        assertEquals("redelivery", new JSONObject(again.delivered.get(0)).getString("action"));
        order(gameOrderId, "delivered");
        // Both the local cache and the purchase query must be empty before the test ends.
        waitFor(() -> sp2().isEmpty() && thirdExtend("ACTION_QUERY_PURCHASE").getJSONObject(0)
                .getJSONArray("channel_order_list").length() == 0);
    }

    @Test
    public void theServerCallbackIsRetriedUntilItIsAnswered() throws Exception {
        paying();
        // The server fails its next five callbacks, counting this down by one for each failure.
        PayServer.FAIL_CALLBACKS.set(5);
        String gameOrderId = pay("pay", "gems_550");
        // The answer already says delivered and the counter is at zero, so all five failures were
        // used up before pay answered.
        assertEquals("delivered", new JSONObject(ok(reply()).getString("msg")).getString("status"));
        assertEquals(0, PayServer.FAIL_CALLBACKS.get());
        waitFor(() -> sp2().isEmpty());
        order(gameOrderId, "delivered");
    }

    @Test
    public void aSubscriptionIsPaidByItsOfferAndNeverConsumed() throws Exception {
        paying();
        // The callback's code and msg land here; null means no answer yet, and it is reset at the
        // start of each round.
        AtomicReference<Object[]> result = new AtomicReference<>();
        // Two rounds of the same product: the first must answer code 0 and the second code 1.
        for (int i = 0; i < 2; i++) {
            PayEventData.PayData payData = new PayEventData.PayData();
            payData.payReq = new PayEventData.PayReq();
            payData.payReq.prodId = "vip_month";
            payData.payReq.prodCount = "1";
            // appInfo differs per round (vip-0, vip-1) and is the key the server order is looked
            // up by afterwards.
            payData.payReq.appInfo = "vip-" + i;
            payData.payReq.productType = PayEventData.ProductType.SUBS;
            payData.payReq.offerToken = "vip-monthly-trial-7d";
            payData.payReq.extra = new HashMap<>();
            PayType type = new PayType();
            type.paytype = "googleiab.global.app.sub";
            result.set(null);
            SDKAPI.getIns().payNew(payData, type, (code, msg) -> result.set(new Object[] {code, msg}));
            waitFor(() -> result.get() != null);
            assertEquals(i == 0 ? 0 : 1, result.get()[0]);
        }
        // Only the first round's order exists as delivered; the second was refused before it was
        // paid.
        assertEquals("delivered", new JSONObject(PayServer.orderOf("vip-0")).getString("status"));
        // Play keeps the subscription: a second one is refused as already owned.
        assertTrue(String.valueOf(result.get()[1]).contains("item already owned"));
    }
}
