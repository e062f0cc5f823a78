/*
 * Reference-counts one connection of type C over an SQLiteOpenHelper: a subclass builds C from the
 * writable database in connect, and since every public method is synchronized on the instance, the
 * count and the connection always change together.
 */
package com.bravano.vvportal.database.helper.manager;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Hands out one database to many threads at once. The database opens with the first openDatabase
 * and closes when the last holder calls closeDatabase.
 */
abstract class SharedDatabase<C> {
    private final SQLiteOpenHelper helper;
    private C connection;
    /**
     * Number of holders; openDatabase builds the connection as this goes from 0 to 1, and
     * closeDatabase closes the helper as it returns to 0.
     */
    private int openCount;

    SharedDatabase(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    abstract C connect(SQLiteDatabase database);

    public synchronized C openDatabase() {
        if (openCount == 0) {
            connection = connect(helper.getWritableDatabase());
        }
        openCount++;
        return connection;
    }

    /**
     * A close without a matching open is ignored, so the count never drops below zero.
     */
    public synchronized void closeDatabase() {
        if (openCount == 0) return;
        openCount--;
        if (openCount == 0) {
            helper.close();
            connection = null;
        }
    }

    /**
     * Frees the memory SQLite keeps as cache and takes a reference for the caller (the viewer
     * holds the database for its lifetime and returns it with closeDatabase).
     */
    public synchronized void clearAll() {
        SQLiteDatabase.releaseMemory();
        openDatabase();
    }
}
