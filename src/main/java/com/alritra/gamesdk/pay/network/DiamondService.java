/*
 * Declares the pay calls as Retrofit GET requests, each emitting the server's reply as one
 * JSONObject through an rx Observable. Each @Query argument becomes one named query parameter, and
 * the extra map adds any further ones. Retrofit leaves a null @Query argument out of the URL, but
 * rejects an extra map holding a null key or value.
 */
package com.alritra.gamesdk.pay.network;

import org.json.JSONObject;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import rx.Observable;

/**
 * The game SDK server's pay requests (Retrofit, on SDKWrapper's server): GET open/v4/pay/<name of
 * the call>, the extra map's entries added to the query.
 */
public interface DiamondService {
    /**
     * Asks which payment types fit a product; prodCount and appInfo are typed as strings like
     * every other parameter, so counts travel as text.
     */
    @GET("open/v4/pay/getPaytype")
    Observable<JSONObject> getPaytype(@Query("prodId") String prodId, @Query("prodName") String prodName,
                                      @Query("userId") String userId, @Query("appId") String appId,
                                      @Query("gameId") String gameId, @Query("prodCount") String prodCount,
                                      @Query("appInfo") String appInfo, @Query("clientId") String clientId,
                                      @Query("packageName") String packageName, @Query("tyGameName") String tyGameName,
                                      @Query("tySubGameName") String tySubGameName,
                                      @Query("tyChannelName") String tyChannelName,
                                      @Query("tyVersionName") String tyVersionName, @QueryMap Map<String, String> extra);

    /**
     * Asks for an order for one product and pay type; the pay type goes out under the lower-case
     * query name paytype, while cancelOrder sends it as payType.
     */
    @GET("open/v4/pay/getOrderInfo")
    Observable<JSONObject> getOrderInfo(@Query("prodId") String prodId, @Query("paytype") String paytype,
                                        @Query("userId") String userId, @Query("appId") String appId,
                                        @Query("gameId") String gameId, @Query("clientId") String clientId,
                                        @Query("packageName") String packageName, @Query("tyGameName") String tyGameName,
                                        @Query("tySubGameName") String tySubGameName,
                                        @Query("tyChannelName") String tyChannelName,
                                        @Query("tyVersionName") String tyVersionName, @QueryMap Map<String, String> extra);

    /**
     * The Java parameter authCode goes out under the query name authorCode; errInfo and reason are
     * sent as plain query values.
     */
    @GET("open/v4/pay/cancelOrder")
    Observable<JSONObject> cancelOrder(@Query("authorCode") String authCode, @Query("userId") String userId,
                                       @Query("clientId") String clientId, @Query("appId") String appId,
                                       @Query("orderId") String orderId, @Query("payType") String payType,
                                       @Query("errInfo") String errInfo, @Query("reason") String reason,
                                       @QueryMap Map<String, String> extra);

    /**
     * The order is named by its platform order id; isNew is a string flag sent exactly as given.
     */
    @GET("open/v4/pay/queryOrder")
    Observable<JSONObject> queryOrder(@Query("platformOrderId") String platformOrderId, @Query("userId") String userId,
                                      @Query("authorCode") String authCode, @Query("appId") String appId,
                                      @Query("clientId") String clientId, @Query("paytype") String paytype,
                                      @Query("isNew") String isNew, @QueryMap Map<String, String> extra);

    /**
     * Unlike the order calls, this one carries no pay type or order id, only the user, game and
     * product.
     */
    @GET("open/v4/pay/consumeDiamond")
    Observable<JSONObject> consumeDiamond(@Query("userId") String userId, @Query("appId") String appId,
                                          @Query("gameId") String gameId, @Query("tyGameName") String tyGameName,
                                          @Query("prodId") String prodId, @Query("clientId") String clientId,
                                          @QueryMap Map<String, String> extra);
}
