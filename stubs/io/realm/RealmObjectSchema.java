// Stands in for Realm's io.realm.RealmObjectSchema: the fields of one class of a RealmSchema.
package io.realm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {
    private final Map<String, Class<?>> fieldTypes = new HashMap<>();
    private final Map<String, List<FieldAttribute>> fieldAttributes = new HashMap<>();

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fieldTypes.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists: " + fieldName);
        }
        fieldTypes.put(fieldName, fieldType);
        fieldAttributes.put(fieldName, Arrays.asList(attributes));
        return this;
    }
}
