/*
 * Connects the game SDK's payment requests to Google Play Billing. It loads a server map from game
 * product ids to Google product ids, queries product details, and launches in-app or subscription
 * purchases. Each bought purchase goes to the SDK server, then to an app-side delivery listener if
 * one is registered, and is finally consumed. BillingManager reports back through the
 * BillingUpdatesListener callbacks for setup, purchase updates, consumption and purchase queries.
 * Two SharedPreferences caches, one keyed by product id and one by purchase token, let paid but
 * undelivered purchases be sent again later. init must run first, because getCountryCode and
 * command use the objects it creates without null checks.
 */
package com.alritra.gamecenter.android.third;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alritra.gamecenter.android.third.hwgoogleplay.BillingManager;
import com.alritra.gamecenter.android.third.hwgoogleplay.BillingManagerProxy;
import com.alritra.gamecenter.android.third.hwgoogleplay.BillingManagerSubsProxy;
import com.alritra.gamecenter.android.third.hwgoogleplay.CachePurchase;
import com.alritra.gamecenter.android.third.hwgoogleplay.GAReporter;
import com.alritra.gamecenter.android.third.hwgoogleplay.GoogleLocalDeliverParameter;
import com.alritra.gamecenter.android.third.hwgoogleplay.HwGooglePlayApiManager;
import com.alritra.gamecenter.android.third.hwgoogleplay.Inventory;
import com.alritra.gamecenter.android.third.hwgoogleplay.InventoryNew;
import com.alritra.gamecenter.android.third.hwgoogleplay.OurSkuDetails;
import com.alritra.gamecenter.android.third.hwgoogleplay.PurchaseVerifier;
import com.alritra.gamecenter.android.third.hwgoogleplay.TYOfficialPayment;
import com.alritra.gamecenter.android.third.hwgoogleplay.TestUtil;
import com.alritra.gamecenter.android.third.hwgoogleplay.Utils;
import com.alritra.gamecenter.android.thirdSDK.HwGooglePlaySDK;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.ApiResult;
import com.alritra.gamesdk.event.EventBus;
import com.alritra.gamesdk.event.EventHandler;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.login.model.data.LoginInfo;
import com.alritra.gamesdk.pay.LocalDeliverListener;
import com.alritra.gamesdk.pay.LocalDeliverManager;
import com.alritra.gamesdk.util.ActionRecord;
import com.alritra.gamesdk.util.QueryOrder;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.AlriTraUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Holds one pay request at a time, guarded by a pay lock that releases itself after 60 seconds.
 * The game product id maps and the two inventories are static, so every instance shares them. The
 * billing manager, the server API manager and the purchase-token set belong to each instance.
 */
public class HwGooglePlay implements BillingManager.BillingUpdatesListener {

    /**
     * Cache of purchases looked up by the first Google product id of a purchase. It is reloaded
     * from the SharedPreferences file whose key is the empty string each time refreshInventory
     * runs.
     */
    public static Inventory inventory;
    /**
     * Cache of purchases keyed by purchase token and persisted under PAY_AFTER_SP.
     * onPurchasesUpdated adds an entry before the server is told, dealWithSP2 removes it after
     * delivery, and onQueryPurchasesFinished re-sends whatever is left.
     */
    public static InventoryNew inventoryNew;
    /**
     * Passed to the in-app product detail query. initPayType resets it on every init and switches
     * it when HwGooglePlaySDK.sEnableV4 is set.
     */
    public static String payType = "googleiab.v3";
    public static String subsPayType = "googleiab.global.app.sub";
    /**
     * Suffix appended to the package name to form the SharedPreferences file that backs
     * inventoryNew.
     */
    private static final String PAY_AFTER_SP = "pay_after_sp";


    /**
     * Null until init runs. thirdSDKPay, the detail queries and queryPurchase check for null, but
     * getCountryCode and consumeGooglePurchase call it directly.
     */
    private BillingManager billingManager;
    private Activity mActivity;
    /**
     * Server API wrapper. getGoogleBillings, notifyServer and notifyClientDelivery each return an
     * rx Observable that this class subscribes to.
     */
    private HwGooglePlayApiManager mManager;

    /**
     * The action names below are matched against the "action" field of the JSON string given to
     * command.
     */
    private static final String ACTION_IS_SUPPORT_OFFICIAL_PAYMENT = "ACTION_IS_SUPPORT_OFFICIAL_PAYMENT";
    private static final String ACTION_GET_APP_STORE_COUNTRY = "ACTION_GET_APP_STORE_COUNTRY";
    private static final String ACTION_GET_SKU_DETAILS_LIST = "ACTION_GET_SKU_DETAILS_LIST";
    private static final String ACTION_QUERY_PURCHASE = "ACTION_QUERY_PURCHASE";
    //新增订阅相关点
    private static final String ACTION_GET_SUBS_SKU_DETAILS_LIST = "ACTION_GET_SUBS_SKU_DETAILS_LIST";

    private TYOfficialPayment tyOfficialPayment;
    /**
     * Set by command for the two SKU list actions. onBillingSetupFinished reports to it only when
     * the request code is 1117.
     */
    private SDKCallBack.Extend commandCallback;
    /**
     * Stored when the game asks for ACTION_QUERY_PURCHASE and answered in notifyGameIfNeeded once
     * the matching 1115 query returns. It is never cleared, so later 1115 results reach the same
     * callback.
     */
    private SDKCallBack.Extend gameQueryPurchaseCallback;

    /**
     * Maps game product id to Google product id, parsed from "billing_point". A null value means
     * no fetch has succeeded yet, and refreshGoogleSkusAndAllInAppSkusDetails uses that to decide
     * whether to fetch.
     */
    private Map<String, String> billingMap;
    /**
     * Inverse of billingMap, from Google product id to game product id, rebuilt after each
     * successful fetch.
     */
    public static Map<String, String> productMap;


    //Subs
    public static Map<String, String> subsBillingMap;
    /**
     * Inverse of subsBillingMap, which is parsed from "subs_billing_point"; both are replaced
     * together in getGoogleSkus.
     */
    public static Map<String, String> subsProductMap;

    /**
     * Replaces the in-memory maps of both inventories with what is currently persisted. Callers
     * run it before reading cached purchases, so entries written elsewhere since the last load are
     * seen.
     */
    public static void refreshInventory() {
        SDKLog.d("refreshInventory");
        inventory = Inventory.getInventory();
        inventory.setmPurchaseMap(jsonToPurchaseMap(""));

        inventoryNew = InventoryNew.getInventory();
        inventoryNew.setmPurchaseMap(jsonToPurchaseMap(PAY_AFTER_SP));
    }


    /**
     * Only read and written inside the synchronized lock methods; volatile also makes the flag
     * visible to the main-thread timeout runnable.
     */
    private volatile boolean mPaying = false;
    /**
     * The pay request in progress. onPaySuc and onPayFailed clear it, and onBillingSetupFinished
     * fails a pay only while it is non-null.
     */
    private static PayEventData.PayData mPayRequest;
    /**
     * Bound to the main looper, so the timeout reset always runs on the UI thread, whichever
     * thread called lockPay.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Unlocks pay if no success or failure arrives within the 60 seconds set in lockPay, so a lost
     * billing callback cannot block later payments for good.
     */
    private final Runnable mPayTimeoutResetRunnable = new Runnable() {
        @Override
        public void run() {
            unlockPay();
        }
    };

    /**
     * Purchase tokens whose server notification has started, used to drop repeated notifications;
     * the values are unused empty strings. A token stays after a successful notify and is removed
     * only on notify error, on a failed or throwing consume, or for subscriptions in
     * consumeGooglePurchase. init replaces the whole map.
     */
    private HashMap<String, String> mPurchaseTokenMap;

    // 获取purchase缓存
    private static String getPurchaseCache(String key) {
        // The file name is package name plus prefix plus key, and the prefix is always empty. With
        // package "com.example.game" and key PAY_AFTER_SP, the file is
        // "com.example.gamepay_after_sp". The stored text is read from "googleplay_purchase",
        // defaults to "" when absent, and passes through AlriTraUtil.desDecodeString.
        String keyPrefix = getPurchaseCachePrefixKey();
        SharedPreferences sp = SDKWrapper.getInstance().getContext().getSharedPreferences(SDKWrapper.getInstance().getContext().getPackageName() + keyPrefix + key, Context.MODE_PRIVATE);
        String before = sp.getString("googleplay_purchase", "");
        String after = AlriTraUtil.desDecodeString(before);
        SDKLog.i("====getPurchaseCache:===" + after + ", before decode:" + before);

        return after;

    }

    // 获取当前purchase的prefix key
    private static String getPurchaseCachePrefixKey() {
        // Always returns the empty string, so getPurchaseCache and savePurchaseCache build
        // identical file names for the same key.
        return "";
    }

    /**
     * Returns a new empty HashMap when nothing is stored; otherwise Gson turns the stored JSON
     * object into a map of CachePurchase values.
     */
    private static Map<String, CachePurchase> jsonToPurchaseMap(String key) {
        String purchaseCache = getPurchaseCache(key);
        Map<String, CachePurchase> purchaseMap;

        if (!TextUtils.isEmpty(purchaseCache)) {
            purchaseMap = new Gson().fromJson(purchaseCache, new TypeToken<Map<String, CachePurchase>>() {
            }.getType());
        } else {
            purchaseMap = new HashMap<>();
        }
        return purchaseMap;
    }

    /**
     * Releases the billing connection; billingManager keeps its reference afterwards, so its null
     * checks still pass.
     */
    public void onActivityDestroy() {
        if (billingManager != null) {
            billingManager.destroy();
        }
    }

    /** One login subscription for this object, however many activities init it. */
    private boolean mLoginSubscribed;

    /**
     * The order matters. The pay type comes first, then the API and billing managers and the
     * service connection. The dedupe token map is reset, the caches are reloaded, and the SKU
     * mapping is fetched with code 1113. The login subscription is registered once per object, and
     * tyOfficialPayment is created last. Calling init again replaces the managers and drops any
     * tokens already recorded in mPurchaseTokenMap.
     */
    @SuppressWarnings("unchecked")
    public void init(final Activity activity) {
        SDKLog.d("init");

        initPayType();

        mActivity = activity;
        mManager = new HwGooglePlayApiManager(activity);

        billingManager = new BillingManager(activity, this);
        // Setup outcomes arrive through onBillingSetupFinished with the request code
        // BillingManager passes.
        billingManager.startServiceConnection();

        mPurchaseTokenMap = new HashMap<>();

        //初始化Purchase缓存信息
        refreshInventory();

        //初始化bms信息及skus详细
        initGoogleSkusAndAllSkusDetails(1113);
        // Each LOGIN_SUCCESS_DATA event re-queries purchases and refreshes the SKU mapping through
        // sdkLoginSuc.
        if (!mLoginSubscribed) {
            mLoginSubscribed = true;
            EventBus.subscribe("LOGIN_SUCCESS_DATA", new EventHandler<LoginInfo>() {
                @Override
                public void call(LoginInfo data) {
                    SDKLog.i("---LOGIN_SUCCESS_DATA:---GOOGLE_PLAY ");
                    sdkLoginSuc();
                }
            });
        }

        tyOfficialPayment = new TYOfficialPayment(this);
    }

    /**
     * Both values are reset before the override, so turning sEnableV4 off between inits restores
     * "googleiab.v3". subsPayType is never switched.
     */
    private static void initPayType() {
        payType = "googleiab.v3";
        subsPayType = "googleiab.global.app.sub";
        if (HwGooglePlaySDK.sEnableV4) {
            payType = "googleiab.global.app";
        }
    }


    /**
     * Hands the callback straight to BillingManager, which answers it.
     */
    public void getCountryCode(SDKCallBack.Extend cb) {
        billingManager.getCountryCodeFromGoogle(cb);
    }

    public void openOfficialPage(HashMap<String, String> data, SDKCallBack.Base1 cb, Activity activity) {

        tyOfficialPayment.openOfficialPage(data, cb, activity);


    }

    /**
     * The work is posted to the UI thread, and nothing happens if init has not set mActivity. A
     * null billingResult yields the fixed "Billing Service Disconnected" text; otherwise the
     * response code and debug message are joined. A pending pay is failed only for codes 1111 and
     * 1112, and the command callback is answered with code 1 only for 1117.
     */
    @Override
    public void onBillingSetupFinished(final BillingResult billingResult,final int requestCode) {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String errorMsg = "Billing Service Disconnected";
                if (billingResult != null) {
                    errorMsg = "errorCode:" + billingResult.getResponseCode() + ",msg:" + billingResult.getDebugMessage();
                }
                if (mPayRequest != null) {
                    if (requestCode == 1111) {
                        onPayFailed("[Billing Service Fail]" + errorMsg);
                    } else if (requestCode == 1112) {
                        onPayFailed("[Billing Service Fail]" + errorMsg);
                    }
                }

                if (commandCallback != null && requestCode == 1117) {
                    commandCallback.callback(1, errorMsg);
                }

            }
        });
    }

    @SuppressWarnings("unchecked")
    public void command(String param, SDKCallBack.Extend cb) {

        try {
            // A missing "action" makes optString return "", which falls into the final else;
            // neither inner branch matches, so cb is never called. Malformed JSON is caught below
            // and cb is not called either.
            JSONObject json = new JSONObject(param);
            String action = json.optString("action");
            if (action.equals(ACTION_GET_APP_STORE_COUNTRY)) {
                getCountryCode(cb);
            } else if (action.equals(ACTION_IS_SUPPORT_OFFICIAL_PAYMENT)) {

                // The official payment helper answers cb itself, using the server's country
                // configuration.
                tyOfficialPayment.requestServerCountyConfig(cb);

            } else if (action.equals(ACTION_QUERY_PURCHASE)) {
                // The callback is kept until onQueryPurchasesFinished receives request code 1115,
                // the code passed here.
                gameQueryPurchaseCallback = cb;
                queryPurchase(1115);

            } else {
                // Wraps cb so each SKU list result is reported first. On code 0 the data is parsed
                // as a JSON array and its length is reported; for example, "[{...},{...}]" reports
                // 2. If parsing fails, 0 is reported and cb still gets the original data.
                final SDKCallBack.Extend cb_client_report = new SDKCallBack.Extend() {
                    @Override
                    public void callback(int code, String data) {

                        if (code == 0) {
                            int skuCount = 0;
                            try {
                                JSONArray retArr = new JSONArray(data);
                                skuCount = retArr.length();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            GAReporter.reportRequestSKUSucc(code, skuCount);
                        } else {
                            GAReporter.reportRequestSKUFail(code, data);
                        }
                        if (cb != null) {
                            cb.callback(code, data);
                        }

                    }
                };
                if (action.equals(ACTION_GET_SKU_DETAILS_LIST)) {
                    GAReporter.reportRequestSKUStart(false);
                    // Storing the wrapper, not the raw cb, means a 1117 setup error from
                    // onBillingSetupFinished is also seen by the caller.
                    commandCallback = cb_client_report;
                    // refresh is false, so cached product details are returned at once when the
                    // mapping and detail lists are already filled.
                    refreshGoogleSkusAndAllInAppSkusDetails(1122, false, cb_client_report);
                }else if (action.equals(ACTION_GET_SUBS_SKU_DETAILS_LIST)){
                    GAReporter.reportRequestSKUStart(true);
                    commandCallback = cb_client_report;
                    refreshGoogleSkusAndAllSubsSkusDetails(1122, false, cb_client_report);
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * After login, owned purchases are queried with code 1113, which makes
     * onQueryPurchasesFinished re-send cached token entries with code 1119. The mapping and
     * product details are then refetched with code 1124.
     */
    public void sdkLoginSuc() {
        //登录成功,查询订单信息
        queryPurchase(1113);

        //刷新SKU
        initGoogleSkusAndAllSkusDetails(1124);
    }

    /**
     * Product details are queried only after the mapping fetch succeeds, because both queries read
     * billingMap and subsBillingMap. Both run with no callback, so their results are not reported
     * to anyone here.
     */
    private void initGoogleSkusAndAllSkusDetails(final int requestCode){
        SDKLog.d("initGoogleSkusAndAllSkusDetails, billingMap:" + billingMap + ", subsBillingMap:" + subsBillingMap);
        getGoogleSkus(new SDKCallBack<String>() {
            @Override
            public void call(int code, String s, String msg) {
                SDKLog.d("code:" + code + ",s:" + s + ",msg:" + msg);
                if (code == 0) {
                    getGoogleAllInAppSkuDetails(requestCode, null);
                    getGoogleAllSubsSkuDetails(requestCode, null);
                }
            }
        }, requestCode);
    }


    //获取google skus
    private void getGoogleSkus(final SDKCallBack<String> cb, final int requestCode) {

        // Every call in this file passes a callback, so all of them ask getGoogleBillings for 0
        // retries; 3 retries apply only to a null callback. On success the callback gets code 0
        // and the "result" JSON; on failure it gets code 1 and the error text or raw response.
        GAReporter.reportGetBillingPointStart(requestCode);

        int retries = 0;
        if (cb == null) {
            retries = 3;
        }

        mManager.getGoogleBillings(retries).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                SDKLog.e("====e:====" + e.getMessage());
                if (cb != null) {
                    cb.call(1, null, e.getMessage());
                }
                GAReporter.reportGetBillingPointFail(requestCode, e.getMessage(), null, null);
            }

            @Override
            public void onNext(String result) {
                try {
                    JSONObject res = new JSONObject(result);

                    // The expected response is
                    // {"result":{"code":"0","billing_point":...,"subs_billing_point":...}}, and
                    // code must be the string "0".
                    JSONObject codeJson = res.optJSONObject("result");
                    if (codeJson != null && "0".equals(codeJson.optString("code"))) {

                        // The maps are replaced, not merged, so products removed on the server
                        // vanish locally after the next successful fetch.
                        billingMap = parseBillingMapJson(codeJson, "billing_point");    //inapp billing map
                        subsBillingMap = parseBillingMapJson(codeJson, "subs_billing_point"); // subs billing map

                        GAReporter.reportGetBillingPointSucc(requestCode);

                        // The callback runs before productMap and subsProductMap are rebuilt, so
                        // code inside it still sees the previous inverse maps.
                        if (cb != null) {
                            cb.call(0, codeJson.toString(), "");
                        }

                        // If two game products share one Google id, the inverse keeps whichever
                        // entry the HashMap iteration reaches last.
                        productMap = new HashMap<>(billingMap.size());
                        for (Map.Entry<String, String> entry : billingMap.entrySet()) {
                            productMap.put(entry.getValue(), entry.getKey());
                        }

                        subsProductMap = new HashMap<>(subsBillingMap.size());
                        for (Map.Entry<String, String> entry : subsBillingMap.entrySet()) {
                            subsProductMap.put(entry.getValue(), entry.getKey());
                        }

                    } else {
                        if (cb != null) {
                            cb.call(1, null, result);
                        }
                        // "defualt_params" is reported as the code when the response has no
                        // "result" object.
                        String code = "defualt_params";
                        if(codeJson != null){
                           code = codeJson.optString("code");
                        }
                        GAReporter.reportGetBillingPointFail(requestCode, result, code, null);
                    }
                } catch (Exception e) {

                    // Any exception in the block above lands here, including a JSON parse failure
                    // or one thrown by cb during its success call. cb then gets code 1 with the
                    // raw response.
                    if (cb != null) {
                        cb.call(1, null, result);
                    }
                    GAReporter.reportGetBillingPointFail(requestCode, "queryGoogleBillings error :" + e.getMessage(), "defualt_params", result);
                    e.printStackTrace();

                }
            }
        });

    }

    /**
     * optString returns the JSON text of a nested object or a plain string value, so both forms
     * parse. A missing key gives "", for which Gson returns null, and malformed JSON throws; both
     * cases end as an empty map, so callers never receive null.
     */
    private Map<String, String> parseBillingMapJson(JSONObject jsonObject, String key){
        Map<String, String> billingMap = null;
        try {
            String map = jsonObject.optString(key);
            billingMap = new Gson().fromJson(map, new TypeToken<Map<String, String>>() {
            }.getType());
        } catch (Exception e) {
            SDKLog.e("parseBillingMapJson," + key + ", e:" + e.getMessage());
        }
        if (billingMap == null) {
            billingMap = new HashMap<>();
        }
        return billingMap;
    }


    //获取inapp所有sku详细列表，下次支付时使用
    private void getGoogleAllInAppSkuDetails(final int requestCode, final SDKCallBack.Extend cb) {
        // The query start is reported before the null check, so every start has a matching success
        // or failure report. With no billing manager, cb gets code 1 and the query is skipped.
        // Otherwise the current billingMap, payType and callback are packed into a parameter
        // object, and BillingManagerProxy runs the query and answers cb.
        SDKLog.d("what:" + requestCode + ", cb:" + cb + ", billingManager:" + billingManager);
        GAReporter.reportQuerySkuDetailsStart(false, requestCode);
        if (billingManager == null) {
            GAReporter.reportQuerySkuDetailsFail(false, requestCode, null, null, "billingManager is null", null, null);

            if (cb != null) {
                cb.callback(1, "billingManager is null");
            }
            return;
        }

        BillingManagerProxy.QueryGoogleProductDetailsListParam queryGoogleProductDetailsListParam=new BillingManagerProxy.QueryGoogleProductDetailsListParam();
        queryGoogleProductDetailsListParam.billingManager=billingManager;
        queryGoogleProductDetailsListParam.billingMap=billingMap;
        queryGoogleProductDetailsListParam.requestCode=requestCode;
        queryGoogleProductDetailsListParam.payType=payType;
        queryGoogleProductDetailsListParam.callback=cb;

        BillingManagerProxy.queryGoogleProductDetailsList(queryGoogleProductDetailsListParam);

    }


    //获取subs所有sku详细列表，下次支付时使用
    private void getGoogleAllSubsSkuDetails(final int requestCode, final SDKCallBack.Extend cb) {
        // Same as the in-app variant but with subsBillingMap and subsPayType, handled by
        // BillingManagerSubsProxy, and reported with the subscription flag set to true.
        SDKLog.d("what:" + requestCode + ", cb:" + cb + ", billingManager:" + billingManager);
        GAReporter.reportQuerySkuDetailsStart(true, requestCode);
        if (billingManager == null) {
            GAReporter.reportQuerySkuDetailsFail(true, requestCode, null, null, "billingManager is null", null, null);

            if (cb != null) {
                cb.callback(1, "billingManager is null");
            }
            return;
        }

        BillingManagerSubsProxy.QueryGoogleProductDetailsListParam queryGoogleProductDetailsListParam = new BillingManagerSubsProxy.QueryGoogleProductDetailsListParam();
        queryGoogleProductDetailsListParam.billingManager = billingManager;
        queryGoogleProductDetailsListParam.subsBillingMap = subsBillingMap;
        queryGoogleProductDetailsListParam.requestCode = requestCode;
        queryGoogleProductDetailsListParam.subsPayType = subsPayType;
        queryGoogleProductDetailsListParam.callback = cb;

        BillingManagerSubsProxy.queryGoogleProductDetailsList(queryGoogleProductDetailsListParam);
    }


    //第三方支付
    public void thirdSDKPay(final PayEventData.PayData req) {
        // A null request is ignored. While a pay is locked, a new request is dropped without any
        // callback, and mPayRequest keeps the earlier request. The Google id is taken from
        // chargeData first, then from billingMap. If neither has it, the mapping is refetched with
        // code 1112 and looked up once more.
        SDKLog.d("thirdSDKPay, req:" + req + ", billingManager is null:" + (billingManager == null));
        if (req == null) {
            SDKLog.e("req == null");
            return;
        }

        // more than 1 minutes, reset the paying flag and try again
        if (isLockedPay()) {
            SDKLog.e("lockedPay");
            return;
        }

        // The lock is taken before mPayRequest is stored, and every exit below leads to
        // onPayFailed or onPaySuc, which both unlock.
        lockPay();

        mPayRequest = req;

        // Failure here goes through onPayFailed, which needs mPayRequest to cancel the order, so
        // the request is stored before the check.
        if (checkPayParamError(req)) {
            onPayFailed("[Illegal parameters] Please check req parameter");
            return;
        }

        if (billingManager == null) {
            onPayFailed("[Billing Server Error] Please try again later");
            return;
        }

        String googleProductId = getGoogleProductId(req); // get google product id from chargeData
        SDKLog.d("googleProductId:" + googleProductId);
        if (TextUtils.isEmpty(googleProductId)) {   //get it from billing point map locally
            // A prodId missing from billingMap, or mapped to an empty string, triggers the refetch
            // instead of failing right away.
            if (billingMap == null || TextUtils.isEmpty(billingMap.get(req.productInfo.prodId))) {
                SDKLog.d("billingMap not contains prodId:" + req.productInfo.prodId);
                getGoogleSkus(new SDKCallBack<String>() {
                    @Override
                    public void call(int code, String s, String msg) {
                        if (code == 0) {
                            // If the refreshed map still lacks the prodId, the null id is rejected
                            // by the empty check in getSkuDetailBeforeGooglePlay, which fails the
                            // pay.
                            String googleProductId = billingMap != null ? billingMap.get(req.productInfo.prodId) : "";
                            getSkuDetailBeforeGooglePlay(req, googleProductId);
                        } else {
                            onPayFailed("[Get BillingPoint Fail] code:" + code + ",msg:" + msg);
                        }
                    }
                }, 1112);
                return;
            } else {
                googleProductId = billingMap.get(req.productInfo.prodId);
            }
        }

        getSkuDetailBeforeGooglePlay(req, googleProductId);
    }

    private synchronized boolean isLockedPay() {
        return mPaying;
    }

    /**
     * Sets the flag and schedules the 60000 ms reset. It is only reached after isLockedPay
     * returned false, and unlockPay cancels the reset, so one reset is pending per pay.
     */
    private synchronized void lockPay() {
        SDKLog.d("lockPay");
        mPaying = true;
        mMainHandler.postDelayed(mPayTimeoutResetRunnable, 60000);
    }

    /**
     * Cancels the pending timeout so it cannot clear a lock taken later by the next pay.
     */
    private synchronized void unlockPay() {
        SDKLog.d("unlockPay");

        mPaying = false;
        mMainHandler.removeCallbacks(mPayTimeoutResetRunnable);
    }

    /**
     * Returns true when the request is unusable: no product info or prodId, or no payReq. A
     * subscription also needs a non-empty offerToken; an in-app product does not.
     */
    private boolean checkPayParamError(PayEventData.PayData req) {
        if (req.productInfo == null || req.productInfo.prodId == null)
            return true;

        if(req.payReq == null){
            return true;
        }

        if(req.payReq.productType == PayEventData.ProductType.SUBS){
            return TextUtils.isEmpty(req.payReq.offerToken);
        }

        return false;
    }

    /**
     * Returns null without orderInfo or chargeData, and "" when chargeData lacks
     * "orderGoogleIABCode"; the caller treats both as empty.
     */
    private String getGoogleProductId(PayEventData.PayData data) {
        if (data.orderInfo != null && data.orderInfo.chargeData != null) {
            return data.orderInfo.chargeData.optString("orderGoogleIABCode");
        }
        return null;
    }

    /**
     * Routes by payReq.productType, which checkPayParamError has already confirmed is non-null.
     */
    private void getSkuDetailBeforeGooglePlay(PayEventData.PayData data,String googleProductId) {
        if (TextUtils.isEmpty(googleProductId)) {
            SDKLog.e("getSkuDetailBeforeGooglePlay, googleProductId is empty");
            onPayFailed("[Get BillingPoint Fail] google billing point does not exist");
            return;
        }
        if(data.payReq.productType == PayEventData.ProductType.SUBS){
            // start subs
            startSubsGooglePlay(data, googleProductId);
        } else {
            // start inapp
            startInAppGooglePlay(data, googleProductId);
        }
    }

    /**
     * BillingManagerProxy looks up the product details and starts the purchase; the result of the
     * purchase itself arrives in onPurchasesUpdated. After a detail lookup succeeds, the in-app
     * detail caches are refreshed with refresh false, which refetches only when they are empty. A
     * lookup failure fails the pay.
     */
    private void startInAppGooglePlay(PayEventData.PayData data, String googleProductId) {
        BillingManagerProxy.StartInAppGooglePlayParam startInAppGooglePlayParam=new BillingManagerProxy.StartInAppGooglePlayParam();
        startInAppGooglePlayParam.req=data;
        startInAppGooglePlayParam.googleProdId=googleProductId;
        startInAppGooglePlayParam.billingManager=billingManager;
        startInAppGooglePlayParam.callback=new BillingManagerProxy.StartInAppGooglePlayParam.SampleCallback() {
            @Override
            public void onQueryProductDetailsSucc() {
                refreshGoogleSkusAndAllInAppSkusDetails(1112, false, null);
            }

            @Override
            public void onQueryProductDetailsFail(String errMsg) {
                onPayFailed("[Get Google SKU Fail]" + errMsg);
            }
        };
        BillingManagerProxy.startInAppGooglePlay(startInAppGooglePlayParam);


    }

    private void startSubsGooglePlay(PayEventData.PayData data, String googleProductId) {

        // Uses the subscription proxy but the in-app callback type; success refreshes the
        // subscription detail caches the same way.
        BillingManagerSubsProxy.StartSubsGooglePlayParam startSubsGooglePlayParam = new BillingManagerSubsProxy.StartSubsGooglePlayParam();
        startSubsGooglePlayParam.req = data;
        startSubsGooglePlayParam.googleProdId = googleProductId;
        startSubsGooglePlayParam.billingManager = billingManager;
        startSubsGooglePlayParam.callback = new BillingManagerProxy.StartInAppGooglePlayParam.SampleCallback() {
            @Override
            public void onQueryProductDetailsSucc() {
                refreshGoogleSkusAndAllSubsSkusDetails(1112, false, null);
            }

            @Override
            public void onQueryProductDetailsFail(String errMsg) {
                onPayFailed("[Get Google SKU Fail]" + errMsg);
            }
        };
        BillingManagerSubsProxy.startSubsGooglePlay(startSubsGooglePlayParam);


    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Every outcome, including exceptions, ends by querying owned purchases with code 1114 in
        // the finally block. That query re-sends cached token entries, with notifyServer's token
        // set preventing a second send of the same purchase.
        try {
            int responseCode = billingResult.getResponseCode();
            String msg = "code:" + responseCode + ",subResponseCode:" + billingResult.getOnPurchasesUpdatedSubResponseCode() + ",msg:" + billingResult.getDebugMessage();

            if (responseCode == BillingResponseCode.OK) {
                SDKLog.d("onPurchasesUpdated,billing response OK");

                // An OK response with no purchases is treated as a failure of the pending pay.
                if (purchases != null && !purchases.isEmpty()) {
                    boolean isSubsRequest;
                    //Purchase缓存
                    refreshInventory();
                    for (Purchase p : purchases) {
                        isSubsRequest = checkPurchaseTypeIsSubs(p);
                        SDKLog.i("----purchases----" + p.getDeveloperPayload() + p.getProducts() + "isSubs:" + isSubsRequest);
                        // The entry saved for this product gets the purchase JSON and encoded
                        // signature and is stored under the purchase token. It is persisted before
                        // the server call, so if the app stops now, a later purchase query can
                        // still deliver it. A purchase with no product throws here and is handled
                        // by the catch below.
                        CachePurchase cp = inventory.getPurchase(p.getProducts().get(0));

                        if (cp != null) {
                            cp.setPurchaseData(p.getOriginalJson());
                            cp.setSignature(Utils.encode(p.getSignature()));
                            inventoryNew.addPurchase(p.getPurchaseToken(), cp);
                            // The subscription flag is only passed along to the save report.
                            savePurchaseCache(PAY_AFTER_SP, new Gson().toJson(inventoryNew.getmPurchaseMap()), 1114, isSubsRequest);
                        }

                        SDKLog.d("purchaseState:" + p.getPurchaseState());
                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // notify server, and then consume after delivery succeed
                            GAReporter.reportRequestChannelPaySucc(mPayRequest, isSubsRequest, p);
                            // onPaySuc clears mPayRequest and unlocks before the server is
                            // notified, so the pay flow ends here while delivery goes on. If the
                            // list has a second purchase, it sees a null request.
                            onPaySuc();
                            // Code 1112 makes notifyServer send the action "verify".
                            notifyServer(p, 1112, isSubsRequest);
                        } else {
                            GAReporter.reportRequestChannelPayFail(mPayRequest, isSubsRequest, p,msg, String.valueOf(responseCode),null);
                            // Any state other than PURCHASED, such as pending, fails the pay for
                            // this request.
                            onPayFailed("[Purchase Update Fail]" + msg);
                        }

                    }

                } else {
                    SDKLog.e("onPurchasesUpdated, billing response fail");
                    boolean isSubsRequest = Utils.isSubsRequest(mPayRequest);
                    GAReporter.reportRequestChannelPayFail(mPayRequest, isSubsRequest, null, msg,  String.valueOf(responseCode),"purchases is null or isEmpty");
                    onPayFailed("[Purchase Update Fail]" + msg + ",purchases is null or isEmpty");
                    SDKLog.i("=============" + msg);
                }
            } else {
                SDKLog.e("onPurchasesUpdated, billingResult:" + msg);
                boolean isSubsRequest = Utils.isSubsRequest(mPayRequest);
                GAReporter.reportRequestChannelPayFail(mPayRequest, isSubsRequest, null, msg,  String.valueOf(responseCode),null);

                // Only a user cancel passes code 1 to ActionRecord.cancelOrder; every other
                // failure uses code 0 through the one-argument overload.
                if (responseCode == BillingResponseCode.USER_CANCELED) {
                    onPayFailed(1, msg);
                } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                    onPayFailed("[Purchase Update Fail]item already owned," + msg);
                }  else {
                    onPayFailed("[Purchase Update Fail]pay fail," + msg);
                }


                SDKLog.i("=============" + msg);
            }
        } catch (Exception e) {
            SDKLog.e("e:" + e.getMessage());
            boolean isSubsRequest = Utils.isSubsRequest(mPayRequest);
            GAReporter.reportRequestChannelPayFail(mPayRequest, isSubsRequest, null, "onPurchasesUpdated exception：" + e.getMessage(),  "defualt_params",null);
            onPayFailed("[Purchase Update Fail]pay error:" + e.getMessage());
            e.printStackTrace();
        } finally {
            //查询订单信息
            queryPurchase(1114);
        }
    }

    /**
     * check purchase type is subs, priority:subsProductDetailsMap > skuDetailsMap > subsBillingMap
     */
    private boolean checkPurchaseTypeIsSubs(Purchase purchase) {
        // subsBillingMap is checked by value because its values are Google product ids. For
        // example, a product missing from both detail maps but listed as a value in subsBillingMap
        // counts as a subscription. A purchase with no products throws here.
        String productId = purchase.getProducts().get(0);
        if (BillingManagerSubsProxy.subsProductDetailsMap != null && BillingManagerSubsProxy.subsProductDetailsMap.containsKey(productId)) {    // contain in subsDetails
            return true;
        }
        if (BillingManagerProxy.productDetailsMap != null && BillingManagerProxy.productDetailsMap.containsKey(productId)) {  // contain in skuDetails
            return false;
        }
        if (subsBillingMap != null && subsBillingMap.containsValue(productId)) {              // contain in bms subs
            return true;
        }
        return Utils.isSubsRequest(mPayRequest);    // use pay request
    }

    //保存SP product消耗到本地
    public static void savePurchaseCache(String key, String purchaseCache, int requestCode, boolean isSubsRequest) {
        // Writes to the same file getPurchaseCache reads, and encodes with
        // AlriTraUtil.desEncodeString. apply() writes to disk later, but the SharedPreferences
        // object holds the new value at once, so a read right after sees it. Keys other than ""
        // and PAY_AFTER_SP are saved without a report.
        SDKLog.i("==savePurchaseCache:===name = " + key + " googleplay_purchase = " + purchaseCache);
        String keyPrefix = getPurchaseCachePrefixKey();
        SharedPreferences sp = SDKWrapper.getInstance().getContext().getSharedPreferences(SDKWrapper.getInstance().getContext().getPackageName() + keyPrefix + key, Context.MODE_PRIVATE);
        String after = AlriTraUtil.desEncodeString(purchaseCache);
        SDKLog.i("==savePurchaseCache:===name = " + key + " googleplay_purchase = " + purchaseCache + ", encode:" + after);
        sp.edit().putString("googleplay_purchase", after).apply();

        if (key.equals("")) {
            GAReporter.reportSaveSP1(requestCode, isSubsRequest, purchaseCache);
        } else if (key.equals(PAY_AFTER_SP)) {
            GAReporter.reportSaveSP2(requestCode, isSubsRequest, purchaseCache);
        }

    }


    /**
     * Starts an order status query for the request, then clears it. The pay is unlocked even when
     * no request is pending.
     */
    private void onPaySuc() {
        if (mPayRequest != null) {
            QueryOrder queryOrder = new QueryOrder();
            queryOrder.queryOrderStatus(mPayRequest);
            mPayRequest = null;
        }

        unlockPay();
    }

    private void onPayFailed(String msg) {
        onPayFailed(0, msg);
    }

    /**
     * The order id is the request's platformOrderId, or "" when there is no orderInfo. The request
     * is cleared and the pay unlocked whether or not one was pending.
     */
    private void onPayFailed(int code, String msg) {
        if (mPayRequest != null) {

            String orderId = "";
            if (mPayRequest.orderInfo != null) {
                orderId = mPayRequest.orderInfo.platformOrderId;
            }
            ActionRecord.cancelOrder(orderId, mPayRequest.payType.paytype, msg, code, mPayRequest);
            mPayRequest = null;
        }

        unlockPay();
    }

    /**
     * Rebuilds a Purchase from cached JSON and signature. Empty JSON is skipped, JSON the
     * constructor rejects is logged, and only purchases in the PURCHASED state are forwarded.
     */
    private void notifyServer(String orgJson, String sign, int requestCode, boolean isSubsRequest) {
        try {
            if (!TextUtils.isEmpty(orgJson)) {
                Purchase p = new Purchase(orgJson, sign);
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    notifyServer(p, requestCode, isSubsRequest);
                }
            }
        } catch (Exception e) {
            SDKLog.e("new Purchase error" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends one purchase to the SDK server with at most one call in flight per token. Order
     * details come from the token cache ("sp2"), else the product-id cache ("sp1"), else the
     * logged-in user ("current"). After the server answers, the purchase goes to offline delivery
     * if a listener exists, or is consumed and dropped from the token cache.
     */
    private void notifyServer(Purchase p, final int requestCode, final boolean isSubsRequest) {
        SDKLog.d("notifyServer, purchase:" + p + "," + "what:" + requestCode + ",isSubs:" + isSubsRequest);

        // A token already recorded means a notify for this purchase has started or succeeded, so
        // the call returns at once.
        if (mPurchaseTokenMap != null && mPurchaseTokenMap.containsKey(p.getPurchaseToken())) {
            SDKLog.i("===> 重复下单返回： " + p.getPurchaseToken());
            return;
        }
        if (mPurchaseTokenMap == null) {
            mPurchaseTokenMap = new HashMap<>();
        }
        mPurchaseTokenMap.put(p.getPurchaseToken(), "");
        //保证SPCache为最新
        refreshInventory();

        String skuPrice = null;
        String skuPriceCode = null;
        String priceAmountMicros = null;
        String accountId = "";
        String action = null;
        String userPath = null;
        String orderTrackId = null;

        GoogleLocalDeliverParameter localDeliverParameter = new GoogleLocalDeliverParameter();

        final HashMap<String, String> params = new HashMap<>();
        // The token cache is tried first because it matches this exact purchase, while the
        // product-id cache can hold only one entry per Google product.
        if (inventoryNew != null && inventoryNew.getPurchase(p.getPurchaseToken()) != null) {
            CachePurchase cp = inventoryNew.getPurchase(p.getPurchaseToken());
            skuPrice = cp.getSkuPrice();
            skuPriceCode = cp.getSkuPriceCode();
            priceAmountMicros = cp.getPriceAmountMicros();
            orderTrackId = cp.getOrderTrackId();

            localDeliverParameter.userId = cp.getUserId();
            params.put("userId", localDeliverParameter.userId);
            localDeliverParameter.prodId = cp.getProdId();
            params.put("prodId", localDeliverParameter.prodId);
            localDeliverParameter.prodCount = cp.getProdCount();
            params.put("prodCount", localDeliverParameter.prodCount);
            if (!TextUtils.isEmpty(cp.getDeveloperPayload())) {
                localDeliverParameter.prodOrderId = cp.getDeveloperPayload();
                params.put("prodOrderId", localDeliverParameter.prodOrderId);
            }
            if (!TextUtils.isEmpty(cp.getPlatformOrderId())) {
                localDeliverParameter.platformOrderId = cp.getPlatformOrderId();
                params.put("platformOrderId", localDeliverParameter.platformOrderId);
            }
            localDeliverParameter.prodName = cp.getProdName();
            params.put("prodName", localDeliverParameter.prodName);
            if (!TextUtils.isEmpty(cp.getProPrice())) {
                localDeliverParameter.prodPrice = cp.getProPrice();
                params.put("prodPrice", localDeliverParameter.prodPrice);
            }
            localDeliverParameter.gameId = cp.getGameId();
            params.put("gameId", localDeliverParameter.gameId);

            params.put("skuPrice", skuPrice);
            params.put("skuPriceCode", skuPriceCode);
            params.put("priceAmountMicros", priceAmountMicros);
            params.put("sdk_order_track_id", orderTrackId);

			// userIdPath tells the server which source supplied the user and order fields.
			userPath = "sp2";
            params.put("userIdPath", userPath);
            SDKLog.i("SP2 ===> " + inventoryNew.getmPurchaseMap().toString());
        } else if (inventory != null && inventory.getPurchase(p.getProducts().get(0)) != null) {
            //刷新notify服务器时，http消息里userId的逻辑
            CachePurchase cp = inventory.getPurchase(p.getProducts().get(0));
            // Same fields as the token branch, taken from the product-id entry; that entry may
            // come from another order of the same product.
            skuPrice = cp.getSkuPrice();
            skuPriceCode = cp.getSkuPriceCode();
            priceAmountMicros = cp.getPriceAmountMicros();
            orderTrackId = cp.getOrderTrackId();

            localDeliverParameter.userId = cp.getUserId();
            params.put("userId", localDeliverParameter.userId);
            localDeliverParameter.prodId = cp.getProdId();
            params.put("prodId", localDeliverParameter.prodId);
            localDeliverParameter.prodCount = cp.getProdCount();
            params.put("prodCount", localDeliverParameter.prodCount);
            if (!TextUtils.isEmpty(cp.getDeveloperPayload())) {
                localDeliverParameter.prodOrderId = cp.getDeveloperPayload();
                params.put("prodOrderId", localDeliverParameter.prodOrderId);
            }
            if (!TextUtils.isEmpty(cp.getPlatformOrderId())) {
                localDeliverParameter.platformOrderId = cp.getPlatformOrderId();
                params.put("platformOrderId", localDeliverParameter.platformOrderId);
            }
            localDeliverParameter.prodName = cp.getProdName();
            params.put("prodName", localDeliverParameter.prodName);
            if (!TextUtils.isEmpty(cp.getProPrice())) {
                localDeliverParameter.prodPrice = cp.getProPrice();
                params.put("prodPrice", localDeliverParameter.prodPrice);
            }
            localDeliverParameter.gameId = cp.getGameId();
            params.put("gameId", localDeliverParameter.gameId);

            params.put("skuPrice", skuPrice);
            params.put("skuPriceCode", skuPriceCode);
            params.put("priceAmountMicros", priceAmountMicros);
            params.put("sdk_order_track_id", orderTrackId);

			userPath = "sp1";
            params.put("userIdPath", userPath);
            SDKLog.i("SP1 ===> " + inventory.getmPurchaseMap().toString());
        } else {

            // With no cached order, only the current user id, a new track id and the game id are
            // sent. prodId stays empty and is filled from the billing map further down.
            localDeliverParameter.userId = SDKWrapper.getInstance().getUid();
            params.put("userId", localDeliverParameter.userId);

			userPath = "current";
            params.put("userIdPath", userPath);

            orderTrackId = Utils.getOrderTrackId(null);
            params.put("sdk_order_track_id", orderTrackId);

            localDeliverParameter.gameId = SDKWrapper.getInstance().getGameId();
            params.put("gameId", localDeliverParameter.gameId);

            // The price fields become "", so the reports and local delivery data carry empty
            // values on this path.
            skuPrice = "";
            skuPriceCode = "";
            priceAmountMicros = "";
            orderTrackId = "";
            SDKLog.i("other ===> " + SDKWrapper.getInstance().getUid());
        }
        // Account identifiers exist only if the purchase was launched with them. The account id is
        // decoded with Utils.decode and reported, while the profile id is only logged.
        if (p.getAccountIdentifiers() != null) {
            accountId = Utils.decode(p.getAccountIdentifiers().getObfuscatedAccountId());
            String profiledId = Utils.decode(p.getAccountIdentifiers().getObfuscatedProfileId());

            SDKLog.i("==accountId：==" + accountId);
            SDKLog.i("==profiledId：==" + profiledId);
        }


        // The raw purchase JSON goes to the server only when the TestUtil switch allows it.
        if (TestUtil.enableOriginalJson()){
            SDKLog.d("put purchaseData.originalJson");
            params.put("purchaseData", p.getOriginalJson());
        } else {

            SDKLog.d("do not put purchaseData.originalJson");
        }

        // The signature is added only when present, so an empty one never reaches the server.
        if(!TextUtils.isEmpty(p.getSignature())){

            params.put("dataSignature" ,p.getSignature());
        }

        // For example, code 1112 from onPurchasesUpdated gives "verify", while 1113, 1114, 1119,
        // 1120 and 1121 from purchase queries all give "redelivery".
        if (requestCode == 1112) {
            action = "verify";
        } else {
            action = "redelivery";
        }
        params.put("action", action);
        // The start is reported before the test switch, so it is recorded even when the server
        // call is skipped.
        GAReporter.reportChargeCallbackStart(requestCode, skuPrice, skuPriceCode, priceAmountMicros, accountId, userPath, action, isSubsRequest, p, orderTrackId);
        // With server notification turned off, the purchase is consumed directly with an empty
        // platform order id, and the token cache entry is left in place.
        if (!TestUtil.enableNotifyServer()){
            SDKLog.d("for test, disable notify server");

            consumeGooglePurchase(p, "", action,isSubsRequest);
            return;
        }

        localDeliverParameter.action = action;
        localDeliverParameter.skuPrice = skuPrice;
        localDeliverParameter.skuPriceCode = skuPriceCode;
        localDeliverParameter.priceAmountMicros = priceAmountMicros;
        localDeliverParameter.accountId = accountId;
        localDeliverParameter.userPath = userPath;
		localDeliverParameter.purchaseToken = p.getPurchaseToken();
		localDeliverParameter.channelOrderId = p.getOrderId();
		localDeliverParameter.orderTrackId = orderTrackId;

        // Only the first product is used. When no cache gave a prodId, the matching billing map is
        // searched by value, and the first entry whose Google id equals skuId supplies the game
        // id.
        if (p.getProducts().size() > 0) {
            localDeliverParameter.skuId = p.getProducts().get(0);
            Map<String, String> map = billingMap;
            if (isSubsRequest) {
                map = subsBillingMap;
            }
            if (TextUtils.isEmpty(localDeliverParameter.prodId) && map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (entry.getValue().equals(localDeliverParameter.skuId)) {
                        localDeliverParameter.prodId = entry.getKey();
                        break;
                    }
                }
            }
        }
        SDKLog.d("notifyServer, params:" + params);
        // Copies into final locals so the anonymous subscriber can capture them.
        final String skuPriceC = skuPrice;
        final String skuPriceCodeC = skuPriceCode;
        final String priceAmountMicrosC = priceAmountMicros;
        final String accountIdC = accountId;
        final String userPathC = userPath;
        final String actionC = action;
        final String finalOrderTrackId = orderTrackId;
        // A new counter for each call, so every purchase gets its own retry budget.
        final AtomicInteger retryCount = new AtomicInteger(0);
        mManager.notifyServer(params, isSubsRequest)
                .retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Throwable> observable) {
                        return observable.flatMap(new Func1<Throwable, Observable<?>>() {
                            @Override
                            public Observable<?> call(Throwable throwable) {
                                // Backoff doubles from one second: failure 1 waits 1000 ms, 2
                                // waits 2000 ms, 3 waits 4000 ms. The fourth failure reaches
                                // onError, so there are at most four attempts about 7 seconds
                                // apart in total.
                                int count = retryCount.incrementAndGet();
                                if (count > 3) {
                                    return Observable.error(throwable);
                                }
                                long delayMillis = (long) (1000 * Math.pow(2, count - 1));
                                SDKLog.i("重试第 " + count + " 次，延迟 " + delayMillis + "ms");
                                return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
                            }
                        });
                    }
                })
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        SDKLog.i("====e:====" + e.getMessage());
                        GAReporter.reportChargeCallbackFail(requestCode, skuPriceC, skuPriceCodeC, priceAmountMicrosC, accountIdC, userPathC, actionC, isSubsRequest, p, finalOrderTrackId, null, e.getMessage());

                        // Removing the token lets a later purchase query notify this purchase
                        // again.
                        if (mPurchaseTokenMap != null && mPurchaseTokenMap.containsKey(p.getPurchaseToken())) {
                            SDKLog.i("===> 删除重复下单token： " + p.getPurchaseToken());
                            mPurchaseTokenMap.remove(p.getPurchaseToken());
                        }

                    }

                    @Override
                    public void onNext(JSONObject result) {
                        SDKLog.d("notifyServer, onNext, orderInfoResult:" + result);
                        // The branch below runs for any parsed response; apiResult's code is only
                        // reported and does not decide whether the purchase is consumed.
                        ApiResult apiResult = new ApiResult().parse(result);

                        try {
                            String platformOrderId = "";
                            // The platform order id comes from the cached order fields sent in
                            // params, not from the server response.
                            if(!TextUtils.isEmpty(params.get("platformOrderId"))){
                                platformOrderId = params.get("platformOrderId");
                            }

                            GAReporter.reportChargeCallbackSucc(requestCode, skuPriceC, skuPriceCodeC, priceAmountMicrosC, accountIdC, userPathC, actionC, isSubsRequest, p, finalOrderTrackId, String.valueOf(apiResult.getCode()), platformOrderId);

                            // A registered local delivery listener switches to offline delivery.
                            // Consumption then waits for the app's confirmation, and the token
                            // cache entry is removed in onConsumeFinished instead of here.
                            if (needDeliverInOffline()) {
                                localDeliverParameter.platformOrderId = platformOrderId;
                                deliverInOffline(localDeliverParameter, p, isSubsRequest, requestCode);
                            } else {
                                consumeGooglePurchase(p, platformOrderId, actionC, isSubsRequest);
                                // Removing the token cache entry right after starting consumption
                                // stops later purchase queries from sending this purchase again
                                // from the cache.
                                dealWithSP2(p, requestCode, isSubsRequest);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // If reporting or delivery throws, the same delivery path is tried
                            // again, with an empty platform order id for the direct consume.
                            GAReporter.reportChargeCallbackFail(requestCode, skuPriceC, skuPriceCodeC, priceAmountMicrosC, accountIdC, userPathC, actionC, isSubsRequest, p, finalOrderTrackId, apiResult.getCode()+"", e.getMessage());

                            if (needDeliverInOffline()) {
                                deliverInOffline(localDeliverParameter, p, isSubsRequest, requestCode);
                            } else {
                                consumeGooglePurchase(p, "", actionC, isSubsRequest);
                                dealWithSP2(p, requestCode, isSubsRequest);
                            }
                        }

                    }
                });
    }


    /**
     * 中心化结果数据入参发生变化，走离线逻辑的app，将返回的中心化结果以及一些辅助信息传递给app，由app进行离线验证，
     * 验证通过后交付给游戏处理，处理结果返回sdk，从而继续后续流程
     *
     * @param localDeliverParameter 中心化返回结果以及辅助信息
     */
    private void deliverInOffline(GoogleLocalDeliverParameter localDeliverParameter, Purchase purchase, boolean isSubsRequest, int requestCode) {

        // The purchase must pass signature verification and belong to this app's package before
        // the app is asked to deliver. On failure it is reported and left unconsumed, still in
        // mPurchaseTokenMap and in the token cache.
        boolean verify;
        boolean packageMatch;

        String reason = "";

        verify = new PurchaseVerifier(purchase.getOriginalJson(), purchase.getSignature()).doVerify();

        // Compares the running app's package name with the one recorded in the purchase JSON.
        packageMatch = SDKWrapper.getInstance().getContext().getPackageName().equals(purchase.getPackageName());
        if (!verify || !packageMatch) {
            if (!verify) {
                reason += "sign verify fail,";
            }
            if (!packageMatch) {
                reason += "package fail(" + purchase.getPackageName() + ")";
            }
            GAReporter.reportCheckPurchaseIllegality(requestCode, localDeliverParameter.skuPrice, localDeliverParameter.skuPriceCode, localDeliverParameter.priceAmountMicros, localDeliverParameter.accountId, localDeliverParameter.userPath, localDeliverParameter.action, isSubsRequest, purchase, localDeliverParameter.orderTrackId, reason);
            SDKLog.e("deliverInOffline, purchase check fail: " + reason);
            return;
        }

        GAReporter.reportLocalDeliverStart(requestCode, localDeliverParameter.skuPrice, localDeliverParameter.skuPriceCode, localDeliverParameter.priceAmountMicros, localDeliverParameter.accountId, localDeliverParameter.userPath, localDeliverParameter.action, isSubsRequest, purchase, localDeliverParameter.orderTrackId);
        // The listener gets the delivery data as a JSON string. Nothing else happens until it
        // calls onConfirm; this callback has no reject path.
        LocalDeliverManager.getIns().getListener().notifyDeliver(localDeliverParameter.getJsonString(), new LocalDeliverListener.VerifyCallback() {
            @Override
            public void onConfirm() {

                GAReporter.reportLocalDeliverSucc(requestCode, localDeliverParameter.skuPrice, localDeliverParameter.skuPriceCode, localDeliverParameter.priceAmountMicros, localDeliverParameter.accountId, localDeliverParameter.userPath, localDeliverParameter.action, isSubsRequest, purchase, localDeliverParameter.orderTrackId);
                // The server is told about the delivery and the consume is started right away; the
                // consume does not wait for the server's answer.
                notifyClientDelivery(localDeliverParameter, purchase, isSubsRequest, requestCode);

                consumeGooglePurchase(purchase, localDeliverParameter.platformOrderId, localDeliverParameter.action, isSubsRequest);
            }
        });
    }


    // 通知SDK服务器离线交付结果
    private void notifyClientDelivery(GoogleLocalDeliverParameter parameter, final Purchase purchase, final boolean isSubsRequest, final int requestCode) {

        // The purchase JSON is sent only when no platform order id is known, so the server always
        // has one way to find the order. For example, an order from the "current" path has no
        // platformOrderId and sends the full JSON.
        String platformOrderId = parameter.platformOrderId;
        String purchaseData = "";
        if (TextUtils.isEmpty(platformOrderId)) {
            purchaseData = purchase.getOriginalJson();
        }

        GAReporter.reportClientDeliveryStart(requestCode, platformOrderId, parameter.skuPrice, parameter.skuPriceCode, parameter.priceAmountMicros, parameter.accountId, parameter.userPath, parameter.action, isSubsRequest, purchase, parameter.orderTrackId);
        final AtomicInteger retryCount = new AtomicInteger(0);

        // Same backoff as notifyServer: waits of 1, 2 and 4 seconds, with the fourth failure
        // reaching onError.
        mManager.notifyClientDelivery(platformOrderId, purchaseData)
                .retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Throwable> observable) {
                        return observable.flatMap(new Func1<Throwable, Observable<?>>() {
                            @Override
                            public Observable<?> call(Throwable throwable) {
                                int count = retryCount.incrementAndGet();
                                if (count > 3) {
                                    return Observable.error(throwable);
                                }
                                long delayMillis = (long) (1000 * Math.pow(2, count - 1));
                                SDKLog.i("notifyClientDelivery 重试第 " + count + " 次，延迟 " + delayMillis + "ms");
                                return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
                            }
                        });
                    }
                }).subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                          SDKLog.e("notifyClientDelivery onError: " + e.getMessage());
                          GAReporter.reportClientDeliveryFail(requestCode, platformOrderId, parameter.skuPrice, parameter.skuPriceCode, parameter.priceAmountMicros, parameter.accountId, parameter.userPath, parameter.action, isSubsRequest, purchase, parameter.orderTrackId, "defualt_params", e.getMessage());
                    }

                    @Override
                    public void onNext(JSONObject result) {
                        SDKLog.d("notifyClientDelivery onNext, result:" + result);
                        try {
                            // A response without "result" reports code -1. Any non-zero code is
                            // only logged and reported, because consumption was already started by
                            // the caller.
                            JSONObject resultData = result.optJSONObject("result");
                            int code = -1;
                            if (resultData != null) {
                                code = resultData.optInt("code");
                            }
                            String info = "";
                            if(resultData != null){
                                info = resultData.optString("info", "");
                            }
                            GAReporter.reportClientDeliverySucc(requestCode, platformOrderId, parameter.skuPrice, parameter.skuPriceCode, parameter.priceAmountMicros, parameter.accountId, parameter.userPath, parameter.action, isSubsRequest, purchase, parameter.orderTrackId, String.valueOf(code), platformOrderId);
                            if (code != 0) {
                                SDKLog.e("notifyClientDelivery fail, code:" + code + ", info:" + info);
                            }
                        } catch (Exception e) {
                            SDKLog.e("notifyClientDelivery parse result error: " + e.getMessage());
                        }
                    }
                });
    }

    /**
     * The listener's presence alone picks the offline path; the same check is repeated in
     * onConsumeFinished.
     */
    private boolean needDeliverInOffline() {
        return LocalDeliverManager.getIns().getListener() != null;
    }


    /**
     * 消耗对应的InApp商品
     *
     * @param p             购买结果
     * @param platformOrderId 平台订单号
     * @param action        操作，verify or redelivery
     * @param isSubsRequest 请求类型，是否订阅
     */
    private void consumeGooglePurchase(Purchase p, String platformOrderId, String action, boolean isSubsRequest) {
        // Subscriptions are never consumed. Their token is dropped from the dedupe map so a later
        // query can notify them again. In-app purchases are consumed asynchronously, and the
        // result arrives in onConsumeFinished along with the order ids passed here.
        if (!TestUtil.enableConsume()){
            SDKLog.e("for test disable consume");
            return;
        }
        if(isSubsRequest){
            if (mPurchaseTokenMap != null) {
                mPurchaseTokenMap.remove(p.getPurchaseToken());
            }
            return;
        }
        billingManager.consumeAsync(p.getPurchaseToken(), platformOrderId, p.getOrderId(), p, action);

    }


    // 关键流程 GAReporter
    @Override
    public void onConsumeFinished(String token, BillingResult billingResult, String channelOrderId, String action, Purchase purchase, String platformOrderId) {
        // On success with an offline delivery listener, the token cache entry is removed here,
        // since that path skipped dealWithSP2 in notifyServer. On failure or exception, the token
        // leaves the dedupe map, so the next purchase query notifies the server and tries
        // consuming again.
        SDKLog.i("==token:===" + token);
        try {

            SDKLog.i("----onConsumeFinished----");
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                SDKLog.i("----consume success----");
                GAReporter.reportConsumeBillSucc(purchase, channelOrderId, platformOrderId);


                if (LocalDeliverManager.getIns().getListener() != null) {
                    // -1 and false are only passed to the save report, because this callback has
                    // no request code or subscription flag.
                    dealWithSP2(purchase, -1, false);
                }
            } else {
                SDKLog.i("----consume failed----code:" + billingResult.getResponseCode() + ",msg:" + billingResult.getDebugMessage());
                if (mPurchaseTokenMap != null && mPurchaseTokenMap.containsKey(token)) {
                    SDKLog.i("===> 删除重复下单token： " + token);
                    mPurchaseTokenMap.remove(token);
                }

                GAReporter.reportConsumeBillFail(purchase, channelOrderId, platformOrderId, billingResult.getDebugMessage(), String.valueOf(billingResult.getResponseCode()));

            }

        } catch (Exception e) {

            if (mPurchaseTokenMap != null && mPurchaseTokenMap.containsKey(token)) {
                SDKLog.i("===> 删除重复下单token： " + token);
                mPurchaseTokenMap.remove(token);
            }
            GAReporter.reportConsumeBillFail(purchase, channelOrderId, platformOrderId, "onConsumeFinished exception:" + e.getMessage(), "defualt_params");
            e.printStackTrace();
        }


    }

    // purchase成功后，消耗purchase缓存
    private void dealWithSP2(Purchase p, int requestCode, boolean isSubsRequest) {

        // Loads the token cache if it has not been loaded, removes this purchase's token, and
        // persists the whole remaining map. A null purchase changes nothing.
        if (inventoryNew == null) {
            inventoryNew = InventoryNew.getInventory();
            inventoryNew.setmPurchaseMap(jsonToPurchaseMap(PAY_AFTER_SP));
        }

        if (p != null) {
            inventoryNew.removePurchase(p.getPurchaseToken());
            savePurchaseCache(PAY_AFTER_SP, new Gson().toJson(inventoryNew.getmPurchaseMap()), requestCode, isSubsRequest);

        }
    }


    /**
     * 品类变化时或者刷新id时需要更新配置，与服务器同步，保证id一致性。
     *
     * @param requestCode 请求code
     * @param refresh  强制刷新
     */
    private void refreshGoogleSkusAndAllInAppSkusDetails(final int requestCode, boolean refresh, SDKCallBack.Extend cb) {
        // Refetches the mapping when none exists or refresh is true, and queries details after a
        // successful fetch. Otherwise it re-queries details when either detail cache is null or
        // empty. With both caches filled, cb gets code 0 and the cached list as JSON without a
        // network call. For example, billingMap set but ourSkuDetailsList empty leads to a detail
        // query.
        SDKLog.d("what:" + requestCode + ", refresh:" + refresh + ", callback:" + cb + ", billingMap:" + billingMap + ", subsBillingMap:" + subsBillingMap);
        if (billingMap == null || refresh) {  //1.刷新对应关系，初始化bms变量
            getGoogleSkus(new SDKCallBack<String>() {
                @Override
                public void call(int code, String s, String msg) {
                    SDKLog.d("code:" + code + ",s:" + s + ",msg:" + msg);
                    if (code == 0) {
                        getGoogleAllInAppSkuDetails(requestCode, cb);
                    } else {
                        if (cb != null) {
                            cb.callback(1, msg);
                        }
                    }
                }
            }, requestCode);
        } else {
            SDKLog.d("skuDetailsMap:" + BillingManagerProxy.productDetailsMap + ", outSkuDetailsList:" + BillingManagerProxy.ourSkuDetailsList);
            if (BillingManagerProxy.productDetailsMap == null || BillingManagerProxy.productDetailsMap.size() < 1 || BillingManagerProxy.ourSkuDetailsList == null || BillingManagerProxy.ourSkuDetailsList.size() < 1 || refresh) {
               //2.刷新SKUdetails;  //a.qeury的SKU没查询过; b.已经查询过SKU,query失败,但是bms有更新; c.强制刷新
                getGoogleAllInAppSkuDetails(requestCode, cb);

            } else {
                if (cb != null) {
                    if (BillingManagerProxy.ourSkuDetailsList!= null) {
                        SDKLog.d("ft,refreshGoogleSkusAndAllInAppSkusDetails skuDetails:" +  " size:" + BillingManagerProxy.ourSkuDetailsList.size());
                        for (OurSkuDetails skuDetails : BillingManagerProxy.ourSkuDetailsList) {
                            SDKLog.d("ft,refreshGoogleSkusAndAllInAppSkusDetails skuDetails: our:" + skuDetails.getOurProductId() +  ",google:"+ skuDetails.getSku());
                        }
                        SDKLog.d("ft,refreshGoogleSkusAndAllInAppSkusDetails :"+new Gson().toJson(BillingManagerProxy.ourSkuDetailsList));
                    }
                    // The cached list is serialized fresh for each call, so the caller gets a JSON
                    // string rather than the shared list.
                    cb.callback(0, new Gson().toJson(BillingManagerProxy.ourSkuDetailsList));
                }
            }
        }
    }



    private void refreshGoogleSkusAndAllSubsSkusDetails(final int requestCode, boolean needRefresh, SDKCallBack.Extend cb){
        // Same three-way choice as the in-app version, based on subsBillingMap and the
        // subscription detail caches; a failed mapping fetch gives cb code 1 with the error text.
        SDKLog.d("what:" + requestCode + ", refresh:" + needRefresh + ", callback:" + cb + ", billingMap:" + billingMap + ", subsBillingMap:" + subsBillingMap);
        if(subsBillingMap == null || needRefresh){
            getGoogleSkus(new SDKCallBack<String>() {
                @Override
                public void call(int code, String s, String msg) {
                    SDKLog.d("code:" + code + ",s:" + s + ",msg:" + msg);
                    if (code == 0) {
                        getGoogleAllSubsSkuDetails(requestCode, cb);
                    }else{
                        if(cb != null){
                            cb.callback(1, msg);
                        }
                    }
                }
            }, requestCode);
        }else{
            SDKLog.d("subsProductDetailsMap:" + BillingManagerSubsProxy.subsProductDetailsMap + ",ourSubsSkuDetailsList:" + BillingManagerSubsProxy.ourSubsSkuDetailsList);
            if(BillingManagerSubsProxy.subsProductDetailsMap == null || BillingManagerSubsProxy.subsProductDetailsMap.size() < 1
                    || BillingManagerSubsProxy.ourSubsSkuDetailsList == null || BillingManagerSubsProxy.ourSubsSkuDetailsList.size() < 1
                    || needRefresh){
                getGoogleAllSubsSkuDetails(requestCode, cb);
            }else{
                if(cb != null){
                    cb.callback(0, new Gson().toJson(BillingManagerSubsProxy.ourSubsSkuDetailsList));
                }
            }
        }
    }


    //查询订单商品list
    private void queryPurchase(int requestCode) {
        // Does nothing when init has not run; otherwise results arrive in onQueryPurchasesFinished
        // with this request code.
        SDKLog.i("==queryPurchase===");
        if (billingManager != null)
            billingManager.queryPurchases(requestCode);

    }

    @Override
    public void onQueryPurchasesFinished(BillingResult billingResult, List<Purchase> purchaseList, int requestCode) {
        try {


            if (billingResult != null && billingResult.getResponseCode() == BillingResponseCode.OK) {
                if (purchaseList != null && !purchaseList.isEmpty()) {
                    SDKLog.i("=========" + purchaseList.size());
                    for (Purchase p : purchaseList) {
                        // Purchases in other states are reported but not sent to the server.
                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            notifyServer(p, requestCode, false);
                        }
                        GAReporter.reportCheckPurchasedListSucc(requestCode, p);
                        SDKLog.i("=========" + p.getOriginalJson());
                    }
                } else {
                    SDKLog.d("========= purchaseList is Empty");
                    GAReporter.reportCheckPurchasedListFail(requestCode, billingResult.getDebugMessage(), String.valueOf(billingResult.getResponseCode()), "purchaseList is null or empty");
                }

            } else {
                if (billingResult == null) {
                    SDKLog.d("billingResult is Null");
                } else {
                    SDKLog.d("responseCode:" + billingResult.getResponseCode() + ", debugMsg:" + billingResult.getDebugMessage());
                }

                // A null result is reported with the code "defualt_params" and an empty message.
                GAReporter.reportCheckPurchasedListFail(requestCode, billingResult != null ? billingResult.getDebugMessage() : "", String.valueOf(billingResult != null ? billingResult.getResponseCode() : "defualt_params"), "");
            }
        } catch (Exception e) {
            SDKLog.e("error:" + e.getMessage());
            GAReporter.reportCheckPurchasedListFail(requestCode, "onQueryPurchasesFinished exception:" + e.getMessage(), "defualt_params", "");
            e.printStackTrace();
        } finally {
            Map<String, CachePurchase> subs_sp_pids;
            InventoryNew invNew = inventoryNew;

            // The token cache is loaded from disk if nothing has loaded it yet, so a query that
            // arrives before any refresh still sees persisted entries.
            if (invNew == null) {
                inventoryNew = InventoryNew.getInventory();
                subs_sp_pids = jsonToPurchaseMap(PAY_AFTER_SP);
                inventoryNew.setmPurchaseMap(subs_sp_pids);
            } else {
                subs_sp_pids = inventoryNew.getmPurchaseMap();
            }
            boolean isSubs = false;
            for (Map.Entry<String, CachePurchase> entry : subs_sp_pids.entrySet()) {
                // Subscription entries are skipped; only in-app entries are re-sent from the
                // cache.
                if (!entry.getValue().isSubs()) {
                    final String key = entry.getKey();
                    CachePurchase value = entry.getValue();
                    SDKLog.i("-----sp2 purchase : " + key + "----");
                    if (value != null && !TextUtils.isEmpty(value.getPurchaseData())) {
                        //如果查询有，则通知后台，如果后台反馈已消费则，不作处理，否则消耗（mPurchaseTokenMap
                        //如果查询无，取别名。如果value已通知后台，则重新通知到后台
                        String sign = Utils.decode(value.getSignature());
                        if (!TextUtils.isEmpty(value.getPurchaseData())) {

                            // Maps the query code to a redelivery code: 1113 after login or init
                            // gives 1119, 1112 gives 1120, and anything else, such as 1114 after a
                            // purchase update, gives 1121. A token already in flight is skipped
                            // inside notifyServer.
                            if (requestCode == 1113) {
                                notifyServer(value.getPurchaseData(), sign, 1119, isSubs);
                            } else if (requestCode == 1112) {
                                notifyServer(value.getPurchaseData(), sign, 1120, isSubs);
                            } else {
                                notifyServer(value.getPurchaseData(), sign, 1121, isSubs);
                            }

                        } else {
                            SDKLog.e("old info need to delete");
                            inventoryNew.removePurchase(key);
                            savePurchaseCache(PAY_AFTER_SP, new Gson().toJson(inventoryNew.getmPurchaseMap()), requestCode, isSubs);
                        }

                    }
                }

            }
        }

        notifyGameIfNeeded(billingResult, purchaseList, requestCode);
    }


    private void notifyGameIfNeeded(BillingResult billingResult, List<Purchase> purchaseList, int requestCode) {
        // Answers the game only for code 1115 and only after ACTION_QUERY_PURCHASE has stored a
        // callback.
        if (requestCode == 1115 && gameQueryPurchaseCallback != null) {
            // A failed query gives code 1 with {"channel_code":...,"channel_msg":...} built from
            // the billing result.
            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                JSONObject json = new JSONObject();
                try {
                    json.put("channel_code", billingResult.getResponseCode());
                    json.put("channel_msg", billingResult.getDebugMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                gameQueryPurchaseCallback.callback(1, json.toString());
            } else {
                JSONObject json = new JSONObject();
                JSONArray purchase = new JSONArray();
                // Only purchases in the PURCHASED state are listed. For example, one bought and
                // one pending purchase give a one-element channel_order_list, returned with code
                // 0.
                if (purchaseList != null && purchaseList.size() > 0) {
                    for (Purchase p : purchaseList) {

                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            purchase.put(p.getOrderId());
                        }

                    }
                }
                try {
                    json.put("channel_order_list", purchase);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                gameQueryPurchaseCallback.callback(0, json.toString());


            }
        }

    }


}
