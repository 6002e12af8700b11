/*
 * Reads and writes strings in one private preferences file, opened through the application
 * context.
 */
package com.calrivik.log.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** GA's preferences, shared by every instance and kept across launches. Holds strings. */
public class SPUtils<T> {
    private static final String NAME = "calrivik_ga_sp";
    private final SharedPreferences mPrefs;

    public SPUtils(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public T get(String key, T defValue) {
        // A stored key returns its string cast to T, so T has to be String or the cast fails where
        // the value is used. A missing key gives defValue.
        return mPrefs.contains(key) ? (T) mPrefs.getString(key, null) : defValue;
    }

    public void put(String key, T value) {
        // Each value is saved as its String.valueOf text, so null is stored as "null". apply
        // writes to disk in the background.
        mPrefs.edit().putString(key, String.valueOf(value)).apply();
    }
}
