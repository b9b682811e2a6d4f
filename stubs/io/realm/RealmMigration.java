// Stands in for Realm's io.realm.RealmMigration. The in-memory stand-in never opens an older
// file, so no migration is ever run.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
