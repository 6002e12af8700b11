/*
 * Both public calls go through config. It first asks HwGooglePlay for the Play account's country
 * code, then sends that country with the SDK user id to the server, and hands the result object to
 * the caller's step on the main thread. A failed country lookup passes on its own code and text. A
 * server answer without result.code 0, or a network error, gives code 1.
 */
package com.alritra.gamecenter.android.third.hwgoogleplay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alritra.gamecenter.android.third.HwGooglePlay;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.ApiHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;

/**
 * The official (web) shop beside Play: whether the server opens it in the Play account's country
 * (GET open/v4/pay/officialPaymentConfig?country=), and its page.
 */
public class TYOfficialPayment {
    /**
     * Source of the country code that each request starts with.
     */
    private final HwGooglePlay googlePlay;

    public TYOfficialPayment(HwGooglePlay googlePlay) {
        this.googlePlay = googlePlay;
    }

    /** (0, the server's config {"country","support","url"}), or the code and message of a failure. */
    public void requestServerCountyConfig(final SDKCallBack.Extend cb) {
        // The whole result object is returned as text, so the game sees support and url exactly as
        // the server sent them.
        config(cb, result -> cb.callback(0, result.toString()));
    }

    /** Opens the shop's page with params in its query: (0, its address), else (1, why). */
    public void openOfficialPage(final HashMap<String, String> params, final SDKCallBack.Base1 cb, final Activity activity) {
        config(cb::callback, result -> {
            // A missing support flag counts as false.
            if (!result.optBoolean("support")) {
                cb.callback(1, "no official shop in " + result.optString("country"));
                return;
            }
            // Each param is appended URL-encoded after any query the server's url already holds.
            Uri.Builder page = Uri.parse(result.optString("url")).buildUpon();
            for (Map.Entry<String, String> param : params.entrySet()) {
                page.appendQueryParameter(param.getKey(), param.getValue());
            }
            // The intent is started before the callback, so the caller hears 0 only after
            // startActivity returns without throwing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, page.build()));
            cb.callback(0, page.build().toString());
        });
    }

    /**
     * The step that runs with the result object when the server answers code 0.
     */
    private interface Config {
        void on(JSONObject result);
    }

    private void config(final SDKCallBack.Extend failed, final Config config) {
        googlePlay.getCountryCode((code, country) -> {
            if (code != 0) {
                failed.callback(code, country);
                return;
            }
            Bundle params = new Bundle();
            params.putString("country", country);
            params.putString("userId", SDKWrapper.getInstance().getUid());
            String url = SDKWrapper.getInstance().getServer() + "open/v4/pay/officialPaymentConfig";
            // Answers are moved to the main thread, where openOfficialPage starts its activity.
            ApiHelper.getInstance().get(url, params, true, 0)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(json -> {
                        JSONObject result = json.optJSONObject("result");
                        // The code defaults to -1, so a result without a code counts as a failure;
                        // the failure text is then the whole response.
                        if (result != null && result.optInt("code", -1) == 0) {
                            config.on(result);
                        } else {
                            failed.callback(1, json.toString());
                        }
                    }, e -> failed.callback(1, String.valueOf(e.getMessage())));
        });
    }
}
