package io.realm;

/**
 * Stand-in for Realm Java 0.8x's RealmObject (Realm needs its native library and bytecode
 * enhancer, which do not run on the JVM). An object is managed while it lies in a Realm's
 * in-memory store; an unmanaged one is a plain Java object.
 */
public abstract class RealmObject {
    /** The table holding this object while it is managed, else null. */
    transient Realm.Table table;

    /** Deletes this object from its Realm; only inside a write transaction. */
    public void removeFromRealm() {
        if (table == null) {
            throw new IllegalStateException("Object not managed by Realm");
        }
        table.store.checkInTransaction();
        table.remove(this);
        table = null;
    }

    public boolean isValid() {
        return table != null && table.contains(this);
    }

    /** Objects are held in memory, so they are always loaded. */
    public boolean load() {
        return true;
    }
}
