/*
 * Holds one GA instance's settings, which are read from a Builder when build is called. The
 * Builder starts with the internal collector, empty ids and no common parameters. Each with… call
 * overwrites one field or adds one parameter, and build hands the Builder to the private
 * constructor. The common parameters are copied into a new insertion-ordered map, and
 * getPropertiesJson turns them into a fresh JSONObject on each call.
 */
package com.calrivik.log.builder;

import android.content.Context;

import com.calrivik.log.ebarton.BaseUrl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The ids, base URL and common parameters of one GA instance. */
public class GAConfiguration {
    private final Context context;
    private final BaseUrl baseUrl;
    private final String projectId;
    private final String clientId;
    private final String gameId;
    private final Map<String, String> commonParams;

    private GAConfiguration(Builder b) {
        context = b.context;
        baseUrl = b.baseUrl;
        projectId = b.projectId;
        clientId = b.clientId;
        gameId = b.gameId;
        // A copy, so calling withCommonParams again on the same Builder after build leaves this
        // configuration unchanged.
        commonParams = new LinkedHashMap<>(b.commonParams);
    }

    public Context getContext() {
        return context;
    }

    public BaseUrl getBaseUrl() {
        return baseUrl;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getGameId() {
        return gameId;
    }

    /** The common parameters as a new object. */
    public JSONObject getPropertiesJson() {
        // A new object each call, in insertion order, so a caller can add to it without touching
        // the stored map.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> e : commonParams.entrySet()) {
            try {
                // org.json drops a key whose value is null and throws for a null key; a failed put
                // is printed and skipped, and the other parameters still go in.
                json.put(e.getKey(), e.getValue());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return json;
    }

    @Override
    public String toString() {
        return "GAConfiguration{baseUrl=" + baseUrl + ", projectId=" + projectId + ", clientId=" + clientId
                + ", gameId=" + gameId + ", commonParams=" + commonParams + "}";
    }

    public static class Builder {
        private Context context;
        /**
         * With these defaults, an id that is never set reaches the configuration as "" rather than
         * null.
         */
        private BaseUrl baseUrl = BaseUrl.INTERNAL;
        private String projectId = "";
        private String clientId = "";
        private String gameId = "";
        private final Map<String, String> commonParams = new LinkedHashMap<>();

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withBaseUrl(BaseUrl baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder withProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder withGameId(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public Builder withCommonParams(String key, String value) {
            // A repeated key replaces its value but keeps its first position in the order.
            commonParams.put(key, value);
            return this;
        }

        public GAConfiguration build() {
            return new GAConfiguration(this);
        }
    }
}
