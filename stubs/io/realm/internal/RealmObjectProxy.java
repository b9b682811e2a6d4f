// Stands in for Realm's io.realm.internal.RealmObjectProxy, the interface of Realm's generated
// proxy classes. The in-memory stand-in makes no proxies, so nothing implements it here.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
