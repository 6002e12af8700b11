package io.realm;

/** Stand-in for Realm Java 0.8x's Sort order (see RealmObject). */
public enum Sort {
    ASCENDING,
    DESCENDING
}
