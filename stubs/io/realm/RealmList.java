// Stands in for Realm's io.realm.RealmList, a list field of a stored class. A list of a stored
// object puts what is added to it into the store too, as Realm's managed lists do.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> {
    /** The store of the object holding this list; null while that object is unmanaged. */
    RealmStore store;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    @Override
    public boolean add(E object) {
        return super.add(managed(object));
    }

    @Override
    public void add(int index, E object) {
        super.add(index, managed(object));
    }

    private E managed(E object) {
        return store != null && object instanceof RealmObject ? store.copyOrUpdate(object) : object;
    }
}
