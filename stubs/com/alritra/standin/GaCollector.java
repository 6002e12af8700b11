package com.alritra.standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the analytics collector, POST api/bilog5/ga: the body holds events, one JSON object
 * a line. Each event is kept and printed; the answer counts the events received.
 */
public class GaCollector {
    private static final List<JSONObject> sEvents = new ArrayList<>();
    private static final List<Integer> sBatches = new ArrayList<>();

    public static void install() {
        StandInServer.register("api/bilog5/ga", (query, body) -> {
            int n = 0;
            for (String line : body.split("\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JSONObject event = new JSONObject(line);
                System.out.println("ga: " + event.optString("type") + " " + event.optString("event") + " " + event.optJSONObject("properties"));
                synchronized (GaCollector.class) {
                    sEvents.add(event);
                }
                n++;
            }
            synchronized (GaCollector.class) {
                sBatches.add(n);
            }
            return "{\"code\":0,\"received\":" + n + "}";
        });
    }

    /** The events received so far, oldest first. */
    public static synchronized List<JSONObject> events() {
        return new ArrayList<>(sEvents);
    }

    /** How many events each request carried, in order. */
    public static synchronized List<Integer> batches() {
        return new ArrayList<>(sBatches);
    }

    public static synchronized void clear() {
        sEvents.clear();
        sBatches.clear();
    }
}
