/*
 * Wraps one Realm database and a DESPlus cipher behind a singleton that is created on first use.
 * init must run first. It builds the cipher, picks a writable data folder, sets Realm's default
 * configuration and opens the instance that save, delete and execute write through. While no Realm
 * is open, each write method returns null. Otherwise it returns the RealmAsyncTask from
 * executeTransaction, whose callbacks log the outcome. release closes the instance so a later init
 * can open it again.
 */
package com.alritra.gamesdk.data;

import android.content.Context;

import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.util.DESPlus;
import com.alritra.gamesdk.util.SDKLog;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;

import java.io.File;
import java.util.List;

public class DataManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DataManager manager = null;
    /**
     * Stays null until init opens the default instance, and becomes null again after release;
     * every write method checks it first.
     */
    private Realm realm = null;

    private static final String DB_NAME = "alritra.realm";
    private static final long VERSION = 0;
    private static final String KEY = "com.alritra.game";
    private DESPlus desPlus = null;


    private DataManager() {

    }

    public static DataManager getInstance() {
        if (null == manager) {
            manager = new DataManager();
        }
        return manager;
    }

    /**
     * A second call while a Realm is open only logs and returns. If cipher construction throws,
     * desPlus stays null. encrypt and decrypt then return their input unchanged, because the
     * resulting exception is caught there.
     */
    public void init(final Context context) {
        if (null != realm) {
            SDKLog.e("DataManager Repeated Call Init");
            return;
        }

        try {
            desPlus = new DESPlus(KEY);
        } catch (Exception e) {
            SDKLog.e(e.getMessage(), e);
        }

        String data_folder = SDKWrapper.getInstance().getDBFolderPath(context);
        File data_file = new File(data_folder);
        // Falls back to the app's private files directory when the configured folder is missing,
        // is not a directory, or cannot be both read and written.
        if (!data_file.exists() || !data_file.isDirectory() || !data_file.canWrite() || !data_file.canRead()) {
            data_file = context.getFilesDir();
        }

        // Stored as Realm's default configuration, so any Realm.getDefaultInstance call opens this
        // same file with these schema modules and this migration.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(data_file)
                .name(DB_NAME)
                .schemaVersion(VERSION)
                .setModules(new DataModules())
                .migration(new DataMigration())
                .build());

        try {
            // On failure realm stays null, so every later save, delete and execute call just
            // returns null.
            realm = Realm.getDefaultInstance();
        } catch (Throwable t) {
            SDKLog.e("DataManager init realm failed", t);
        }
    }

    /**
     * Returns the input itself on any failure, so the return value alone does not show whether the
     * text was actually encrypted.
     */
    public String encrypt(String text) {
        String result = text;
        try {
            result = desPlus.encrypt(text);
        } catch (Exception e) {
            SDKLog.e(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Works like encrypt: on any failure, including input it cannot decode, the text comes back
     * unchanged.
     */
    public String decrypt(String text) {
        String result = text;
        try {
            result = desPlus.decrypt(text);
        } catch (Exception e) {
            SDKLog.e(e.getMessage(), e);
        }
        return result;
    }


    /**
     * copyToRealmOrUpdate inserts each element, or overwrites the stored row that has the same
     * primary key.
     */
    public <T extends RealmObject> RealmAsyncTask save(final List<T> t) {
        if (null == realm) {
            return null;
        }

        return realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(t);
            }
        }, new Realm.Transaction.Callback() {
            @Override
            public void onSuccess() {
                SDKLog.i("save realm list success:[" + t.toString() + "]");
            }

            @Override
            public void onError(Exception e) {
                SDKLog.e("save realm list error:" + e.getMessage(), e);
            }
        });
    }

    public <T extends RealmObject> RealmAsyncTask save(final T t) {
        if (null == realm) {
            return null;
        }

        return realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(t);
            }
        }, new Realm.Transaction.Callback() {
            @Override
            public void onSuccess() {
                SDKLog.i("save realm object success:[" + t.toString() + "]");
            }

            @Override
            public void onError(Exception e) {
                SDKLog.e("save realm object error:" + e.getMessage(), e);
            }
        });
    }

    /**
     * The object must be one managed by this Realm for removeFromRealm to remove it.
     */
    public <T extends RealmObject> RealmAsyncTask delete(final T t) {
        if (null == realm) {
            return null;
        }

        return realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                t.removeFromRealm();
            }
        }, new Realm.Transaction.Callback() {
            @Override
            public void onSuccess() {
                SDKLog.i("delete realm object success:[" + t.toString() + "]");
            }

            @Override
            public void onError(Exception e) {
                SDKLog.e("delete realm object error:" + e.getMessage(), e);
            }
        });
    }

    /**
     * Runs the caller's transaction body, but uses logging callbacks in place of a caller-supplied
     * one.
     */
    public RealmAsyncTask execute(final Realm.Transaction trans) {
        if (null == realm) {
            return null;
        }

        return realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                trans.execute(realm);
            }
        }, new Realm.Transaction.Callback() {
            @Override
            public void onSuccess() {
                SDKLog.i("realm transaction success");
            }

            @Override
            public void onError(Exception e) {
                SDKLog.e("realm transaction error:" + e.getMessage(), e);
            }
        });
    }

    public RealmAsyncTask execute(final Realm.Transaction transaction, final Realm.Transaction.Callback callback) {
        if (null == realm) {
            return null;
        }
        return realm.executeTransaction(transaction, callback);
    }

    /**
     * Builds a 64-byte array from the bytes of the encrypted KEY and pads every position past
     * their length with the first byte. For example, 24 encoded bytes fill indices 0 to 23, and
     * indices 24 to 63 all get byte 0's value. The encoded string must be non-empty for this
     * padding to work.
     */
    private byte[] getKey() {
        byte[] key = new byte[64];
        byte[] key_info = encrypt(KEY).getBytes();

        SDKLog.i("" + key_info.length);

        for (int i = 0; i < key.length; i++) {
            if (i < key_info.length) {
                key[i] = key_info[i];
            } else {
                key[i] = key_info[0];
            }
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < key.length; i++) {
            sb.append(key[i]);
        }
        SDKLog.i(sb.toString());

        return key;
    }

    /**
     * Setting realm to null even when it was already closed lets init run again instead of
     * stopping at its repeated-call check.
     */
    public void release() {
        if (null != realm && !realm.isClosed()) {
            realm.close();
        }
        realm = null;
    }
}
