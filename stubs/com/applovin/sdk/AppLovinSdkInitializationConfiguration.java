package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AppLovin MAX's AppLovinSdkInitializationConfiguration and its builder. */
public class AppLovinSdkInitializationConfiguration {
    final String sdkKey;
    final String mediationProvider;
    final List<String> testDeviceIds;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        sdkKey = builder.sdkKey;
        mediationProvider = builder.mediationProvider;
        testDeviceIds = builder.testDeviceIds;
    }

    /** Like the real SDK, a missing SDK key is refused. */
    public static Builder builder(String sdkKey) {
        if (sdkKey == null || sdkKey.trim().isEmpty()) {
            throw new IllegalArgumentException("No SDK key specified");
        }
        return new Builder(sdkKey);
    }

    public static class Builder {
        private final String sdkKey;
        private String mediationProvider;
        private List<String> testDeviceIds = new ArrayList<>();

        Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setMediationProvider(String provider) {
            mediationProvider = provider;
            return this;
        }

        public Builder setTestDeviceAdvertisingIds(List<String> ids) {
            testDeviceIds = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(this);
        }
    }
}
