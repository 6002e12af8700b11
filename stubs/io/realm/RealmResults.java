package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.Comparator;
import java.util.List;

/** Stand-in for Realm Java 0.8x's RealmResults (see Realm): the rows a query found. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm.Table table;
    private final List<E> rows;

    RealmResults(Realm.Table table, List<E> rows) {
        this.table = table;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Sorts in place by a field's natural order, nulls first when ascending. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sort(String fieldName, Sort sortOrder) {
        final Field field = table.field(fieldName);
        Comparator<E> order = Comparator.comparing(row -> (Comparable) Realm.value(row, field),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        rows.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
    }

    public boolean load() {
        return true;
    }
}
