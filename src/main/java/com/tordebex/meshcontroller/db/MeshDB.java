/*
 * Configures the app's single Realm database file and hands out Realm instances for it. setup must
 * run first: it initializes Realm, packs the caller's schema version and this library's own into
 * one version number, seeds groups when the file is first created, and installs a migration that
 * upgrades both halves. After that, getRealm returns one lazily opened instance that is shared
 * until closeRealm, while newRealm opens a fresh instance that its caller must close, as DbAction
 * does.
 */
package com.tordebex.meshcontroller.db;

import android.content.Context;
import android.support.annotation.Nullable;

import com.tordebex.meshcontroller.R;
import com.tordebex.meshcontroller.db.model.MeshGroup;
import com.tordebex.meshcontroller.utils.Log;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.io.IOException;
import java.util.List;

public class MeshDB {
    private static final String DB_NAME = "mesh.db";
    /**
     * Library schema version; it occupies only the low 32 bits of the stored version, so it must
     * be raised together with each new step added at the end of the migration below.
     */
    private static final long SCHEMA_VERSION = 5L;
    /**
     * Shared instance behind getRealm; null until first requested and again after closeRealm.
     */
    private static Realm realm;

    /**
     * setup keeps a reference to this object and reads most of its fields only when the database
     * is first created or migrated, so changes made after setup but before the first open still
     * take effect; realmVersion is the exception, read at setup.
     */
    public static class MeshDBConfig {
        private boolean addDefaultGroups = true;
        private List<MeshGroup> replaceDefaultGroups = null;
        /**
         * Migration for the caller's own classes; it receives only the upper-half versions.
         */
        private RealmMigration realmMigration = null;
        /**
         * Caller's schema version, which setup shifts into the upper 32 bits of the stored
         * version.
         */
        private long realmVersion = 0;

        @Deprecated
        public MeshDBConfig(RealmMigration realmMigration, long realmVersion) {
            this.realmMigration = realmMigration;
            this.realmVersion = realmVersion;
        }

        public MeshDBConfig(boolean addDefaultGroups, @Nullable List<MeshGroup> replaceDefaultGroups) {
            this.addDefaultGroups = addDefaultGroups;
            this.replaceDefaultGroups = replaceDefaultGroups;
        }

        public boolean isAddDefaultGroups() {
            return addDefaultGroups;
        }

        public void setAddDefaultGroups(boolean addDefaultGroups) {
            this.addDefaultGroups = addDefaultGroups;
        }

        public List<MeshGroup> getReplaceDefaultGroups() {
            return replaceDefaultGroups;
        }

        public void setReplaceDefaultGroups(List<MeshGroup> replaceDefaultGroups) {
            this.replaceDefaultGroups = replaceDefaultGroups;
        }

        public RealmMigration getRealmMigration() {
            return realmMigration;
        }

        public void setRealmMigration(RealmMigration realmMigration) {
            this.realmMigration = realmMigration;
        }

        public long getRealmVersion() {
            return realmVersion;
        }

        public void setRealmVersion(int realmVersion) {
            this.realmVersion = realmVersion;
        }
    }

    public static void setup(final Context context, @Nullable final MeshDBConfig config) {
        // Upper 32 bits carry the caller's schema version, lower 32 bits this library's.
        long version;
        if (config != null) {
            // For realmVersion 2 this gives 0x0000000200000000, and OR-ing in SCHEMA_VERSION 5
            // below stores 0x0000000200000005; raising either half raises the stored version and
            // triggers the migration.
            version = (config.realmVersion << 32);
        } else {
            version = 0;
        }
        version = version | SCHEMA_VERSION;
        Realm.init(context);
        RealmConfiguration realmConfig = new RealmConfiguration.Builder().name(DB_NAME).schemaVersion(version)
                .initialData(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        try {
                            // There are three cases. With no config, or with defaults wanted and
                            // no replacement list, the bundled JSON is loaded. With a replacement
                            // list, it is copied instead, even when addDefaultGroups is false.
                            // With addDefaultGroups false and no list, nothing is seeded here.
                            if (config == null || (config.addDefaultGroups && config.replaceDefaultGroups == null)) {
                                realm.createAllFromJson(MeshGroup.class, context.getResources()
                                        .openRawResource(R.raw.default_groups));
                            } else if (config.replaceDefaultGroups != null) {
                                for (MeshGroup g : config.replaceDefaultGroups) {
                                    realm.copyToRealmOrUpdate(g);
                                }
                            }
                            // Added in every case after the seeded groups, so it exists even when
                            // no defaults are loaded.
                            MeshGroup allLights = new MeshGroup(0, "All Lights");
                            realm.copyToRealmOrUpdate(allLights);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }).migration(new RealmMigration() {
                    @Override
                    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                        // Splits both packed versions: the upper halves go to the caller's
                        // migration and the lower halves drive the steps below. For example, an
                        // old value of 0x0000000100000003 gives eOldVersion 1 and oldVersion 3.
                        long eOldVersion = (oldVersion & 0xFFFFFFFF00000000L) >>> 32;
                        long eNewVersion = (newVersion & 0xFFFFFFFF00000000L) >>> 32;
                        oldVersion = oldVersion & 0x00000000FFFFFFFFL;
                        newVersion = newVersion & 0x00000000FFFFFFFFL;
                        Log.D("qiu", "oldVersion", oldVersion, "newVersion", newVersion, "eOldVersion", eOldVersion,
                                "eNewVersion", eNewVersion);
                        RealmSchema schema = realm.getSchema();
                        // The steps are sequential ifs, not else-ifs: each one bumps oldVersion,
                        // so a database at version 0 or 1 runs every following step up to 5.
                        if (oldVersion == 0 || oldVersion == 1) {
                            schema.get("MeshDevice").addField("type", int.class);
                            oldVersion = 2;
                        }
                        if (oldVersion == 2) {
                            schema.create("AlarmClock").addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                                    .addField("deviceId", int.class).addField("groupId", int.class)
                                    .addField("name", String.class).addField("isDuration", boolean.class)
                                    .addField("alarmId", int.class).addField("alarmData", byte[].class)
                                    .addField("color", int.class);
                            oldVersion++;
                        }
                        if (oldVersion == 3) {
                            schema.get("AlarmClock").addField("gaid", int.class);
                            oldVersion++;
                        }
                        if (oldVersion == 4) {
                            schema.get("MeshGroup").addField("type", int.class);
                            oldVersion++;
                        }
                        // The caller's migration runs after the library steps, and any exception
                        // it throws is only logged, so the library's schema changes still apply.
                        if (config != null) {
                            try {
                                config.realmMigration.migrate(realm, eOldVersion, eNewVersion);
                            } catch (Exception e) {
                                Log.D("qiu", e);
                            }
                        }
                    }
                }).build();
        Realm.setDefaultConfiguration(realmConfig);
    }

    /**
     * Double-checked lazy open of the shared instance; setup must have set the default
     * configuration first. Realm instances belong to the thread that opened them, so this one
     * should be used only on that thread.
     */
    public static Realm getRealm() {
        if (realm == null) {
            synchronized (MeshDB.class) {
                if (realm == null) {
                    realm = Realm.getDefaultInstance();
                }
            }
        }
        return realm;
    }

    /**
     * Clears the field after closing so the next getRealm opens a new instance; it does nothing
     * when no instance is open.
     */
    public static void closeRealm() {
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    /**
     * Each call opens a new reference-counted instance, separate from the shared one, and the
     * caller must close it.
     */
    public static Realm newRealm() {
        return Realm.getDefaultInstance();
    }
}
