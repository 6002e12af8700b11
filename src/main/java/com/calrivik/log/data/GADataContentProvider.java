/*
 * Exposes the event database through a ContentProvider. Every operation goes to the one events
 * table of the GADbHelper made in onCreate, whatever path the URI has. Selections and their
 * arguments pass through to SQLite unchanged.
 */
package com.calrivik.log.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the event table to DbAdapter (declared in the manifest). The sort order is handed to
 * SQLite as given, since DbAdapter puts its LIMIT there.
 */
public class GADataContentProvider extends ContentProvider {
    private GADbHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new GADbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(DbParams.TABLE_EVENTS, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(DbParams.TABLE_EVENTS, null, values);
        // SQLite's insert returns -1 on failure, and the caller then gets null instead of a URI.
        // On success the new row id is appended, so id 7 gives …/events/7.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(DbParams.TABLE_EVENTS, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(DbParams.TABLE_EVENTS, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }
}
