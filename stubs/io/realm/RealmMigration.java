package io.realm;

/** Stand-in for Realm Java 0.8x's RealmMigration (see DynamicRealm). */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
