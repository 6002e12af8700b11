/*
 * Delivers data from a publisher to every handler subscribed to the same topic string, on the
 * publisher's thread and in subscription order. Nothing here removes a subscription, and
 * subscribing one handler twice makes it run twice per publish.
 */
package com.alritra.gamesdk.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Topics between the SDK's parts: publish hands the data to each subscriber at once. */
public final class EventBus {
    private static final Map<String, List<EventHandler<?>>> HANDLERS = new HashMap<>();

    private EventBus() {
    }

    public static synchronized void subscribe(String topic, EventHandler<?> handler) {
        HANDLERS.computeIfAbsent(topic, t -> new ArrayList<>()).add(handler);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void publish(String topic, Object data) {
        List<EventHandler<?>> handlers;
        synchronized (EventBus.class) {
            // The list is copied under the lock and the handlers run outside it, so a handler may
            // subscribe during publish without breaking the loop; a new subscriber is first called
            // on the next publish, and an unknown topic calls nothing.
            handlers = new ArrayList<>(HANDLERS.getOrDefault(topic, new ArrayList<>()));
        }
        for (EventHandler handler : handlers) {
            handler.call(data);
        }
    }
}
