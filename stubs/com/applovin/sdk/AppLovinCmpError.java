package com.applovin.sdk;

/** Stand-in for AppLovin MAX's AppLovinCmpError. */
public class AppLovinCmpError {
    private final String message;

    AppLovinCmpError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
