/*
 * Builds the content URI of the event table from the app's package name and shares one instance
 * per process.
 */
package com.calrivik.log.data;

import android.net.Uri;

/** Names of the event store: the database, its table and the provider's address for the app. */
public class DbParams {
    public static final String DATABASE_NAME = "bartondata";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_EVENTS = "events";
    public static final String AUTHORITY_SUFFIX = ".calrivik.ga.provider";

    private static DbParams instance;
    private final Uri eventUri;

    private DbParams(String packageName) {
        eventUri = Uri.parse("content://" + packageName + AUTHORITY_SUFFIX + "/" + TABLE_EVENTS);
    }

    public static synchronized DbParams getInstance(String packageName) {
        if (instance == null) {
            instance = new DbParams(packageName);
        }
        return instance;
    }

    public Uri getEventUri() {
        return eventUri;
    }
}
