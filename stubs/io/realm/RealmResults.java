// Stands in for Realm's io.realm.RealmResults: the stored objects a RealmQuery found, as a list.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E extends RealmModel> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    /**
     * Deletes every object of the results from the store and empties the results. False when
     * there was nothing to delete.
     */
    public boolean deleteAllFromRealm() {
        if (isEmpty()) {
            return false;
        }
        for (E object : this) {
            ((RealmObject) object).deleteFromRealm();
        }
        clear();
        return true;
    }
}
