package com.garlelio.sdk;

import com.calrivik.log.ebarton.BaseUrl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Constants shared by the SDK's requests and events. */
public final class GarleLioConstants {
    /** Headers of the strategy and event-forwarding requests. */
    public static final Map<String, String> STRATEGY_REQUEST_HEADERS;

    static {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("X-Garlelio-Platform", "android");
        STRATEGY_REQUEST_HEADERS = Collections.unmodifiableMap(headers);
    }

    /** The analytics collector of the SDK's events: the international one. */
    public static final BaseUrl GA_BASE_URL = BaseUrl.INTERNATIONAL;

    private GarleLioConstants() {
    }

    /** The reason code of a failed fill: 204 is no fill, -13 a timeout, others their code. */
    public static String fillFailedReason(int errorCode) {
        switch (errorCode) {
            case 204:
                return "no_fill";
            case -13:
                return "timeout";
            default:
                return String.valueOf(errorCode);
        }
    }

    /** Whether a normalized revenue precision is a real price: publisher defined or exact. */
    public static boolean isRealPricePrecision(int precision) {
        return precision == 2 || precision == 3;
    }
}
