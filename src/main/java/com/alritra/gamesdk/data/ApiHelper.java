package com.alritra.gamesdk.data;

import android.os.Bundle;

import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.util.Http;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The SDK's JSON requests. Each Observable makes its request on Schedulers.io() when subscribed
 * and emits the answer's JSON; a failed request is made again up to retry more times (null: none).
 * Failures are the transport's own exceptions; an HTTP status other than 2xx is an
 * IllegalStateException. withCommonParams adds Http's common parameters.
 */
public class ApiHelper {
    private static final ApiHelper sIns = new ApiHelper();

    public static ApiHelper getInstance() {
        return sIns;
    }

    /** GET with params as the query string. */
    public Observable<JSONObject> get(String url, Bundle params, boolean withCommonParams, Integer retry) {
        return request(url, params, withCommonParams, retry, false);
    }

    /** POST with params as a form. */
    public Observable<JSONObject> post(String url, Bundle params, boolean withCommonParams, Integer retry) {
        return request(url, params, withCommonParams, retry, true);
    }

    private Observable<JSONObject> request(final String url, final Bundle params, final boolean withCommonParams,
                                           Integer retry, final boolean post) {
        return Observable.fromCallable(() -> {
            HashMap<String, String> values = new HashMap<>();
            if (params != null) {
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    if (value != null) {
                        values.put(key, String.valueOf(value));
                    }
                }
            }
            if (withCommonParams) {
                Http.addCommonParames(values);
            }
            Request.Builder request = new Request.Builder();
            if (post) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> e : values.entrySet()) {
                    form.add(e.getKey(), e.getValue());
                }
                request.url(url).post(form.build());
            } else {
                HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
                for (Map.Entry<String, String> e : values.entrySet()) {
                    query.addQueryParameter(e.getKey(), e.getValue());
                }
                request.url(query.build());
            }
            try (Response response = SDKWrapper.getInstance().getHttpClient().newCall(request.build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IllegalStateException("HTTP " + response.code() + " from " + url);
                }
                return new JSONObject(response.body().string());
            }
        }).retry(retry == null ? 0 : retry).subscribeOn(Schedulers.io());
    }
}
