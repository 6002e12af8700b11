/*
 * Carries the host's init settings in public fields, filled through a Builder. The Builder's build
 * returns the very object it has been filling, so Builder calls made after build still change that
 * config. User consent defaults to granted, do-not-sell to off, and test mode is on whenever test
 * device ids are listed. The strategy URL is not stored; getBaseUrl reads it from the manifest on
 * each call.
 */
package com.garlelio.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garlelio.sdk.consent.ConsentProviderConfig;
import com.garlelio.sdk.consent.ExternalConsentConfig;
import com.garlelio.sdk.consent.GarleLioConsentConfig;
import com.garlelio.sdk.consent.MaxConsentConfig;
import com.garlelio.sdk.context.GarleLioContextManager;

import java.util.ArrayList;
import java.util.List;

/** The host's init settings. The consent config set last decides who owns consent. */
public class GarleLioConfig {
    /** Manifest meta-data naming the strategy server, without a trailing slash. */
    static final String BASE_URL_META = "com.garlelio.sdk.BASE_URL";

    public String projectId;
    public String appId;
    public boolean debug;
    public boolean muted;
    public List<String> testDeviceIds = new ArrayList<>();
    public boolean hasUserConsent = true;
    public boolean doNotSell;
    public ConsentProviderConfig consentConfig;

    /** Test mode: the host listed test devices. */
    public boolean isTest() {
        return testDeviceIds != null && !testDeviceIds.isEmpty();
    }

    /** The strategy server's base URL from the app's manifest meta-data, or null when not set. */
    public String getBaseUrl() {
        // Null until GarleLioContextManager holds an application context, so a call made before
        // then gives null.
        Context context = GarleLioContextManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        try {
            // GET_META_DATA is needed for metaData to be filled, and metaData is null when the
            // manifest has no meta-data.
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Bundle.getString gives null when the key is missing or its value is not a string.
            return meta == null ? null : meta.getString(BASE_URL_META);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static class Builder {
        private final GarleLioConfig config = new GarleLioConfig();

        public Builder projectId(String projectId) {
            config.projectId = projectId;
            return this;
        }

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder debug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public Builder testDeviceIds(List<String> ids) {
            // A copy, so later changes to the caller's list don't change test mode; null becomes
            // an empty list.
            config.testDeviceIds = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
            return this;
        }

        public Builder hasUserConsent(boolean hasUserConsent) {
            config.hasUserConsent = hasUserConsent;
            return this;
        }

        public Builder doNotSell(boolean doNotSell) {
            config.doNotSell = doNotSell;
            return this;
        }

        public Builder externalConsent(ExternalConsentConfig consent) {
            // The three consent setters all write consentConfig, so any one of them replaces what
            // an earlier one set.
            config.consentConfig = consent;
            return this;
        }

        public Builder garlelioConsent(GarleLioConsentConfig consent) {
            config.consentConfig = consent;
            return this;
        }

        public Builder maxConsent(MaxConsentConfig consent) {
            config.consentConfig = consent;
            return this;
        }

        public GarleLioConfig build() {
            // The same object on every call, not a copy.
            return config;
        }
    }
}
