package com.alritra.gamecenter.android.third.hwgoogleplay;

import android.text.TextUtils;
import android.util.Base64;

import com.alritra.gamesdk.event.data.PayEventData;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Helpers of the billing flow. */
public final class Utils {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private Utils() {
    }

    /** URL-safe base64 of the text ("" for null): the ids given to Play, the signature kept in SP2. */
    public static String encode(String text) {
        return text == null ? "" : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    /** Reverses encode; "" for null or for text encode did not make. */
    public static String decode(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            return new String(Base64.decode(text, FLAGS), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static boolean isSubsRequest(PayEventData.PayData data) {
        return data != null && data.payReq != null && data.payReq.productType == PayEventData.ProductType.SUBS;
    }

    /** The order's track id (sdk_order_track_id of its extra); a new one when it has none. */
    public static String getOrderTrackId(PayEventData.PayData data) {
        String track = data == null || data.payReq == null || data.payReq.extra == null ? null
                : data.payReq.extra.get("sdk_order_track_id");
        return TextUtils.isEmpty(track) ? UUID.randomUUID().toString() : track;
    }
}
