/*
 * Wraps the main database so callers reach it only through a DbConnection; the constructor is
 * package-private, so only this package creates one.
 */
package com.bravano.vvportal.database.helper.manager;

import android.database.sqlite.SQLiteDatabase;

/**
 * One shared handle on the main database, handed out by DatabaseManager. It stays usable until
 * the last holder calls DatabaseManager.closeDatabase.
 */
public class DbConnection {
    private final SQLiteDatabase database;

    DbConnection(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
