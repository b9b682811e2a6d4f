// Stands in for Realm's io.realm.DynamicRealm, the schema view a RealmMigration is handed.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
