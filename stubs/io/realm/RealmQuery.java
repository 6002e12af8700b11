/*
 * Matches equality conditions against a table's in-memory rows and returns a fixed list, unlike
 * Realm, whose RealmResults are live and update themselves on looper threads.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for Realm Java 0.8x's RealmQuery (see Realm): field conditions over one table. */
public class RealmQuery<E extends RealmObject> {
    private final Realm.Table table;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm.Table table) {
        this.table = table;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        fields.add(table.field(fieldName));
        values.add(value);
        return this;
    }

    /** Matching rows in insertion order. */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        synchronized (table.store) {
            for (RealmObject row : table.rows.values()) {
                boolean match = true;
                for (int i = 0; i < fields.size() && match; i++) {
                    match = Objects.equals(Realm.value(row, fields.get(i)), values.get(i));
                }
                if (match) {
                    found.add((E) row);
                }
            }
        }
        return new RealmResults<>(table, found);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
