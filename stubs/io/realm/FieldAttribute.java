// Stands in for Realm's io.realm.FieldAttribute: what RealmObjectSchema.addField records about a field.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
