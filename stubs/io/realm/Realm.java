/*
 * Holds every store only in a static map for the life of the process, so all data is lost when the
 * process ends, unlike Realm, which keeps each configuration's data in a file on disk.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm Java 0.8x's Realm (see RealmObject), holding its data in memory: one store
 * per configuration path, one table per model class, rows keyed by the @PrimaryKey field.
 * Writes need a write transaction; one thread writes at a time; a transaction does not nest on
 * its thread. The asynchronous executeTransaction(Transaction, Callback) runs on a worker thread
 * once the write lock is free and reports on the caller's looper, as Realm 0.8x does.
 */
public class Realm implements Closeable {
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "realm-async");
        t.setDaemon(true);
        return t;
    });
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);

        class Callback {
            public void onSuccess() {
            }

            public void onError(Exception e) {
            }
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Returns a new instance on each call and never checks the calling thread, unlike Realm, which
     * hands back one reference-counted instance per thread and throws when an instance is used
     * from another thread.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new NullPointerException("No default RealmConfiguration was found. Call setDefaultConfiguration() first");
        }
        return new Realm(STORES.computeIfAbsent(defaultConfiguration.getPath(), p -> new Store()));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store.table(clazz));
    }

    public void beginTransaction() {
        checkOpen();
        if (store.lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Nested transactions are not allowed.");
        }
        store.lock.lock();
        synchronized (store) {
            store.before = new HashMap<>();
            for (Table t : store.tables.values()) {
                LinkedHashMap<Object, RealmObject[]> rows = new LinkedHashMap<>();
                for (Map.Entry<Object, RealmObject> e : t.rows.entrySet()) {
                    rows.put(e.getKey(), new RealmObject[]{e.getValue(), t.copyOf(e.getValue())});
                }
                store.before.put(t, rows);
            }
        }
    }

    public void commitTransaction() {
        store.checkInTransaction();
        store.before = null;
        store.lock.unlock();
    }

    /** Puts back the rows and their field values as they were at beginTransaction. */
    public void cancelTransaction() {
        store.checkInTransaction();
        synchronized (store) {
            for (Table t : store.tables.values()) {
                t.rows.clear();
                Map<Object, RealmObject[]> rows = store.before.get(t);
                if (rows != null) {
                    for (Map.Entry<Object, RealmObject[]> e : rows.entrySet()) {
                        copyFields(e.getValue()[1], e.getValue()[0]);
                        e.getValue()[0].table = t;
                        t.rows.put(e.getKey(), e.getValue()[0]);
                    }
                }
            }
            store.before = null;
        }
        store.lock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (store.lock.isHeldByCurrentThread()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public RealmAsyncTask executeTransaction(final Transaction transaction, final Transaction.Callback callback) {
        checkOpen();
        Looper looper = Looper.myLooper();
        final Handler handler = looper == null ? null : new Handler(looper);
        return new RealmAsyncTask(ASYNC.submit(() -> {
            Exception error = null;
            try {
                new Realm(store).executeTransaction(transaction);
            } catch (Exception e) {
                error = e;
            }
            if (callback != null) {
                final Exception failure = error;
                Runnable report = () -> {
                    if (failure == null) {
                        callback.onSuccess();
                    } else {
                        callback.onError(failure);
                    }
                };
                if (handler != null) {
                    handler.post(report);
                } else {
                    report.run();
                }
            }
        }));
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        return copy(object, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return copy(object, true);
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(copy(object, true));
        }
        return managed;
    }

    /**
     * Only marks this instance closed and releases no lock, so closing inside an open transaction
     * leaves the write lock held; Realm frees its native resources once every instance on the
     * thread is closed.
     */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copy(E object, boolean update) {
        checkOpen();
        store.checkInTransaction();
        synchronized (store) {
            Table table = store.table(object.getClass());
            if (update && table.key == null) {
                throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no primary key");
            }
            Object key = table.key == null ? new Object() : value(object, table.key);
            RealmObject target = table.rows.get(key);
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
            if (target == null) {
                target = table.copyOf(object);
            } else if (target != object) {
                copyFields(object, target);
            }
            target.table = table;
            table.rows.put(key, target);
            return (E) target;
        }
    }

    /** The model fields of a class: its own and its superclasses' up to RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    static Object value(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies field values shallowly, so a linked RealmObject keeps pointing at the same unmanaged
     * object, unlike Realm's copyToRealm, which also copies linked objects into the Realm.
     */
    static void copyFields(Object from, Object to) {
        try {
            for (Field f : fields(from.getClass())) {
                f.set(to, f.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Store {
        final Map<Class<?>, Table> tables = new HashMap<>();
        final ReentrantLock lock = new ReentrantLock();
        /** Per table, key to {row, copy of its fields} at the start of the write transaction. */
        Map<Table, LinkedHashMap<Object, RealmObject[]>> before;

        /**
         * Creates a table for any class it is given, unlike Realm, which throws for a class
         * outside the configured schema.
         */
        synchronized Table table(Class<?> clazz) {
            return tables.computeIfAbsent(clazz, c -> new Table(this, c));
        }

        void checkInTransaction() {
            if (!lock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            }
        }
    }

    static final class Table {
        final Store store;
        final Class<?> clazz;
        final Field key;
        final LinkedHashMap<Object, RealmObject> rows = new LinkedHashMap<>();

        Table(Store store, Class<?> clazz) {
            this.store = store;
            this.clazz = clazz;
            Field found = null;
            for (Field f : fields(clazz)) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    found = f;
                }
            }
            key = found;
        }

        Field field(String name) {
            for (Field f : fields(clazz)) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
            throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
        }

        RealmObject copyOf(RealmObject object) {
            try {
                java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                RealmObject copy = (RealmObject) constructor.newInstance();
                copyFields(object, copy);
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean contains(RealmObject object) {
            synchronized (store) {
                return rows.containsValue(object);
            }
        }

        void remove(RealmObject object) {
            synchronized (store) {
                rows.values().removeIf(row -> row == object);
            }
        }
    }
}
