package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the registration token of this app
 * instance, made once per process.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging sIns = new FirebaseMessaging();
    private final String token = "fcm-" + UUID.randomUUID().toString().replace("-", "");

    public static FirebaseMessaging getInstance() {
        return sIns;
    }

    public Task<String> getToken() {
        return new Task<>(token, null);
    }
}
