package com.alritra.standin;

import com.android.billingclient.api.StandInPlay;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the game SDK server's pay side: the game's products and their Google Play billing
 * points (Play's product id: the app's package name, a dot, the product's name there), orders
 * (in memory) from placing to payment, delivery, cancel and the use of what was delivered, and
 * the official web shop's countries. A Play purchase counts as paid once Play vouches for it
 * (StandInPlay.verify, as Google's servers answer a purchase lookup). A paid order is delivered
 * to the game server when a purchase report comes from an app without local delivery (gameMode
 * 2), else by the game itself, which reports it (gameMode 1: client/delivery). Answers
 * {"result":{"code":0,...}} or {"result":{"code":c,"info":why}}: 30001 unknown product, 30002
 * no user, 30003 pay type not the product's, 30004 no such order of the user, 30005 order already
 * paid, 30006 not that much left, 30011 purchase not vouched for by Play, 30012 order paid by
 * another purchase, 30013 purchase of another product, 30021 token not the user's, 30022 order
 * not paid, 30023 no order named.
 */
public final class PayServer {
    private static final String PAY = "open/v4/pay/";
    private static final String INAPP = "googleiab.global.app";
    private static final String SUBS = "googleiab.global.app.sub";
    /** Our product id, name, price (USD), name at Play, subscription. */
    private static final String[][] PRODUCTS = {
        {"gems_100", "100 Gems", "0.99", "gems100", ""},
        {"gems_550", "550 Gems", "4.99", "gems550", ""},
        {"gems_1200", "1200 Gems", "9.99", "gems1200", ""},
        {"vip_month", "VIP Monthly", "4.99", "vip", "subs"},
    };
    private static final String[] SHOP_COUNTRIES = {"US", "CA", "GB", "DE", "FR", "AU", "JP", "KR"};
    private static final Map<String, Order> ORDERS = new LinkedHashMap<>();
    private static final Map<String, Integer> STOCK = new HashMap<>();
    private static int sNextOrder = 1;
    /** The next n purchase callbacks fail with HTTP 500 (tests of the client's retries). */
    public static final AtomicInteger FAIL_CALLBACKS = new AtomicInteger();

    private static final class Order {
        final String id = String.format("GP%08d", sNextOrder++);
        String userId;
        String prodId;
        String sku;
        String paytype;
        String gameOrderId;
        int count;
        String status = "created";
        String token;
        String why;
    }

    /** The latest order for that game order id, as queryOrder shows it; null when there is none. */
    public static synchronized String orderOf(String gameOrderId) throws Exception {
        Order latest = null;
        for (Order o : ORDERS.values()) {
            latest = gameOrderId.equals(o.gameOrderId) ? o : latest;
        }
        return latest == null ? null : view(latest).toString();
    }

    private interface Handler {
        JSONObject answer(Map<String, String> p) throws Exception;
    }

    private PayServer() {
    }

    public static void install() {
        on("open/v4/pay/querygoogleBillings", PayServer::billingPoints);
        on(PAY + "getPaytype", PayServer::paytype);
        on(PAY + "getOrderInfo", PayServer::placeOrder);
        on(PAY + "cancelOrder", PayServer::cancelOrder);
        on(PAY + "queryOrder", PayServer::queryOrder);
        on(PAY + "consumeDiamond", PayServer::consume);
        on(PAY + "officialPaymentConfig", PayServer::officialShop);
        on("open/ve/pay/googleiab/app/callback", PayServer::purchased);
        on("open/ve/pay/googleiabsub/callback", PayServer::purchased);
        on("open/v4/pay/order", PayServer::purchased);
        on("open/v4/order/client/delivery", PayServer::clientDelivery);
    }

    private static void on(String path, Handler handler) {
        StandInServer.register(path, (query, body) -> {
            if (path.contains("callback") || path.endsWith("pay/order")) {
                if (FAIL_CALLBACKS.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                    throw new IllegalStateException("refused (test)");
                }
            }
            synchronized (PayServer.class) {
                Map<String, String> p = params(query);
                p.putAll(params(body));
                return handler.answer(p).toString();
            }
        });
    }

    /** The form's fields; of a name given twice, the first. */
    private static Map<String, String> params(String form) {
        Map<String, String> p = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static JSONObject fail(int code, String info) throws Exception {
        return new JSONObject().put("result", new JSONObject().put("code", code).put("info", info));
    }

    private static JSONObject ok(JSONObject result) throws Exception {
        return new JSONObject().put("result", result.put("code", 0));
    }

    private static String[] product(String prodId) {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(prodId)) {
                return product;
            }
        }
        return null;
    }

    /** Our product ids to Play's, one-time products and subscriptions apart. */
    private static JSONObject billingPoints(Map<String, String> p) throws Exception {
        String pkg = p.getOrDefault("packageName", "");
        if (pkg.isEmpty()) {
            return fail(30001, "no package name");
        }
        JSONObject inapp = new JSONObject();
        JSONObject subs = new JSONObject();
        for (String[] product : PRODUCTS) {
            (product[4].isEmpty() ? inapp : subs).put(product[0], pkg + "." + product[3]);
        }
        return ok(new JSONObject().put("billing_point", inapp).put("subs_billing_point", subs));
    }

    /** The product as the server prices it, and the pay types it is sold by. */
    private static JSONObject paytype(Map<String, String> p) throws Exception {
        String[] product = product(p.get("prodId"));
        if (product == null) {
            return fail(30001, "unknown product " + p.get("prodId"));
        }
        if (p.getOrDefault("userId", "").isEmpty()) {
            return fail(30002, "no user");
        }
        JSONObject types = new JSONObject();
        return ok(new JSONObject().put("prodId", product[0]).put("prodName", product[1]).put("prodPrice", product[2])
                .put("displayPrice", "$" + product[2]).put("prodCount", p.getOrDefault("prodCount", "1"))
                .put("types", new JSONArray().put(types.put("paytype", product[4].isEmpty() ? INAPP : SUBS))));
    }

    private static JSONObject placeOrder(Map<String, String> p) throws Exception {
        String[] product = product(p.get("prodId"));
        if (product == null) {
            return fail(30001, "unknown product " + p.get("prodId"));
        }
        if (p.getOrDefault("userId", "").isEmpty()) {
            return fail(30002, "no user");
        }
        if (!(product[4].isEmpty() ? INAPP : SUBS).equals(p.get("paytype"))) {
            return fail(30003, p.get("paytype") + " does not sell " + product[0]);
        }
        Order o = newOrder(p, product, p.getOrDefault("packageName", ""));
        return ok(new JSONObject().put("platformOrderId", o.id).put("prodId", o.prodId)
                .put("chargeData", new JSONObject().put("orderGoogleIABCode", o.sku).put("prodPrice", product[2])));
    }

    private static Order newOrder(Map<String, String> p, String[] product, String pkg) {
        Order o = new Order();
        o.userId = p.get("userId");
        o.prodId = product[0];
        o.sku = pkg + "." + product[3];
        o.paytype = p.getOrDefault("paytype", p.get("chargeType"));
        o.gameOrderId = p.get("prodOrderId");
        o.count = Integer.parseInt(p.getOrDefault("prodCount", "1"));
        ORDERS.put(o.id, o);
        return o;
    }

    /** The user's order of that id; null when there is none. */
    private static Order order(String id, String userId) {
        Order o = ORDERS.get(id == null ? "" : id);
        return o != null && o.userId.equals(userId) ? o : null;
    }

    private static JSONObject cancelOrder(Map<String, String> p) throws Exception {
        Order o = order(p.get("orderId"), p.get("userId"));
        if (o == null) {
            return fail(30004, "no order " + p.get("orderId"));
        }
        if (!o.status.equals("created") && !o.status.equals("cancelled")) {
            return fail(30005, "order " + o.id + " is " + o.status);
        }
        o.status = "cancelled";
        o.why = "reason " + p.get("reason") + ": " + p.get("errInfo");
        return ok(view(o));
    }

    private static JSONObject view(Order o) throws Exception {
        return new JSONObject().put("platformOrderId", o.id).put("prodId", o.prodId).put("prodCount", o.count)
                .put("status", o.status).putOpt("info", o.why);
    }

    private static JSONObject queryOrder(Map<String, String> p) throws Exception {
        Order o = order(p.get("platformOrderId"), p.get("userId"));
        return o == null ? fail(30004, "no order " + p.get("platformOrderId")) : ok(view(o));
    }

    /** Uses count of a delivered product. */
    private static JSONObject consume(Map<String, String> p) throws Exception {
        String key = p.get("userId") + "|" + p.get("prodId");
        int count = Integer.parseInt(p.getOrDefault("prodCount", "1"));
        int left = STOCK.getOrDefault(key, 0);
        if (left < count) {
            return fail(30006, "only " + left + " of " + p.get("prodId") + " left");
        }
        STOCK.put(key, left - count);
        return ok(new JSONObject().put("prodId", p.get("prodId")).put("left", left - count));
    }

    private static void deliver(Order o, String by) {
        o.status = "delivered";
        STOCK.merge(o.userId + "|" + o.prodId, o.count, Integer::sum);
        System.out.println("server: order " + o.id + " (" + o.count + " " + o.prodId + " for " + o.userId
                + ") delivered by " + by);
    }

    /**
     * A Play purchase reported by the app: the order it pays (the one named, else the one its
     * token paid before, else a new one from the report: a v3 order or a purchase with no order
     * kept on the device) becomes paid, and is delivered now unless the game delivers it itself.
     */
    private static JSONObject purchased(Map<String, String> p) throws Exception {
        String data = p.get("purchaseData");
        if (!StandInPlay.verify(data, p.get("dataSignature"))) {
            return fail(30011, "Play does not vouch for this purchase");
        }
        JSONObject purchase = new JSONObject(data);
        String token = purchase.optString("purchaseToken");
        Order o = order(p.get("platformOrderId"), p.get("userId"));
        for (Order known : ORDERS.values()) {
            if (o == null && token.equals(known.token)) {
                o = known;
            }
        }
        String pkg = purchase.optString("packageName");
        String sku = purchase.optString("productId");
        if (o == null) {
            String[] product = product(p.get("prodId"));
            for (String[] known : PRODUCTS) {
                product = product == null && sku.equals(pkg + "." + known[3]) ? known : product;
            }
            if (product == null || p.getOrDefault("userId", "").isEmpty()) {
                return fail(30004, "no order for this purchase");
            }
            o = newOrder(p, product, pkg);
        }
        if (o.token != null && !o.token.equals(token)) {
            return fail(30012, "order " + o.id + " was paid by another purchase");
        }
        if (!o.sku.equals(sku)) {
            return fail(30013, "purchase of " + sku + ", order of " + o.sku);
        }
        if (o.token == null) {
            o.token = token;
            o.status = "paid";
        }
        if (o.status.equals("paid") && !"1".equals(p.get("gameMode"))) {
            deliver(o, "the server (" + p.get("action") + ")");
        }
        return ok(view(o).put("action", p.get("action")));
    }

    /** The game delivered the orders named (orderlist, or the purchase's): they become delivered. */
    private static JSONObject clientDelivery(Map<String, String> p) throws Exception {
        String[] jwt = p.getOrDefault("jwttoken", "").split("\\.");
        String uid = jwt.length < 2 ? "" : new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]),
                StandardCharsets.UTF_8)).optString("uid");
        if (uid.isEmpty() || !uid.equals(p.get("userId"))) {
            return fail(30021, "token not the user's");
        }
        String ids = p.getOrDefault("orderlist", "");
        if (ids.isEmpty() && p.containsKey("purchaseData")) {
            String token = new JSONObject(p.get("purchaseData")).optString("purchaseToken");
            for (Order known : ORDERS.values()) {
                ids = token.equals(known.token) ? known.id : ids;
            }
        }
        if (ids.isEmpty()) {
            return fail(30023, "no order named");
        }
        int delivered = 0;
        for (String id : ids.split(",")) {
            Order o = order(id.trim(), uid);
            if (o == null) {
                return fail(30004, "no order " + id);
            }
            if (o.status.equals("paid")) {
                deliver(o, "the game");
                delivered++;
            } else if (!o.status.equals("delivered")) {
                return fail(30022, "order " + o.id + " is " + o.status);
            }
        }
        return ok(new JSONObject().put("info", "delivered " + delivered + " order(s)"));
    }

    /** Whether the official web shop sells in the country, and its page. */
    private static JSONObject officialShop(Map<String, String> p) throws Exception {
        String country = p.getOrDefault("country", "").toUpperCase();
        boolean open = Arrays.asList(SHOP_COUNTRIES).contains(country);
        return ok(new JSONObject().put("country", country).put("support", open)
                .put("url", open ? "http://127.0.0.1:" + StandInServer.PORT + "/shop/" + country.toLowerCase() : ""));
    }
}
