package io.realm;

/**
 * Stand-in for Realm Java 0.8x's DynamicRealm, the untyped view handed to a RealmMigration. The
 * in-memory stand-in starts empty in each process, so no migration ever runs.
 */
public class DynamicRealm {
    DynamicRealm() {
    }
}
