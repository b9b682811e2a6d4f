// Stands in for Realm's io.realm.RealmQuery: filters the stored objects of one class, reading
// their fields by name.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RealmQuery<E extends RealmModel> {
    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, int value) {
        return filter(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, int value) {
        return filter(fieldName, value, false);
    }

    private RealmQuery<E> filter(String fieldName, long value, boolean equal) {
        for (Iterator<E> it = objects.iterator(); it.hasNext(); ) {
            Number fieldValue = (Number) RealmStore.read(it.next(), fieldName);
            if ((fieldValue.longValue() == value) != equal) {
                it.remove();
            }
        }
        return this;
    }

    /**
     * This stub's results are a fixed copy of the objects matched at this point, unlike Realm's
     * RealmResults, which update live as the stored data changes.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(final String fieldName, final Sort sortOrder) {
        List<E> sorted = new ArrayList<>(objects);
        Collections.sort(sorted, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                int order = compareValues(RealmStore.read(a, fieldName), RealmStore.read(b, fieldName));
                return sortOrder == Sort.ASCENDING ? order : -order;
            }
        });
        return new RealmResults<>(sorted);
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    public long count() {
        return objects.size();
    }

    /**
     * The largest value of the field, or null when nothing matched.
     */
    public Number max(String fieldName) {
        Object max = null;
        for (E object : objects) {
            Object value = RealmStore.read(object, fieldName);
            if (max == null || compareValues(value, max) > 0) {
                max = value;
            }
        }
        return (Number) max;
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        return ((Comparable<Object>) a).compareTo(b);
    }
}
