// Stands in for Realm's io.realm.RealmModel: the mark of a class the store can hold.
package io.realm;

public interface RealmModel {
}
