/*
 * Defines the local book table and the steps that bring an older book table up to the same shape.
 * createTable builds the full current schema in one go, with every column the add* methods would
 * otherwise supply, plus two indexes. The add* methods each run ALTER TABLE or CREATE INDEX
 * against a table made by an earlier schema. Each statement goes through execSQL, which throws on
 * an SQL error, so a failing step stops the caller's sequence there.
 */
package com.bravano.vvportal.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class BookTable {
    /**
     * Shared by createTable and addBookIdIndex so fresh and upgraded databases end up with the
     * same index name and column; a second run on the same database fails because the statement
     * has no IF NOT EXISTS.
     */
    private static void createBookIdIndex(SQLiteDatabase db) {
        String sql = "CREATE INDEX tbl_book_book_id ON book(book_id)";
        db.execSQL(sql);
    }

    public static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE book(" +
                "book_id INTEGER DEFAULT 0," +
                "book_identifier TEXT DEFAULT ''," +
                "book_company_id INTEGER DEFAULT 0," +
                "book_company_identifier TEXT DEFAULT ''," +
                "book_page INTEGER DEFAULT 0," +
                "book_name TEXT DEFAULT ''," +
                "book_short_name TEXT DEFAULT ''," +
                "book_author TEXT DEFAULT ''," +
                "book_copyright TEXT DEFAULT ''," +
                "book_open INTEGER DEFAULT 0," +
                "book_charge INTEGER DEFAULT 0," +
                "book_current_price REAL DEFAULT 0," +
                "book_original_price REAL DEFAULT 0," +
                "book_cover TEXT DEFAULT ''," +
                "book_intro TEXT DEFAULT ''," +
                "update_time INTEGER DEFAULT 0," +
                "discount_start INTEGER DEFAULT 0," +
                "discount_end INTEGER DEFAULT 0," +
                "discount_price REAL DEFAULT 0," +
                "book_trial_page INTEGER DEFAULT 0," +
                "book_type INTEGER DEFAULT 0," +
                "book_valid_period INTEGER DEFAULT 0," +
                "book_view_type INTEGER DEFAULT 0," +
                "book_simple_intro TEXT DEFAULT ''," +
                "book_show_detail INTEGER DEFAULT 0," +
                "book_base_sale_num INTEGER DEFAULT 0," +
                "book_sale_num INTEGER DEFAULT 0," +
                "list_last_update_time INTEGER DEFAULT 0" +
                ")";
        db.execSQL(sql);

        // The composite index leads with book_open, so lookups that filter on book_open alone, or
        // on book_open and book_id, can use it.
        sql = "CREATE INDEX tbl_book_bo_bi ON book(book_open,book_id)";
        db.execSQL(sql);

        createBookIdIndex(db);
    }

    /**
     * Only for a table made before these columns existed; SQLite rejects ADD of a column that is
     * already there, so calling this after createTable throws.
     */
    public static void addTrialPageAndType(SQLiteDatabase db) {
        String sql = "ALTER TABLE book ADD book_trial_page INTEGER DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE book ADD book_type INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    public static void addSimpleIntroAndShowDetail(SQLiteDatabase db) {
        String sql = "ALTER TABLE book ADD book_simple_intro TEXT DEFAULT ''";
        db.execSQL(sql);

        sql = "ALTER TABLE book ADD book_show_detail INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    public static void addSaleNumColumns(SQLiteDatabase db) {
        String sql = "ALTER TABLE book ADD book_sale_num INTEGER DEFAULT 0";
        db.execSQL(sql);

        sql = "ALTER TABLE book ADD book_base_sale_num INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    public static void addListLastUpdateTimeColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE book ADD list_last_update_time INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    public static void addValidPeriodColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE book ADD book_valid_period INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    public static void addViewTypeColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE book ADD book_view_type INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    /**
     * Lets an upgrade path add the book_id index to a table that createTable did not build.
     */
    public static void addBookIdIndex(SQLiteDatabase db) {
        createBookIdIndex(db);
    }

    public static void addShortNameColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE book ADD book_short_name TEXT DEFAULT ''";
        db.execSQL(sql);
    }
}
