package com.garlelio.sdk.forwarding;

import java.util.HashMap;

/** One forwarding target (an attribution or analytics SDK). */
interface ForwardingProviderAdapter {
    String target();

    boolean isReady();

    void reportRevenue(ForwardingEventContext context, HashMap<String, String> params);

    void reportCustomEvent(String eventName, HashMap<String, String> params);
}
