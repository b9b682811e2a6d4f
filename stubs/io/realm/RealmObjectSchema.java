// Stands in for Realm's io.realm.RealmObjectSchema: one class of a RealmSchema; fields are not kept.
package io.realm;

public class RealmObjectSchema {
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }
}
