/*
 * Forwards already-resolved string parameters to the SDKAPI singleton for the "appsflyer" or
 * "firebase" target chosen at construction. Revenue goes to the appsflyer revenue call or to a
 * Firebase "ad_impression" event whose value is sent as a number; custom events go to the matching
 * event call.
 */
package com.garlelio.sdk.forwarding;

import com.garlelio.sdk.infra.Logger;
import com.alritra.gamesdk.api.SDKAPI;

import java.util.HashMap;
import java.util.Map;

/** 将标准化参数交给 SDKAPI 上报。 */
final class SdkApiForwardingAdapter implements ForwardingProviderAdapter {

    private static final String TAG = "SdkApiForwardingAdapter";
    private static final String FIREBASE_VALUE = "value";
    private final String target;

    SdkApiForwardingAdapter(String target) {
        // Any other target throws; EventForwardingManager.addAdapterSafely catches this and leaves
        // the adapter out.
        if (!"appsflyer".equals(target)
                && !"firebase".equals(target)) {
            throw new IllegalArgumentException("Unsupported SDKAPI target: " + target);
        }
        this.target = target;
    }

    @Override
    public String target() {
        return target;
    }

    @Override
    public void reportRevenue(ForwardingEventContext context, HashMap<String, String> params) {
        if ("appsflyer".equals(target)) {
            SDKAPI.getIns().appsFlyerAdRevenueReport(params);
            Logger.i(TAG, "Queued AppsFlyer ad revenue through SDKAPI, showId=" + context.showId);
            return;
        }
        // Any target other than "appsflyer" is "firebase" here, as the constructor guarantees.
        reportFirebaseEvent("ad_impression",
                toFirebaseAdRevenueParams(params));
        Logger.i(TAG, "Queued Firebase ad_impression through SDKAPI, showId=" + context.showId);
    }

    @Override
    public void reportCustomEvent(String eventName, HashMap<String, String> params) {
        if ("appsflyer".equals(target)) {
            SDKAPI.getIns().appsFlyerEventReport(eventName, params);
            Logger.i(TAG, "Queued AppsFlyer custom event through SDKAPI, eventName="
                    + eventName);
        } else {
            reportFirebaseEvent(eventName, toFirebaseParams(params));
            Logger.i(TAG, "Queued Firebase custom event through SDKAPI, eventName=" + eventName);
        }
    }

    private void reportFirebaseEvent(String eventName, Map<String, Object> params) {
        SDKAPI.getIns().firebaseEventReport(eventName, params);
    }

    static Map<String, Object> toFirebaseParams(HashMap<String, String> standardizedParams) {
        // Copies into a new map, so replacing "value" later does not alter the caller's map.
        return new HashMap<>(standardizedParams);
    }

    /** Firebase ad_impression 的 value 以数值上报。 */
    static Map<String, Object> toFirebaseAdRevenueParams(HashMap<String, String> standardizedParams) {
        Map<String, Object> result = toFirebaseParams(standardizedParams);
        String raw = standardizedParams.get(FIREBASE_VALUE);
        // "value" is parsed to a Double, so a non-numeric string throws NumberFormatException; the
        // resolver writes it with Double.toString, e.g. "1.0E-4", which parses back to 0.0001.
        if (raw != null) {
            result.put(FIREBASE_VALUE, Double.valueOf(raw));
        }
        return result;
    }

    @Override
    public boolean isReady() {
        // Always ready, with no readiness check.
        return true;
    }
}
