package com.alritra.gamesdk.data;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/** Schema changes between versions of the SDK's Realm; version 0 is the only one so far. */
public class DataMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    }
}
