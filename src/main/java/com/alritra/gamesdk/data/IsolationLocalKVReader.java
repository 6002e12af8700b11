package com.alritra.gamesdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.alritra.gamesdk.api.SDKWrapper;

/** A named key-value store of its own, so one module's keys never meet another's. */
public class IsolationLocalKVReader {
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public IsolationLocalKVReader(String name) {
        prefs = SDKWrapper.getInstance().getContext().getSharedPreferences("alritra_kv_" + name, Context.MODE_PRIVATE);
    }

    /** The stored value, "" when there is none. */
    public String read(String key) {
        return prefs.getString(key, "");
    }

    /** Takes effect on commit. */
    public IsolationLocalKVReader write(String key, String value) {
        if (editor == null) {
            editor = prefs.edit();
        }
        editor.putString(key, value);
        return this;
    }

    public boolean commit() {
        return editor == null || editor.commit();
    }
}
