package io.realm;

import java.io.File;

/**
 * Stand-in for Realm Java 0.8x's RealmConfiguration. The path (folder and name) selects the
 * in-memory store, so every Realm opened with the same path sees the same data.
 */
public class RealmConfiguration {
    private final String path;

    private RealmConfiguration(Builder b) {
        path = new File(b.folder, b.name).getAbsolutePath();
    }

    public String getPath() {
        return path;
    }

    public static class Builder {
        private final File folder;
        private String name = "default.realm";

        public Builder(File folder) {
            this.folder = folder;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long version) {
            return this;
        }

        public Builder setModules(Object baseModule, Object... additionalModules) {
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
