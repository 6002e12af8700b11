/*
 * Bundles the values SDK init needs, built with a nested Builder whose with methods fill fields
 * and whose build copies them into the final fields of a new InitParam. Unset strings and the
 * activity stay null and appId stays 0. The server list is never null, because the builder starts
 * with an empty list and replaces a null argument with a new empty one.
 */
package com.alritra.gamesdk.model;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** What SDKAPI.init needs: the host activity, the app's ids and the server address(es). */
public class InitParam {
    private final Activity activity;
    private final String clientId;
    private final int appId;
    private final String serverUrl;
    private final List<String> serverList;

    private InitParam(Builder b) {
        activity = b.activity;
        clientId = b.clientId;
        appId = b.appId;
        serverUrl = b.serverUrl;
        // The list reference is kept, not copied, so later changes to the list handed to
        // withServerList show through getServerList.
        serverList = b.serverList;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getClientId() {
        return clientId;
    }

    public int getAppId() {
        return appId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /** The servers to fall back on, in order; never null. */
    public List<String> getServerList() {
        return serverList;
    }

    public static class Builder {
        private Activity activity;
        private String clientId;
        private int appId;
        private String serverUrl;
        private List<String> serverList = new ArrayList<>();

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder withAppId(int appId) {
            this.appId = appId;
            return this;
        }

        public Builder withServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder withServerList(List<String> serverList) {
            this.serverList = serverList == null ? new ArrayList<>() : serverList;
            return this;
        }

        public InitParam build() {
            return new InitParam(this);
        }
    }
}
