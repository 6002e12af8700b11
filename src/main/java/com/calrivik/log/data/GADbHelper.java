/*
 * Creates the event database at version 1, with one table holding each event's text and its
 * creation time.
 */
package com.calrivik.log.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The event database: one table of stored events, oldest first by _id. */
public class GADbHelper extends SQLiteOpenHelper {

    public GADbHelper(Context context) {
        super(context, DbParams.DATABASE_NAME, null, DbParams.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both data and created_at are required. AUTOINCREMENT never reuses an id, so ordering by
        // _id gives insert order even after rows are deleted.
        db.execSQL("CREATE TABLE " + DbParams.TABLE_EVENTS
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_at INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
