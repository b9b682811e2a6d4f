// Stands in for Realm's io.realm.Realm: an open handle on the in-memory store (RealmStore) of
// one configuration's database file, with its queries and write transactions.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Iterator;

public class Realm {
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean closed;
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() first");
        }
        return RealmStore.open(configuration);
    }

    /**
     * Closing in a write transaction cancels it.
     */
    public void close() {
        if (!closed && inTransaction) {
            cancelTransaction();
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store.all(clazz));
    }

    public void beginTransaction() {
        checkOpen();
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkTransaction();
        inTransaction = false;
        store.commit();
    }

    /**
     * Undoes every change made since beginTransaction.
     */
    public void cancelTransaction() {
        checkTransaction();
        inTransaction = false;
        store.rollback();
    }

    private void checkTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Not in a write transaction");
        }
    }

    /**
     * Commits what the transaction did, or cancels it all and rethrows when it throws.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /**
     * Runs the transaction later on this thread's looper (at once on a thread without one), in a
     * Realm of its own; its changes are in the shared store for every Realm afterwards.
     */
    public void executeTransactionAsync(final Transaction transaction) {
        checkOpen();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Realm realm = RealmStore.open(configuration);
                try {
                    realm.executeTransaction(transaction);
                } finally {
                    realm.close();
                }
            }
        };
        Looper looper = Looper.myLooper();
        if (looper != null) {
            new Handler(looper).post(run);
        } else {
            run.run();
        }
    }

    /**
     * Gives the stored object: a new copy, or the one with the same primary key, updated.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        return store.copyOrUpdate(object);
    }

    /**
     * Stores one object of the class for each JSON object of the array, its fields set by name.
     */
    public <E extends RealmModel> void createAllFromJson(Class<E> clazz, InputStream inputStream) throws IOException {
        checkOpen();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = inputStream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                E object = RealmStore.newInstance(clazz);
                for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                    String name = names.next();
                    Field field = RealmStore.field(clazz, name);
                    Class<?> type = field.getType();
                    Object value;
                    if (type == int.class) {
                        value = json.getInt(name);
                    } else if (type == long.class) {
                        value = json.getLong(name);
                    } else if (type == boolean.class) {
                        value = json.getBoolean(name);
                    } else if (type == String.class) {
                        value = json.isNull(name) ? null : json.getString(name);
                    } else {
                        throw new IllegalArgumentException("Can't read field '" + name + "' from JSON");
                    }
                    RealmStore.set(field, object, value);
                }
                store.create(object);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Failed to read JSON", e);
        }
    }

    /**
     * Deletes every stored object of the class.
     */
    public void delete(Class<? extends RealmModel> clazz) {
        checkOpen();
        store.deleteAll(clazz);
    }
}
