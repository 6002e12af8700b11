package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Analytics, with no network: it keeps the default event parameters (a
 * copy), the user id and the user properties, and records and prints each event with the default
 * parameters merged in (the event's own win) and each user property. Names that break Firebase's rules
 * (letters, digits and _, starting with a letter; events up to 40 characters, properties up to
 * 24; no firebase_, google_ or ga_ prefix) are dropped with a message, as Firebase does. The app
 * instance id is made once and kept in preferences.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics sIns;
    /** What would have gone to Firebase, oldest first. */
    public static final List<Map<String, Object>> logged = Collections.synchronizedList(new ArrayList<>());
    private final Context context;
    private Bundle defaults = new Bundle();
    private String userId;

    private FirebaseAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sIns == null) {
            sIns = new FirebaseAnalytics(context);
        }
        return sIns;
    }

    public void setDefaultEventParameters(Bundle parameters) {
        defaults = parameters == null ? new Bundle() : new Bundle(parameters);
    }

    public Task<String> getAppInstanceId() {
        SharedPreferences sp = context.getSharedPreferences("firebase-analytics", Context.MODE_PRIVATE);
        String id = sp.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("app_instance_id", id).apply();
        }
        return new Task<>(id, null);
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setUserProperty(String name, String value) {
        if (valid("user property", name, 24)) {
            record("userProperty", name, Collections.singletonMap(name, value));
        }
    }

    public void logEvent(String name, Bundle params) {
        if (!valid("event", name, 40)) {
            return;
        }
        Map<String, Object> merged = new HashMap<>();
        for (Bundle b : new Bundle[]{defaults, params}) {
            if (b != null) {
                for (String key : b.keySet()) {
                    merged.put(key, b.get(key));
                }
            }
        }
        record("event", name, merged);
    }

    private static boolean valid(String what, String name, int max) {
        boolean ok = name != null && name.length() <= max && name.matches("[A-Za-z][A-Za-z0-9_]*")
                && !name.startsWith("firebase_") && !name.startsWith("google_") && !name.startsWith("ga_");
        if (!ok) {
            System.out.println("firebase analytics: " + what + " name not valid, dropped: " + name);
        }
        return ok;
    }

    private void record(String type, String name, Map<String, Object> params) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("type", type);
        record.put("name", name);
        record.put("params", params);
        record.put("userId", userId);
        logged.add(record);
        System.out.println("firebase analytics: " + record);
    }
}
