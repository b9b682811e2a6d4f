// Stands in for Realm's io.realm.RealmConfiguration: names the database file (the app's files
// dir and the name) whose in-memory store a Realm opens.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final String path;
    final Realm.Transaction initialData;

    private RealmConfiguration(Builder builder) {
        path = new File(builder.directory, builder.name).getAbsolutePath();
        initialData = builder.initialData;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";
        private Realm.Transaction initialData;

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
            }
            directory = Realm.applicationContext.getFilesDir();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        /**
         * Runs once, in a transaction, when the store of the file is made.
         */
        public Builder initialData(Realm.Transaction transaction) {
            this.initialData = transaction;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
