// Stands in for Realm's io.realm.RealmObject, the base of stored classes. An object is managed
// while a stand-in store (RealmStore) holds it: queries hand out those stored objects.
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** The store that holds this object; null while unmanaged or once deleted. */
    RealmStore store;
    boolean deleted;

    /**
     * Removes the object from its store and from every RealmList of a stored object.
     */
    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException(deleted ? "Object is already deleted"
                    : "Object not managed by Realm, so it cannot be removed");
        }
        store.delete(this);
    }

    /**
     * False once the object has been deleted from its store; unmanaged objects are valid.
     */
    public final boolean isValid() {
        return !deleted;
    }
}
