package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for AppLovin's event service: prints and keeps each tracked event. */
public class AppLovinEventService {
    private final List<String> events = new ArrayList<>();

    public synchronized void trackEvent(String name, Map<String, String> parameters) {
        events.add(name + " " + parameters);
        System.out.println("applovin: event " + name + " " + parameters);
    }

    /** The events tracked so far, as "name {params}". */
    public synchronized List<String> trackedEvents() {
        return new ArrayList<>(events);
    }
}
