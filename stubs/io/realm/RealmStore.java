// Stands in for a Realm database file: the stored objects of one configuration, kept in memory.
// Each file path has one store for the life of the process; Realm instances open it.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("unchecked")
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    private Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    // What beginTransaction saw, for cancelTransaction to put back.
    private Map<Class<?>, List<RealmObject>> savedTables;
    private final Map<RealmObject, Object[]> savedFields = new IdentityHashMap<>();
    private final Map<List<Object>, List<Object>> savedLists = new IdentityHashMap<>();

    /**
     * The store of the configuration's file. A new store runs the initial data transaction.
     */
    static Realm open(RealmConfiguration configuration) {
        // Stores here live only in memory for the life of the process, unlike Realm, which keeps
        // the data in the file across runs; so initialData runs again in each new process, where
        // Realm runs it only when the file is first created.
        synchronized (STORES) {
            RealmStore store = STORES.get(configuration.path);
            Realm realm;
            if (store == null) {
                store = new RealmStore();
                STORES.put(configuration.path, store);
                realm = new Realm(configuration, store);
                if (configuration.initialData != null) {
                    try {
                        realm.executeTransaction(configuration.initialData);
                    } catch (RuntimeException e) {
                        // A file whose initial data failed is not kept.
                        STORES.remove(configuration.path);
                        throw e;
                    }
                }
            } else {
                realm = new Realm(configuration, store);
            }
            return realm;
        }
    }

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        writeLock.lock();
        synchronized (this) {
            savedTables = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmObject object : table.getValue()) {
                    List<Field> fields = fields(object.getClass());
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = get(fields.get(i), object);
                        if (values[i] instanceof RealmList) {
                            savedLists.put((RealmList<Object>) values[i], new ArrayList<>((RealmList<Object>) values[i]));
                        }
                    }
                    savedFields.put(object, values);
                }
            }
        }
    }

    void commit() {
        end();
    }

    /**
     * Puts back the objects, fields and lists that beginTransaction saw.
     */
    void rollback() {
        synchronized (this) {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    object.store = null;
                    object.deleted = true;
                }
            }
            tables = savedTables;
            for (Map.Entry<RealmObject, Object[]> saved : savedFields.entrySet()) {
                RealmObject object = saved.getKey();
                object.store = this;
                object.deleted = false;
                List<Field> fields = fields(object.getClass());
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), object, saved.getValue()[i]);
                }
            }
            for (Map.Entry<List<Object>, List<Object>> saved : savedLists.entrySet()) {
                saved.getKey().clear();
                saved.getKey().addAll(saved.getValue());
            }
        }
        end();
    }

    private void end() {
        synchronized (this) {
            savedTables = null;
            savedFields.clear();
            savedLists.clear();
        }
        writeLock.unlock();
    }

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    private void checkWrite() {
        if (!inTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    /**
     * Queries hand out the stored objects themselves, which this stub lets any thread read or
     * change, unlike Realm, whose managed objects throw when used off the thread of their Realm.
     */
    synchronized <E> List<E> all(Class<E> clazz) {
        return new ArrayList<>((List<E>) table(clazz));
    }

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    /**
     * Stores a copy of the object, or copies its fields into the stored object with the same
     * primary key; the objects in its lists go the same way. Gives the stored object.
     */
    synchronized <E> E copyOrUpdate(E object) {
        checkWrite();
        return (E) copy((RealmObject) object, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /**
     * Like copyOrUpdate, but an object whose primary key is already stored is refused.
     */
    synchronized <E> E create(E object) {
        Field key = primaryKey(object.getClass());
        if (find(object.getClass(), key, get(key, object)) != null) {
            // This stub throws IllegalArgumentException here, where Realm throws its
            // RealmPrimaryKeyConstraintException for a primary key that is already stored.
            throw new IllegalArgumentException("Primary key value already exists: " + get(key, object));
        }
        return copyOrUpdate(object);
    }

    private RealmObject copy(RealmObject object, Map<RealmObject, RealmObject> copied) {
        if (object.store == this) {
            return object;
        }
        RealmObject stored = copied.get(object);
        if (stored != null) {
            return stored;
        }
        Class<?> clazz = object.getClass();
        List<Field> fields = fields(clazz);
        for (Field field : fields) {
            if (field.isAnnotationPresent(Required.class) && get(field, object) == null) {
                throw new IllegalArgumentException("Field " + field.getName() + " is required and can't be null");
            }
        }
        Field key = primaryKey(clazz);
        stored = find(clazz, key, get(key, object));
        if (stored == null) {
            stored = (RealmObject) newInstance(clazz);
            stored.store = this;
            table(clazz).add(stored);
        }
        copied.put(object, stored);
        for (Field field : fields) {
            Object value = get(field, object);
            if (field.getType() == RealmList.class) {
                List<Object> from = value == null ? new ArrayList<>() : new ArrayList<>((List<Object>) value);
                RealmList<Object> list = (RealmList<Object>) get(field, stored);
                if (list == null) {
                    list = new RealmList<>();
                }
                list.store = null;
                list.clear();
                for (Object item : from) {
                    list.add(item instanceof RealmObject ? copy((RealmObject) item, copied) : item);
                }
                list.store = this;
                value = list;
            }
            set(field, stored, value);
        }
        return stored;
    }

    private RealmObject find(Class<?> clazz, Field key, Object value) {
        for (RealmObject stored : table(clazz)) {
            if (value.equals(get(key, stored))) {
                return stored;
            }
        }
        return null;
    }

    /**
     * Removes the object from the store and from every list of the stored objects.
     */
    synchronized void delete(RealmObject object) {
        checkWrite();
        table(object.getClass()).remove(object);
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject stored : table) {
                for (Field field : fields(stored.getClass())) {
                    Object value = get(field, stored);
                    if (value instanceof RealmList) {
                        while (((RealmList<?>) value).remove(object)) {
                            // drops every occurrence
                        }
                    }
                }
            }
        }
        object.store = null;
        object.deleted = true;
    }

    synchronized void deleteAll(Class<?> clazz) {
        checkWrite();
        for (RealmObject object : new ArrayList<>(table(clazz))) {
            delete(object);
        }
    }

    /**
     * The value of the named field of a stored class's object.
     */
    static Object read(Object object, String fieldName) {
        return get(field(object.getClass(), fieldName), object);
    }

    static Field field(Class<?> clazz, String fieldName) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getSimpleName());
    }

    /**
     * The stored fields of a class: its own and its superclasses' up to RealmObject, static ones left out.
     */
    static List<Field> fields(Class<?> clazz) {
        // Every non-static field counts as stored in this stub, unlike Realm, which also leaves
        // out fields marked @Ignore.
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't create " + clazz.getSimpleName(), e);
        }
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
