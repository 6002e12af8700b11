/*
 * Turns each stage of an in-app billing flow into a PAY event tracked through GASDKMnanger:
 * service connection, product queries, purchase requests, delivery notices, consumption and saved
 * purchase data. Every public report method starts from getCommonParamsBuilder, which adds fixed
 * channel fields and the default pay type, plus the request's fields when a PayData is given. Most
 * purchase-related reporters then merge in appendPurchaseParam. Each finally appends its own
 * scene, status, price or error fields and calls track with a fixed event name. Shared state is
 * read from static fields on HwGooglePlay and HwGooglePlaySDK, so an event's content depends on
 * what those hold at the time of the call.
 */
package com.alritra.gamecenter.android.third.hwgoogleplay;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.calrivik.log.builder.ParamsBuilder;
import com.calrivik.log.ebarton.EventType;
import com.alritra.gamecenter.android.third.HwGooglePlay;
import com.alritra.gamecenter.android.thirdSDK.HwGooglePlaySDK;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.log.gasdk.SDKParamsBuilder;
import com.alritra.gamesdk.util.SDKLog;

import org.json.JSONObject;

/**
 * Holder of static helpers with no fields of its own. The order of steps inside each report method
 * matters, because appendPurchaseParam checks which keys are already in the builder before adding
 * its own.
 */
public class GAReporter {

  /**
   * Skips both null and empty strings, since TextUtils.isEmpty is true for either, so a missing
   * value leaves the key out of the event instead of sending an empty field.
   */
  private static void appendNotNullValue(ParamsBuilder paramsBuilder, String key, String value) {
    if (!TextUtils.isEmpty(value)) {
      paramsBuilder.append(key, value);
    }
  }

  /**
   * Adds cached price, currency and subscription billing fields for one product id, looked up in
   * HwGooglePlay.inventory. With no inventory, or no cached entry for the sku, the builder comes
   * back unchanged. The returned builder is the one passed in, and the callers in this class
   * ignore the return value.
   */
  private static ParamsBuilder appendPriceInfo(ParamsBuilder paramsBuilder, String sku) {
    // Any exception from the lookup or from the getters is swallowed, so the event is still sent;
    // fields appended before the failing call stay in the builder.
    try {
      if (HwGooglePlay.inventory == null
          || HwGooglePlay.inventory.getPurchase(sku) == null) {
        return paramsBuilder;
      }
      CachePurchase cachePurchase = HwGooglePlay.inventory
          .getPurchase(sku);
      // These values bypass the empty check, so whatever the cached getters return is appended as
      // is.
      paramsBuilder.append("sdk_succ_price", cachePurchase.getSkuPrice())
          .append("sdk_succ_price_amount", cachePurchase.getPriceAmountMicros())
          .append("sdk_product_price", cachePurchase.getProPrice())
          .append("sdk_succ_currency", cachePurchase.getSkuPriceCode())
          .append("sdk_product_payment_mode", cachePurchase.getPaymentMode())
          .append("sdk_product_recurrence_mode",
              cachePurchase.getRecurrenceMode())
          .append("sdk_product_billingcycle_count",
              cachePurchase.getBillingCycleCount());
    } catch (Exception e) {
    }

    return paramsBuilder;
  }

  /**
   * Copies a billing-library Purchase into the builder, and a null purchase adds nothing. The
   * first product of the purchase is the key for every lookup below, so a purchase holding several
   * products is reported by its first one only.
   */
  private static void appendPurchaseParam(ParamsBuilder paramsBuilder, Purchase purchase,
      boolean isSubs) {
    if (purchase == null) {
      return;
    }
    appendNotNullValue(paramsBuilder, "sdk_billing_point",
        purchase.getProducts().get(0));
    // A product id already set from the request wins; appendReqParam puts
    // payData.productInfo.prodId there. Only when none is set is the id mapped from the store
    // product through getGAProductID. For example, with no PayData and a subscription purchase of
    // product p, subsProductMap.get(p) is used, and a missing mapping adds nothing.
    if (!hasValidValue(paramsBuilder, "sdk_product_id")) {
      appendNotNullValue(paramsBuilder, "sdk_product_id",
          getGAProductID(isSubs, purchase.getProducts().get(0)));
    }
    appendNotNullValue(paramsBuilder, "sdk_channel_order_info",
        purchase.getOriginalJson());
    appendNotNullValue(paramsBuilder, "sdk_channel_order_id", purchase.getOrderId());
    appendNotNullValue(paramsBuilder, "sdk_channel_purchase_token",
        purchase.getPurchaseToken());
    // Purchase time and state are numbers turned into text, so they are never empty and always
    // pass the check.
    appendNotNullValue(paramsBuilder, "sdk_channel_purchase_time",
        String.valueOf(purchase.getPurchaseTime()));
    appendNotNullValue(paramsBuilder, "sdk_pay_status",
        String.valueOf(purchase.getPurchaseState()));
    // Subscriptions also get the auto-renew flag and the cached price details for their product;
    // one-time purchases skip both.
    if (isSubs) {
      paramsBuilder.append("sdk_product_auto_renewing",
          String.valueOf(purchase.isAutoRenewing()));
      appendPriceInfo(paramsBuilder, purchase.getProducts().get(0));
    }
    // sp1 data is looked up by product id and sp2 data by purchase token, in two separate
    // inventories. When inventory is null, the empty string makes appendNotNullValue leave
    // sdk_sp1_data out.
    appendNotNullValue(paramsBuilder, "sdk_sp1_data",
        HwGooglePlay.inventory != null ? HwGooglePlay.inventory
            .getOneOfPurchase(purchase.getProducts().get(0)) : "");
    appendNotNullValue(paramsBuilder, "sdk_sp2_data",
        HwGooglePlay.inventoryNew.getOneOfPurchase(purchase.getPurchaseToken()));
    // The product price is read here for every purchase type, not only subscriptions. A null
    // inventory or a missing cached entry throws inside the try and is only printed, so the event
    // still goes out without this field.
    try {
      appendNotNullValue(paramsBuilder, "sdk_product_price",
          HwGooglePlay.inventory.getPurchase(purchase.getProducts().get(0)).getProPrice());
    } catch (Throwable e) {
      e.printStackTrace();
    }
    // The profile id is only consulted when no order id came from the request and the purchase
    // carries account identifiers. It is passed through Utils.decode and logged before use.
    if (!hasValidValue(paramsBuilder, "sdk_order_id")
        && purchase.getAccountIdentifiers() != null) {
      String profileId = Utils.decode(purchase.getAccountIdentifiers().getObfuscatedProfileId());
      SDKLog.i("==profiledId：==" + profileId);
      // Subscriptions, and one-time purchases while sEnableV4 is set, report the profile id as
      // sdk_order_id; otherwise it goes to sdk_game_order_id. For example, a one-time purchase
      // with sEnableV4 false fills sdk_game_order_id and leaves sdk_order_id unset.
      if (isSubs || HwGooglePlaySDK.sEnableV4) {
        appendNotNullValue(paramsBuilder, "sdk_order_id", profileId);
      } else {
        appendNotNullValue(paramsBuilder, "sdk_game_order_id", profileId);
      }
    }
  }

  /**
   * Adds the fields of an outgoing pay request, and a null payData adds nothing. payType,
   * productInfo and payReq are read without checks, so they must be set whenever payData is
   * non-null.
   */
  private static void appendReqParam(ParamsBuilder paramsBuilder, PayEventData.PayData payData) {
    if (payData == null) {
      return;
    }
    // This pay type is appended after the default one that getCommonParamsBuilder added, so the
    // request's own value comes later in the builder.
    paramsBuilder.append("sdk_pay_type", payData.payType.paytype);
    paramsBuilder.append("sdk_product_id", payData.productInfo.prodId);
    paramsBuilder.append("sdk_game_order_id", payData.payReq.appInfo);
    // The track id comes from Utils.getOrderTrackId and is appended as returned, without the empty
    // check.
    paramsBuilder.append("sdk_order_track_id", Utils.getOrderTrackId(payData));
    // orderInfo may be absent before a platform order exists. sdk_order_id then stays unset here,
    // which leaves appendPurchaseParam free to fill it from the purchase.
    if (payData.orderInfo != null) {
      appendNotNullValue(paramsBuilder, "sdk_order_id", payData.orderInfo.platformOrderId);
    }
    if (!TextUtils.isEmpty(payData.payReq.offerToken)) {
      paramsBuilder.append("sdk_channel_offerid_token", payData.payReq.offerToken);
    }
    // For a subscription request whose product id maps to a non-empty entry in subsBillingMap, the
    // mapped value, not the request id, becomes the key for the cached price lookup.
    if (payData.payReq.productType == PayEventData.ProductType.SUBS
        && HwGooglePlay.subsBillingMap != null
        && !TextUtils.isEmpty(HwGooglePlay.subsBillingMap.get(payData.payReq.prodId))) {
      appendPriceInfo(paramsBuilder, HwGooglePlay.subsBillingMap.get(payData.payReq.prodId));
    }
  }

  /**
   * Builds the base of every event: fixed channel update and version fields, then the default pay
   * type for the product kind, then the request fields when payData is non-null.
   */
  private static ParamsBuilder getCommonParamsBuilder(boolean isSubs,
      PayEventData.PayData payData) {
    ParamsBuilder commonParams = SDKParamsBuilder.newInstance();
    commonParams.append("sdk_channel_update_time", "2026-07-27")
        .append("sdk_channel_version", "9.0.0")
        .append("sdk_pay_type", getDefaultPayType(isSubs));
    // Request fields go in before any purchase fields. This order lets appendPurchaseParam see an
    // existing sdk_product_id or sdk_order_id and keep it rather than adding a purchase-derived
    // one.
    appendReqParam(commonParams, payData);
    return commonParams;
  }

  /**
   * Picks the pay type label from the product kind and the v4 flag. With isSubs true it returns
   * the subscription label. With isSubs false it returns the global app label when sEnableV4 is
   * set, and the v3 label otherwise.
   */
  public static String getDefaultPayType(boolean isSubs) {
    if (isSubs) {
      return "googleiab.global.app.sub";
    } else {
      if (HwGooglePlaySDK.sEnableV4) {
        return "googleiab.global.app";
      }
      return "googleiab.v3";
    }
  }

  /**
   * Maps a store product id to the id used in events, through subsProductMap for subscriptions or
   * productMap otherwise. It returns the empty string when the chosen map is null. When the map is
   * present but has no entry, it returns whatever the map gives, which may be null;
   * appendNotNullValue drops either result.
   */
  public static String getGAProductID(boolean isSubs, String productID) {
    String retID = "";
    if (isSubs) {
      if (HwGooglePlay.subsProductMap != null) {
        retID = HwGooglePlay.subsProductMap.get(productID);
      }
    } else {
      if (HwGooglePlay.productMap != null) {
        retID = HwGooglePlay.productMap.get(productID);
      }
    }
    return retID;
  }

  /**
   * True when the key holds a non-empty string in the builder's JSON form. optString yields the
   * empty string for a missing key, so an absent key and an empty value both read as false.
   */
  private static boolean hasValidValue(ParamsBuilder paramsBuilder, String key) {
    JSONObject jsonObject = paramsBuilder.toJSONObject();
    String result = jsonObject.optString(key);
    if (!TextUtils.isEmpty(result)) {
      return true;
    }
    return false;
  }

  /**
   * 充值回调失败
   */
  public static void reportChargeCallbackFail(int scene, String price, String currency,
      String price_amount, String user_id, String user_id_path, String orderStatus,
      boolean isSubs, Purchase purchase, String orderTrackId, String errorCode, String errorMsg) {
    // Callback reports pass null for payData, so the product and order ids can only come from the
    // purchase. The explicit arguments below are appended after the purchase fields.
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    appendPurchaseParam(commonParams, purchase, isSubs);
    commonParams.append("sdk_order_track_id", orderTrackId)
        .append("sdk_order_status", orderStatus)
        .append("sdk_c_scene", String.valueOf(scene))
        .append("sdk_succ_price", price)
        .append("sdk_succ_price_amount", price_amount)
        .append("sdk_succ_currency", currency)
        .append("sdk_user_id_path", user_id_path)
        .append("sdk_user_id", user_id)
        .append("sdk_error_msg", errorMsg)
        .append("sdk_event_type", "abnormal");
    // Unlike the error message, which is appended as given, the error code goes through the empty
    // check and is left out when null or empty.
    appendNotNullValue(commonParams, "sdk_error_code", errorCode);
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_charge_callback_fail", commonParams);
  }

  /**
   * 充值回调开始
   */
  public static void reportChargeCallbackStart(int scene, String price, String currency,
      String price_amount, String user_id, String user_id_path, String orderStatus,
      boolean isSubs, Purchase purchase, String orderTrackId) {
    // Same field set as the failure callback minus the error fields, sent with event type normal.
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    appendPurchaseParam(commonParams, purchase, isSubs);
    commonParams.append("sdk_order_track_id", orderTrackId)
        .append("sdk_order_status", orderStatus)
        .append("sdk_c_scene", String.valueOf(scene))
        .append("sdk_succ_price", price)
        .append("sdk_succ_price_amount", price_amount)
        .append("sdk_succ_currency", currency)
        .append("sdk_user_id_path", user_id_path)
        .append("sdk_user_id", user_id)
        .append("sdk_event_type", "normal");
    GASDKMnanger.getGASDK()
        .track(EventType.PAY, "sdk_c_charge_callback_start", commonParams);
  }

  /**
   * 充值回调成功
   */
  public static void reportChargeCallbackSucc(int scene, String price, String currency,
      String price_amount, String user_id, String user_id_path, String orderStatus,
      boolean isSubs, Purchase purchase, String orderTrackId, String errorCode, String orderId) {
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    appendPurchaseParam(commonParams, purchase, isSubs);
    commonParams.append("sdk_order_track_id", orderTrackId)
        .append("sdk_order_status", orderStatus)
        .append("sdk_c_scene", String.valueOf(scene))
        .append("sdk_succ_price", price)
        .append("sdk_succ_price_amount", price_amount)
        .append("sdk_succ_currency", currency)
        .append("sdk_user_id_path", user_id_path)
        .append("sdk_user_id", user_id)
        .append("sdk_error_code", errorCode)
        .append("sdk_event_type", "normal");
    // The order id argument is appended last, only when non-empty, after any sdk_order_id that
    // appendPurchaseParam may already have added from the purchase.
    appendNotNullValue(commonParams, "sdk_order_id", orderId);
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_charge_callback_succ", commonParams);
  }

  /**
   * 校验订单结果不合法
   */
  public static void reportCheckPurchaseIllegality(int scene, String price, String currency,
      String price_amount, String user_id, String user_id_path, String orderStatus, boolean isSubs,
      Purchase purchase, String orderTrackId, String errorMsg) {
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    appendPurchaseParam(commonParams, purchase, isSubs);
    // Unlike appendPurchaseParam, this chain reads the purchase signature directly, so callers
    // must pass a non-null purchase. The channel error code is fixed text, and only the message
    // varies.
    commonParams.append("sdk_order_track_id", orderTrackId)
        .append("sdk_order_status", orderStatus)
        .append("sdk_c_scene", String.valueOf(scene))
        .append("sdk_succ_price", price)
        .append("sdk_succ_price_amount", price_amount)
        .append("sdk_succ_currency", currency)
        .append("sdk_user_id_path", user_id_path)
        .append("sdk_user_id", user_id)
        .append("sdk_event_tips", purchase.getSignature())
        .append("sdk_channel_error_code", "defualt_params")
        .append("sdk_channel_error_msg", errorMsg)
        .append("sdk_event_type", "abnormal");
    GASDKMnanger.getGASDK()
        .track(EventType.PAY, "sdk_c_check_pay_status_by_channel_fail", commonParams);
  }

  /**
   * 查询未完成订单失败
   */
  public static void reportCheckPurchasedListFail(int scene, String errorMsg,
      String errorCode, String tips) {
    // Purchase-list reports have no purchase or request of their own, so they carry the one-time
    // default pay type.
    ParamsBuilder commonParams = getCommonParamsBuilder(false, null);
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_check_purchased_list_fail",
        commonParams.append("sdk_c_scene", String.valueOf(scene))
            .append("sdk_channel_error_msg", errorMsg)
            .append("sdk_channel_error_code", errorCode)
            .append("sdk_event_tips", tips)
            .append("sdk_event_type", "normal"));
  }

  /**
   * 开始查询未完成订单
   */
  public static void reportCheckPurchasedListStart(int scene) {
    ParamsBuilder commonParams = getCommonParamsBuilder(false, null);
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_check_purchased_list_start",
        commonParams.append("sdk_c_scene", String.valueOf(scene))
            .append("sdk_event_type", "normal"));
  }

  /**
   * 完成查询未完成订单
   */
  public static void reportCheckPurchasedListSucc(int scene, Purchase purchase) {
    ParamsBuilder commonParams = getCommonParamsBuilder(false, null);
    // isSubs is fixed to false here, so the one-time pay type, productMap and the sEnableV4 order
    // id rule apply to whatever purchase is passed.
    appendPurchaseParam(commonParams, purchase, false);
    commonParams
        .append("sdk_c_scene", String.valueOf(scene))
        .append("sdk_event_type", "normal");
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_check_purchased_list_succ",
        commonParams);
  }

  /**
   * 通知服务器发货失败
   */
  public static void reportClientDeliveryFail(int scene, String orderId, String price,
      String currency,
      String price_amount, String user_id, String user_id_path, String orderStatus,
      boolean isSubs, Purchase purchase, String orderTrackId, String errorCode, String errorMsg) {
    // Delivery reports pass null for payData, so every id except the explicit order id comes from
    // the purchase.
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    appendPurchaseParam(commonParams, purchase, isSubs);
    commonParams.append("sdk_order_track_id", orderTrackId)
        .append("sdk_order_status", orderStatus)
        .append("sdk_c_scene", String.valueOf(scene))
        .append("sdk_succ_price", price)
        .append("sdk_succ_price_amount", price_amount)
        .append("sdk_succ_currency", currency)
        .append("sdk_user_id_path", user_id_path)
        .append("sdk_user_id", user_id)
        .append("sdk_error_msg", errorMsg)
        .append("sdk_event_type", "abnormal");
    // Both error code and order id are optional; an empty value leaves its key out, while the
    // error message is sent as given.
    appendNotNullValue(commonParams, "sdk_error_code", errorCode);
    appendNotNullValue(commonParams, "sdk_order_id", orderId);
    GASDKMnanger.getGASDK()
        .track(EventType.PAY, "sdk_c_notice_s_delivery_fail", commonParams);
  }

  /**
   * 通知服务器发货开始
   */
  public static void reportClientDeliveryStart(int scene, String orderId, String price,
      String currency,
      String price_amount, String user_id, String user_id_path, String orderStatus,
      boolean isSubs, Purchase purchase, String orderTrackId) {
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    appendPurchaseParam(commonParams, purchase, isSubs);
    commonParams.append("sdk_order_track_id", orderTrackId)
        .append("sdk_order_status", orderStatus)
        .append("sdk_c_scene", String.valueOf(scene))
        .append("sdk_succ_price", price)
        .append("sdk_succ_price_amount", price_amount)
        .append("sdk_succ_currency", currency)
        .append("sdk_user_id_path", user_id_path)
        .append("sdk_user_id", user_id)
        .append("sdk_event_type", "normal");
    appendNotNullValue(commonParams, "sdk_order_id", orderId);
    GASDKMnanger.getGASDK()
        .track(EventType.PAY, "sdk_c_notice_s_delivery_start", commonParams);
  }

  /**
   * 通知服务器发货成功
   */
  public static void reportClientDeliverySucc(int scene, String orderId, String price,
      String currency,
      String price_amount, String user_id, String user_id_path, String orderStatus,
      boolean isSubs, Purchase purchase, String orderTrackId, String errorCode, String orderId2) {
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    appendPurchaseParam(commonParams, purchase, isSubs);
    commonParams.append("sdk_order_track_id", orderTrackId)
        .append("sdk_order_status", orderStatus)
        .append("sdk_c_scene", String.valueOf(scene))
        .append("sdk_succ_price", price)
        .append("sdk_succ_price_amount", price_amount)
        .append("sdk_succ_currency", currency)
        .append("sdk_user_id_path", user_id_path)
        .append("sdk_user_id", user_id)
        .append("sdk_error_code", errorCode)
        .append("sdk_event_type", "normal");
    // Prefers orderId2 when non-empty and falls back to orderId. For example, orderId "A" with
    // orderId2 "" reports "A", and with orderId2 "B" reports "B".
    appendNotNullValue(commonParams, "sdk_order_id",
        TextUtils.isEmpty(orderId2) ? orderId : orderId2);
    GASDKMnanger.getGASDK()
        .track(EventType.PAY, "sdk_c_notice_s_delivery_succ", commonParams);
  }

  /**
   * 消耗bill失败
   */
  public static void reportConsumeBillFail(Purchase purchase, String orderId, String orderStatus,
      String errorMsg,
      String errorCode) {
    // Consume reports always treat the purchase as one-time, so subscription fields such as
    // auto-renew are never added.
    ParamsBuilder commonParams = getCommonParamsBuilder(false, null);
    appendPurchaseParam(commonParams, purchase, false);
    // String.valueOf turns a null status into the text "null" here, while the start and success
    // consume reports pass the status as given.
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_consume_bill_fail",
        commonParams.append("sdk_order_id", orderId)
            .append("sdk_order_status", String.valueOf(orderStatus))
            .append("sdk_event_type", "abnormal")
            .append("sdk_channel_error_code", errorCode)
            .append("sdk_channel_error_msg", errorMsg));
  }

  /**
   * 开始消耗bill
   */
  public static void reportConsumeBillStart(Purchase purchase, String orderId, String orderStatus) {
    ParamsBuilder commonParams = getCommonParamsBuilder(false, null);
    appendPurchaseParam(commonParams, purchase, false);
    // The order id is appended unconditionally, after any sdk_order_id that appendPurchaseParam
    // took from the purchase.
    commonParams.append("sdk_order_id", orderId)
        .append("sdk_order_status", orderStatus)
        .append("sdk_event_type", "normal");
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_consume_bill_start", commonParams);
  }

  /**
   * 消耗bill成功
   */
  public static void reportConsumeBillSucc(Purchase purchase, String orderId, String orderStatus) {
    ParamsBuilder commonParams = getCommonParamsBuilder(false, null);
    appendPurchaseParam(commonParams, purchase, false);
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_consume_bill_succ",
        commonParams.append("sdk_order_id", orderId)
            .append("sdk_order_status", orderStatus)
            .append("sdk_event_type", "normal"));
  }

  /**
   * 请求渠道商品数据失败
   */
  public static void reportGetBillingPointByChannelFail(boolean isSubs,
      PayEventData.PayData payData, String productInfo, String errorMsg, String errorCode) {
    // Product-query reports carry the request's fields when payData is given; sdk_billing_point
    // receives the productInfo argument.
    GASDKMnanger.getGASDK().track(EventType.PAY,
        "sdk_c_get_billing_point_by_channel_fail",
        getCommonParamsBuilder(isSubs, payData)
            .append("sdk_billing_point", productInfo)
            .append("sdk_channel_error_msg", errorMsg)
            .append("sdk_channel_error_code", errorCode)
            .append("sdk_event_type", "abnormal"));
  }

  /**
   * 开始请求渠道商品数据
   */
  public static void reportGetBillingPointByChannelStart(boolean isSubs,
      PayEventData.PayData payData, String productInfo) {
    // Sent before the channel query, with event type normal and no channel fields yet.
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, payData);
    commonParams.append("sdk_billing_point", productInfo)
        .append("sdk_event_type", "normal");
    GASDKMnanger.getGASDK().track(EventType.PAY,
        "sdk_c_get_billing_point_by_channel_start", commonParams);
  }

  /**
   * 请求渠道商品数据成功
   */
  public static void reportGetBillingPointByChannelSucc(boolean isSubs,
      PayEventData.PayData payData, String productInfo, String billingPoint) {
    // The channel's answer goes to sdk_channel_product_info, while sdk_billing_point keeps the
    // productInfo argument.
    GASDKMnanger.getGASDK().track(EventType.PAY,
        "sdk_c_get_billing_point_by_channel_succ",
        getCommonParamsBuilder(isSubs, payData)
            .append("sdk_billing_point", productInfo)
            .append("sdk_event_type", "normal")
            .append("sdk_channel_product_info", billingPoint));
  }

  /**
   * 获取本地计费点失败
   */
  public static void reportGetBillingPointFail(int scene, String errorMsg,
      String errorCode, String tips) {
    // Local billing-point reports use the one-time default pay type; error fields are appended as
    // given, without the empty check.
    GASDKMnanger.getGASDK().track(EventType.PAY,
        "sdk_c_get_billing_point_fail",
        getCommonParamsBuilder(false, null)
            .append("sdk_c_scene", String.valueOf(scene))
            .append("sdk_event_type", "abnormal")
            .append("sdk_error_msg", errorMsg)
            .append("sdk_error_code", errorCode)
            .append("sdk_event_tips", tips));
  }

  /**
   * 开始获取本地计费点
   */
  public static void reportGetBillingPointStart(int scene) {
    // Only the scene distinguishes one start report from another.
    GASDKMnanger.getGASDK().track(EventType.PAY,
        "sdk_c_get_billing_point_start",
        getCommonParamsBuilder(false, null)
            .append("sdk_c_scene", String.valueOf(scene))
            .append("sdk_event_type", "normal"));
  }

  /**
   * 获取本地计费点成功
   */
  public static void reportGetBillingPointSucc(int scene) {
    GASDKMnanger.getGASDK().track(EventType.PAY,
        "sdk_c_get_billing_point_succ",
        getCommonParamsBuilder(false, null)
            .append("sdk_c_scene", String.valueOf(scene))
            .append("sdk_event_type", "normal"));
  }

  /**
   * 连接google play service失败
   */
  public static void reportGooglePayConnectFail(int scene, String errorMsg, String errorCode) {
    // Connection reports use the one-time default pay type, since no product kind is known at that
    // stage.
    ParamsBuilder commonParams = getCommonParamsBuilder(false, null);
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_google_pay_connect_fail",
        commonParams.append("sdk_c_scene", String.valueOf(scene))
            .append("sdk_event_type", "abnormal")
            .append("sdk_channel_error_code", errorCode)
            .append("sdk_channel_error_msg", errorMsg));
  }

  /**
   * 开始连接google play service
   */
  public static void reportGooglePayConnectStart(int scene) {
    ParamsBuilder commonParams = getCommonParamsBuilder(false, null);
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_google_pay_connect_start",
        commonParams.append("sdk_c_scene", String.valueOf(scene))
            .append("sdk_event_type", "normal"));
  }

  /**
   * 连接google play service成功
   */
  public static void reportGooglePayConnectSucc(int scene) {
    ParamsBuilder commonParams = getCommonParamsBuilder(false, null);
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_google_pay_connect_succ",
        commonParams.append("sdk_c_scene", String.valueOf(scene))
            .append("sdk_event_type", "normal"));
  }

  /**
   * 通知发货开始
   */
  public static void reportLocalDeliverStart(int scene, String price, String currency,
      String price_amount, String user_id, String user_id_path, String orderStatus,
      boolean isSubs, Purchase purchase, String orderTrackId) {
    // Local delivery reports share the price, currency and user fields of the callback reports and
    // add no order id of their own.
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    appendPurchaseParam(commonParams, purchase, isSubs);
    commonParams.append("sdk_order_track_id", orderTrackId)
        .append("sdk_order_status", orderStatus)
        .append("sdk_c_scene", String.valueOf(scene))
        .append("sdk_succ_price", price)
        .append("sdk_succ_price_amount", price_amount)
        .append("sdk_succ_currency", currency)
        .append("sdk_user_id_path", user_id_path)
        .append("sdk_user_id", user_id)
        .append("sdk_event_type", "normal");
    GASDKMnanger.getGASDK()
        .track(EventType.PAY, "sdk_c_notice_delivery_start", commonParams);
  }

  /**
   * 通知发货成功
   */
  public static void reportLocalDeliverSucc(int scene, String price, String currency,
      String price_amount, String user_id, String user_id_path, String orderStatus,
      boolean isSubs, Purchase purchase, String orderTrackId) {
    // Sent with event type normal once local delivery succeeded; its fields match the start
    // report.
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    appendPurchaseParam(commonParams, purchase, isSubs);
    commonParams.append("sdk_order_track_id", orderTrackId)
        .append("sdk_order_status", orderStatus)
        .append("sdk_c_scene", String.valueOf(scene))
        .append("sdk_succ_price", price)
        .append("sdk_succ_price_amount", price_amount)
        .append("sdk_succ_currency", currency)
        .append("sdk_user_id_path", user_id_path)
        .append("sdk_user_id", user_id)
        .append("sdk_event_type", "normal");
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_notice_delivery_succ", commonParams);
  }

  /**
   * 查询全部商品详情失败
   */
  public static void reportQuerySkuDetailsFail(boolean isSubs, int scene, String channelErrorMsg,
      String channelErrorCode, String errorMsg, String errorCode, String tips) {
    // Each optional error field is added only when non-empty, so a failure may carry just the
    // channel pair, just the SDK pair, or neither.
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    appendNotNullValue(commonParams, "sdk_channel_error_code", channelErrorCode);
    appendNotNullValue(commonParams, "sdk_channel_error_msg", channelErrorMsg);
    appendNotNullValue(commonParams, "sdk_error_code", errorCode);
    appendNotNullValue(commonParams, "sdk_error_msg", errorMsg);
    appendNotNullValue(commonParams, "sdk_event_tips", tips);
    commonParams.append("sdk_c_scene", String.valueOf(scene))
        .append("sdk_event_type", "abnormal");
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_google_pay_query_all_skudetails_fail",
        commonParams);
  }

  /**
   * 开始查询全部商品详情
   */
  public static void reportQuerySkuDetailsStart(boolean isSubs, int scene) {
    // isSubs only changes the default pay type; no product or purchase fields are added.
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_google_pay_query_all_skudetails_start",
        commonParams.append("sdk_c_scene", String.valueOf(scene))
            .append("sdk_event_type", "normal"));
  }

  /**
   * 查询全部商品详情成功
   */
  public static void reportQuerySkuDetailsSucc(boolean isSubs, int scene, String responseCount,
      String requestCount) {
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    // The counts arrive as strings and are sent under keys without the sdk_ prefix.
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_google_pay_query_all_skudetails_succ",
        commonParams.append("sdk_c_scene", String.valueOf(scene))
            .append("responseCount", responseCount)
            .append("requestCount", requestCount)
            .append("sdk_event_type", "normal"));
  }

  /**
   * 接收渠道支付结果失败
   */
  public static void reportRequestChannelPayFail(PayEventData.PayData payData, boolean isSubs,
      Purchase purchase, String channelErrorMsg, String channelErrorCode, String errorMsg) {
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, payData);
    // Request fields come first, so the purchase's product id and order id only fill gaps the
    // request left.
    appendPurchaseParam(commonParams, purchase, isSubs);
    commonParams.append("sdk_channel_error_code", channelErrorCode)
        .append("sdk_channel_error_msg", channelErrorMsg)
        .append("sdk_event_type", "abnormal");
    // The SDK-side message is optional, while the channel error pair is appended as given.
    appendNotNullValue(commonParams, "sdk_error_msg", errorMsg);
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_request_channel_pay_fail",
        commonParams);
  }

  /**
   * 开始向渠道请求支付
   */
  public static void reportRequestChannelPayStart(boolean isSubs, PayEventData.PayData payData,
      String productInfo, String billingPoint, String tips) {
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, payData);
    // billingPoint goes to sdk_channel_product_info and productInfo to sdk_billing_point, the same
    // pairing the billing-point success report uses.
    commonParams.append("sdk_channel_product_info", billingPoint)
        .append("sdk_billing_point", productInfo)
        .append("sdk_event_type", "normal")
        .append("sdk_event_tips", tips);
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_request_channel_pay_start",
        commonParams);
  }

  /**
   * 接收渠道支付结果成功
   */
  public static void reportRequestChannelPaySucc(PayEventData.PayData payData, boolean isSubs,
      Purchase purchase) {
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, payData);
    // With both a request and a purchase, this event can carry the request's order id together
    // with the purchase's token, time and state.
    appendPurchaseParam(commonParams, purchase, isSubs);
    commonParams.append("sdk_event_type", "normal");
    GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_request_channel_pay_succ",
        commonParams);
  }

  /**
   * 请求渠道商品数据失败
   */
  public static void reportRequestSKUFail(int code, String errmsg) {
    ParamsBuilder commonParams = getCommonParamsBuilder(false, null);
    // The numeric code is turned into text; this event has no sdk_event_type field.
    GASDKMnanger.getGASDK().track(EventType.PAY,
        "sdk_c_request_channel_product_fail",
        commonParams.append("sdk_error_code", String.valueOf(code))
            .append("sdk_error_msg", errmsg));
  }

  /**
   * 开始请求渠道商品数据
   */
  public static void reportRequestSKUStart(boolean isSubs) {
    // Only the common fields are sent; isSubs decides the pay type label.
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    GASDKMnanger.getGASDK().track(EventType.PAY,
        "sdk_c_request_channel_product_start", commonParams);
  }

  /**
   * 请求渠道商品数据成功
   */
  public static void reportRequestSKUSucc(int code, int responseCount) {
    ParamsBuilder commonParams = getCommonParamsBuilder(false, null);
    // Only the response count is added, under a key without the sdk_ prefix.
    GASDKMnanger.getGASDK().track(EventType.PAY,
        "sdk_c_request_channel_product_succ",
        commonParams.append("proj_resp_count", String.valueOf(responseCount)));
  }

  /**
   * 保存SP1数据
   */
  public static void reportSaveSP1(int scene, boolean isSubs, String sp1Data) {
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    // The sp1 data is appended as given, with no empty check, alongside the scene.
    GASDKMnanger.getGASDK().track(EventType.PAY,
        "sdk_c_save_sp1",
        commonParams.append("sdk_sp1_data", sp1Data)
            .append("sdk_c_scene", String.valueOf(scene)));
  }

  /**
   * 保存SP2数据
   */
  public static void reportSaveSP2(int scene, boolean isSubs, String sp2Data) {
    ParamsBuilder commonParams = getCommonParamsBuilder(isSubs, null);
    // Mirrors the sp1 report but under sdk_sp2_data and its own event name.
    GASDKMnanger.getGASDK().track(EventType.PAY,
        "sdk_c_save_sp2",
        commonParams.append("sdk_sp2_data", sp2Data)
            .append("sdk_c_scene", String.valueOf(scene)));
  }
}
