/*
 * The same kind of wrapper as DbConnection, but for resource.db; as a separate type, it keeps the
 * resource DAOs, which all take this class, from getting a main-database connection.
 */
package com.bravano.vvportal.database.helper.manager;

import android.database.sqlite.SQLiteDatabase;

/**
 * One shared handle on resource.db, handed out by ResourceDatabaseManager. It stays usable until
 * the last holder calls ResourceDatabaseManager.closeDatabase.
 */
public class ResourceDatabaseConnection {
    private final SQLiteDatabase database;

    ResourceDatabaseConnection(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
