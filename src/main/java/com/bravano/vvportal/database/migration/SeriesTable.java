/*
 * Builds the series table with an index on series_id and one on series_page_id, and adds columns
 * to series tables made by earlier schemas. createPageIndex is public so an upgrade can add the
 * page index on its own. That index needs series_page_id to exist, so on an old table
 * addIntroAndPageIdColumns must run first.
 */
package com.bravano.vvportal.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class SeriesTable {
    /**
     * Has no IF NOT EXISTS, so it fails on a table built by createTable, which already creates
     * tbl_series_pi.
     */
    public static void createPageIndex(SQLiteDatabase db) {
        String sql = "CREATE INDEX tbl_series_pi ON series(series_page_id)";
        db.execSQL(sql);
    }

    public static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE series(" +
                "series_id INTEGER DEFAULT 0," +
                "series_app_id INTEGER DEFAULT 0," +
                "series_identifier TEXT DEFAULT ''," +
                "series_company_id INTEGER DEFAULT 0," +
                "series_company_identifier TEXT DEFAULT ''," +
                "series_name TEXT DEFAULT ''," +
                "series_short_name TEXT DEFAULT ''," +
                "series_type INTEGER DEFAULT 0," +
                "series_cover TEXT DEFAULT ''," +
                "series_book_id TEXT DEFAULT ''," +
                "series_sell_status INTEGER DEFAULT 0," +
                "series_current_price REAL DEFAULT 0," +
                "series_original_price REAL DEFAULT 0," +
                "series_url TEXT DEFAULT ''," +
                "series_channel_cover TEXT DEFAULT ''," +
                "series_thumb TEXT DEFAULT ''," +
                "update_time INTEGER DEFAULT 0," +
                "series_valid_period INTEGER DEFAULT 0," +
                "series_intro TEXT DEFAULT ''," +
                "series_page_id INTEGER DEFAULT 0," +
                "secondary_status INTEGER DEFAULT 0" +
                ")";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_series_si ON series(series_id)";
        db.execSQL(sql);

        createPageIndex(db);
    }

    /**
     * Each add method here must run at most once per database, since SQLite rejects adding a
     * column that already exists.
     */
    public static void addValidPeriodColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE series ADD series_valid_period INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    public static void addSecondaryStatusColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE series ADD secondary_status INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    public static void addIntroAndPageIdColumns(SQLiteDatabase db) {
        String sql = "ALTER TABLE series ADD series_intro TEXT DEFAULT ''";
        db.execSQL(sql);

        sql = "ALTER TABLE series ADD series_page_id INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    public static void addShortNameColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE series ADD series_short_name TEXT DEFAULT ''";
        db.execSQL(sql);
    }

    /**
     * Unlike the other add methods, this gives old rows a fixed nonzero app id default rather than
     * 0.
     */
    public static void addAppIdColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE series ADD " +
                "series_app_id INTEGER  DEFAULT 1542691681";
        db.execSQL(sql);
    }
}
