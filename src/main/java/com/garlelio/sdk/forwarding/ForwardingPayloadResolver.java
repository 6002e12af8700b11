package com.garlelio.sdk.forwarding;

import java.util.HashMap;

/** Turns an ad event into a target's parameters; null skips the target. */
interface ForwardingPayloadResolver {
    HashMap<String, String> resolveRevenue(String target, ForwardingEventContext context);

    HashMap<String, String> resolveCustomEvent(String target, EventForwardingConfig.CustomEvent event,
                                               ForwardingEventContext context);
}
