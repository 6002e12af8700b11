/*
 * Stores JSON events as rows behind the event URI from DbParams and reads them back in batches,
 * through one shared instance bound to the first context and instance name passed in. addJSON
 * appends each event with a hash suffix. When the database file has grown past the larger of its
 * usable space and 32 MiB, addJSON first reads the oldest batch of up to 100 rows through
 * generateDataString and deletes up to that batch's last id with cleanupEvents. generateDataString
 * retries readBatch, and after each failed read purgeOversizeRows deletes rows whose data is over
 * 1.5 MiB; it gives up after ten rounds, or sooner when nothing was purged.
 */
package com.calrivik.log.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calrivik.log.data.DbParams;
import com.calrivik.log.utils.GASDKLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DbAdapter {

    private static final String TAG = "BartonLogAPI.DbAdaoter.";

    /**
     * Rows whose data is longer than 1536 KiB (1,572,864 bytes) are deleted by purgeOversizeRows.
     */
    private static final int OVERSIZE_BYTES = 1536 * 1024;

    /**
     * Upper bound on read-then-purge rounds in generateDataString, so a store that keeps failing
     * ends in null instead of looping forever.
     */
    private static final int MAX_PURGE_ROUNDS = 10;

    private final Context mContext;
    private final ContentResolver contentResolver;
    private final File mDatabaseFile;
    private final DbParams mDbParams;
    /**
     * 32 MiB floor used by belowMemThreshold; the file must be larger than both this and the
     * usable space before old events are dropped.
     */
    private long DEFAULT_MAXSIZE = 32 * 1024 * 1024;

    private static DbAdapter instance;

    private DbAdapter(Context context, String instanceName) {
        mContext = context.getApplicationContext();
        contentResolver = mContext.getContentResolver();
        // Used only to measure the database file's size and free space; all reads and writes go
        // through the content resolver.
        mDatabaseFile = context.getDatabasePath("bartondata");
        mDbParams = DbParams.getInstance(instanceName);
    }

    /**
     * Creates the shared adapter on the first call only; later calls return that same object, and
     * their context and instanceName are ignored.
     */
    public static DbAdapter getInstance(Context context, String instanceName) {
        if (instance == null) {
            instance = new DbAdapter(context, instanceName);
        }
        return instance;
    }

    public static DbAdapter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The static method getInstance(Context context, String packageName) should be called before calling getInstance()");
        }
        return instance;
    }

    private long getMaxCacheSize() {
        return DEFAULT_MAXSIZE;
    }

    /**
     * True when the database file is larger than the bigger of its usable space and
     * getMaxCacheSize(). For example, with 10 MiB usable and the 32 MiB default, the file must
     * exceed 32 MiB. A missing file gives false.
     */
    private boolean belowMemThreshold() {

        if (mDatabaseFile.exists()) {
            return Math.max(mDatabaseFile.getUsableSpace(), getMaxCacheSize()) < mDatabaseFile.length();
        }
        return false;
    }

    /**
     * Removes events with an id up to and including the given one.
     * Returns 1 if events remain, 0 if none remain, -1 on failure.
     */
    public int cleanupEvents(String last_id) {
        Cursor cursor = null;
        int count = -1;
        try {
            int result = -1;
            String[] eventsIds = {last_id};

            // Deletes every row with _id at most last_id in one statement, then probes with a
            // one-row query for any row that is left.
            contentResolver.delete(mDbParams.getEventUri(), "_id <= ?", eventsIds);
            cursor = contentResolver.query(mDbParams.getEventUri(), new String[]{"_id"}, null, null, "_id ASC LIMIT 1");
            // A null cursor leaves result at -1, so the method reports failure even though the
            // delete may already have run.
            if (cursor != null) {
                result = cursor.moveToFirst() ? 1 : 0;
            }
            count = result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    // ignored
                }
            }
        }
        return count;
    }

    /**
     * Counts the stored event rows by querying every column of every row; returns -1 when the
     * query throws or yields no cursor.
     */
    public int cacheItems() {
        Cursor cursor = null;
        int count = -1;
        try {
            cursor = contentResolver.query(mDbParams.getEventUri(), null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    // ignored
                }
            }
        }
        return count;
    }

    /**
     * 添加一条json事件到sqlite中
     */
    public int addJSON(JSONObject json) {
        int ret = -1;
        try {
            // When the file is too large, the oldest batch of up to 100 rows is read and its
            // element 0 (the last id in that batch) is passed to cleanupEvents, which drops the
            // whole batch. A result of -2 means space could not be freed, and the event is not
            // stored.
            if (belowMemThreshold()) {
                Log.i(TAG, "There is not enough space left on the device to store events, so will delete some old events");
                String[] oldestRecords = generateDataString("events", 100);
                if (oldestRecords == null) {
                    return -2;
                }
                ret = cleanupEvents(oldestRecords[0]);
                if (ret == -1) {
                    return -2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        try {
            ContentValues cv = new ContentValues();
            // The stored row is the JSON text, a tab, then the decimal String.hashCode of that
            // text. For example, "{}" has hash 123*31+125 = 3938, so it is stored as "{}\t3938".
            String data = json.toString();
            // the hash lets readBatch detect corrupted rows
            cv.put("data", data + "\t" + data.hashCode());
            cv.put("created_at", System.currentTimeMillis());
            Uri result = contentResolver.insert(mDbParams.getEventUri(), cv);

            // Success needs a returned URI whose trailing id is non-negative; a null URI or a
            // negative id gives -1. Any value left by an earlier cleanup is overwritten here.
            if (result != null && ContentUris.parseId(result) >= 0) {
                ret = 1;
            } else {
                ret = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        try {
            GASDKLog.d("addJSON, result:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns {last _id in the batch, rows joined by newlines} for up to queueSize of the oldest
     * rows, or null. tableName appears only in log text. Each RuntimeException from readBatch
     * counts as one round and triggers purgeOversizeRows over the same rows. If that purge deletes
     * nothing, the same rows remain, so the read is not retried.
     */
    public String[] generateDataString(String tableName, int queueSize) {
        int count = 0;
        while (count < MAX_PURGE_ROUNDS) {
            try {
                return readBatch(queueSize);
            } catch (RuntimeException e) {
                count++;
                Log.i(TAG, "Could not pull records out of database " + tableName + " (round " + count + "): " + e);
                int deleted = purgeOversizeRows(queueSize);
                if (deleted == 0) {
                    return null;
                }
            }
        }
        Log.i(TAG, "Reached max purge rounds, continue on next trigger");
        return null;
    }

    /**
     * Reads up to queueSize rows in ascending _id order. Exceptions from the query or from moving
     * the cursor propagate to generateDataString, while an error in decoding one row is printed
     * and that row is skipped. Returns null when there is no cursor.
     */
    private String[] readBatch(int queueSize) {
        Cursor cursor = null;
        StringBuilder builder;
        String ids;
        try {
            cursor = this.contentResolver.query(mDbParams.getEventUri(), null, null, null, "_id ASC LIMIT " + queueSize);
            if (cursor != null) {
                builder = new StringBuilder();
                ids = null;

                while (cursor.moveToNext()) {
                    // Keeps the id of the final row whether or not that row's data is valid, so
                    // passing it to cleanupEvents removes the whole batch, skipped rows included.
                    if (cursor.isLast()) {
                        ids = cursor.getString(cursor.getColumnIndex("_id"));
                    }
                    try {
                        String data = cursor.getString(cursor.getColumnIndex("data"));
                        if (!TextUtils.isEmpty(data)) {
                            // A row without a tab is used as stored. With a tab, the text after
                            // the last tab must equal the hash of the text before it; otherwise
                            // the row is dropped.
                            int index = data.lastIndexOf("\t");
                            if (index > -1) {
                                String dataHash = data.substring(index).replaceFirst("\t", "");
                                data = data.substring(0, index);
                                if (!(TextUtils.isEmpty(data) || TextUtils.isEmpty(dataHash) || !dataHash.equals(String.valueOf(data.hashCode())))) {
                                    // valid data
                                } else {
                                    // invalid data
                                    continue;
                                }
                            }
                            // Replaces the final character with a closing brace. A valid row
                            // already ending in } is left unchanged, e.g. {"a":1} stays {"a":1}.
                            builder.append(data, 0, data.length() - 1)
                                    .append("}");
                            // Newline separators are written only between rows, never after the
                            // cursor's last row.
                            if (!cursor.isLast()) {
                                builder.append("\n");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // ids stays null only when the cursor had no rows, so an empty table yields null.
                return (ids != null) ? new String[]{ids, builder.toString()} : null;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Scans the same first queueSize rows as readBatch, but selects only _id and the byte length
     * of data as computed by SQLite, so the large values themselves are not loaded. Ids over
     * OVERSIZE_BYTES are collected and then deleted one at a time, so one failed delete does not
     * stop the rest. Returns the number of rows removed; a failed scan returns 0.
     */
    private int purgeOversizeRows(int queueSize) {
        List<String> bad = new ArrayList<String>();
        int deleted = 0;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(mDbParams.getEventUri(), new String[]{"_id", "length(CAST(data AS BLOB))"}, null, null, "_id ASC LIMIT " + queueSize);
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getLong(1) > OVERSIZE_BYTES) {
                    bad.add(cursor.getString(0));
                }
            }
        } catch (RuntimeException e) {
            Log.i(TAG, "Query oversize rows failed: " + e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                    // ignored
                }
            }
        }

        for (String id : bad) {
            try {
                deleted += contentResolver.delete(mDbParams.getEventUri(), "_id = ?", new String[]{id});
            } catch (RuntimeException e) {
                Log.i(TAG, "Delete oversize row " + id + " failed: " + e);
            }
        }
        if (!bad.isEmpty()) {
            Log.i(TAG, "Purged oversize rows: " + bad + ", deleted=" + deleted);
        }
        return deleted;
    }

    /**
     * Removes every row behind the event URI; failures are printed and are not reported to the
     * caller.
     */
    public void deleteAllEvents() {
        try {
            contentResolver.delete(mDbParams.getEventUri(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
