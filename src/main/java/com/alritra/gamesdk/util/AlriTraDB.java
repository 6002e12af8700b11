package com.alritra.gamesdk.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.login.model.LocalLoginData;

import java.io.File;
import java.util.ArrayList;

/**
 * The account store of older SDK versions: a SQLite database the SDK no longer writes. Its rows
 * are read so LocalDataManager can carry them over into Realm.
 */
public class AlriTraDB {
    public static final String DB_NAME = "alritra.db";
    private static final AlriTraDB sIns = new AlriTraDB();

    public static AlriTraDB getDB() {
        return sIns;
    }

    /** Every stored account; empty when this device never had the old store. */
    public ArrayList<LocalLoginData> getOldAll() {
        ArrayList<LocalLoginData> all = new ArrayList<>();
        File file = SDKWrapper.getInstance().getContext().getDatabasePath(DB_NAME);
        if (!file.exists()) {
            return all;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT id, pwd, phone, token, time FROM login_data", null)) {
            while (c.moveToNext()) {
                all.add(new LocalLoginData(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
            }
        } catch (Exception e) {
            SDKLog.e("AlriTraDB read failed", e);
        }
        return all;
    }
}
