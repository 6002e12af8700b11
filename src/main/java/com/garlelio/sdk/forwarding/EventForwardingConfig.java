/*
 * Holds the event forwarding config as Gson parses it from server JSON, and normalize turns that
 * raw value into a cleaned copy. Normalizing trims strings and drops unknown targets and triggers,
 * entries without an id or name, and later duplicates. It also caps each event's params and wraps
 * every list as unmodifiable, while a null source becomes the disabled config. The dispatcher
 * relies on this to find adapters by exact target name and to match triggers by equality.
 */
package com.garlelio.sdk.forwarding;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class EventForwardingConfig {
    public static final String TARGET_APPSFLYER = "appsflyer";
    public static final String TARGET_FIREBASE = "firebase";
    public static final String TARGET_FACEBOOK = "facebook";

    public static final String TRIGGER_AD_SHOW = "onAdShow";
    public static final String TRIGGER_REVENUE_PAID = "onRevenuePaid";

    /**
     * When false, the dispatcher forwards nothing, whatever the targets hold.
     */
    public boolean enabled;

    @SerializedName("config_version")
    public String configVersion;

    @SerializedName("ttl_sec")
    public long ttlSec;

    public List<Target> targets;

    public static final class Target {
        public String target;

        @SerializedName("revenue_enabled")
        public boolean revenueEnabled;

        @SerializedName("custom_events")
        public List<CustomEvent> customEvents;
    }

    public static final class CustomEvent {
        @SerializedName("event_id")
        public String eventId;

        public boolean enabled;

        @SerializedName("event_name")
        public String eventName;

        public String trigger;

        public List<String> params;
    }

    public static EventForwardingConfig disabled() {
        EventForwardingConfig config = new EventForwardingConfig();
        config.enabled = false;
        // Targets is an empty list rather than null, so callers can iterate it directly.
        config.targets = Collections.emptyList();
        return config;
    }

    public static EventForwardingConfig normalize(EventForwardingConfig source) {
        if (source == null) {
            return disabled();
        }

        EventForwardingConfig normalized = new EventForwardingConfig();
        normalized.enabled = source.enabled;
        // A blank version becomes null.
        normalized.configVersion = trimToNull(source.configVersion);
        normalized.ttlSec = source.ttlSec;

        List<Target> targets = new ArrayList<>();
        Set<String> targetKeys = new LinkedHashSet<>();
        if (source.targets != null) {
            for (Target target : source.targets) {
                String targetName = target != null ? trimToNull(target.target) : null;
                // Names are compared after trimming and the first known occurrence wins, so
                // appsflyer, " appsflyer " and unknown together yield a single appsflyer target.
                if (!isKnownTarget(targetName) || !targetKeys.add(targetName)) {
                    continue;
                }
                targets.add(normalizeTarget(targetName, target));
            }
        }
        normalized.targets = Collections.unmodifiableList(targets);
        return normalized;
    }

    private static Target normalizeTarget(String targetName, Target source) {
        Target target = new Target();
        target.target = targetName;
        target.revenueEnabled = source.revenueEnabled;

        List<CustomEvent> events = new ArrayList<>();
        Set<String> eventIds = new LinkedHashSet<>();
        if (source.customEvents != null) {
            for (CustomEvent sourceEvent : source.customEvents) {
                String eventId = sourceEvent != null ? trimToNull(sourceEvent.eventId) : null;
                String eventName = sourceEvent != null ? trimToNull(sourceEvent.eventName) : null;
                String trigger = sourceEvent != null ? trimToNull(sourceEvent.trigger) : null;
                // Disabled events are kept because the dispatcher checks enabled itself; an event
                // is dropped when its trimmed id or name is blank, its trigger is not onAdShow or
                // onRevenuePaid, or its id repeats an earlier one in this target.
                if (eventId == null
                        || eventName == null
                        || !isKnownTrigger(trigger)
                        || !eventIds.add(eventId)) {
                    continue;
                }
                CustomEvent event = new CustomEvent();
                event.eventId = eventId;
                event.enabled = sourceEvent.enabled;
                event.eventName = eventName;
                event.trigger = trigger;
                event.params = normalizeParams(sourceEvent.params);
                events.add(event);
            }
        }
        target.customEvents = Collections.unmodifiableList(events);
        return target;
    }

    private static List<String> normalizeParams(List<String> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> params = new LinkedHashSet<>();
        for (String param : source) {
            String normalized = trimToNull(param);
            if (normalized != null) {
                params.add(normalized);
            }
            // Duplicates collapse in order of first appearance and the check runs after each add,
            // so at most 25 distinct trimmed names survive; with 30 distinct inputs the last 5 are
            // ignored.
            if (params.size() == 25) {
                break;
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(params));
    }

    private static boolean isKnownTarget(String target) {
        return TARGET_APPSFLYER.equals(target)
                || TARGET_FACEBOOK.equals(target)
                || TARGET_FIREBASE.equals(target);
    }

    private static boolean isKnownTrigger(String trigger) {
        return TRIGGER_AD_SHOW.equals(trigger) || TRIGGER_REVENUE_PAID.equals(trigger);
    }

    /**
     * Null, empty and whitespace-only input all become null, so blank strings count as missing
     * everywhere in normalize.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
