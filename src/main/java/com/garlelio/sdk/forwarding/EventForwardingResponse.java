package com.garlelio.sdk.forwarding;

import com.google.gson.annotations.SerializedName;

/** Body of the event-forwarding config endpoint and of its bundled default. */
final class EventForwardingResponse {
    @SerializedName("event_forwarding")
    EventForwardingConfig eventForwarding;
}
