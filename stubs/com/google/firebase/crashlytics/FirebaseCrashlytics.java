package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics, with no network: it keeps the custom keys, the log lines and
 * the user id, and each recorded exception becomes a non-fatal report carrying them, recorded and
 * printed.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics sIns = new FirebaseCrashlytics();
    /** The non-fatal reports, oldest first. */
    public static final List<Map<String, Object>> reports = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> keys = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private String userId = "";

    public static FirebaseCrashlytics getInstance() {
        return sIns;
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
        System.out.println("crashlytics: key " + key + "=" + value);
    }

    public synchronized void log(String message) {
        logs.add(message);
        System.out.println("crashlytics: log " + message);
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
        System.out.println("crashlytics: user " + identifier);
    }

    public synchronized void recordException(Throwable throwable) {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("exception", throwable.toString());
        report.put("stack", Arrays.asList(throwable.getStackTrace()));
        report.put("keys", new LinkedHashMap<>(keys));
        report.put("logs", new ArrayList<>(logs));
        report.put("userId", userId);
        reports.add(report);
        System.out.println("crashlytics: non-fatal report " + report);
    }
}
