package com.google.firebase.messaging;

import java.util.Map;

/** Stand-in for Firebase Cloud Messaging's RemoteMessage: a notification part and a data part. */
public class RemoteMessage {
    final String title;
    final String body;
    private final Map<String, String> data;

    public RemoteMessage(String title, String body, Map<String, String> data) {
        this.title = title;
        this.body = body;
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
