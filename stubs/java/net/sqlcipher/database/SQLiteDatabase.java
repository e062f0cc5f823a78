// Stand-in for SQLCipher's SQLiteDatabase: its native library can't load here. It wraps a plain
// android.database.sqlite database and hands the called members on to it.
package net.sqlcipher.database;

import android.content.Context;

/**
 * Holds plain, unencrypted data, unlike SQLCipher, which encrypts it.
 */
public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase database;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** No native library to load. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }
}
