/*
 * Creates category_child_new either in its current form or in an older form that lacks the four
 * company and app columns, and upgrades the older form by adding them. createLegacyTable followed
 * by addCompanyAndAppColumns yields the same column set as createTable, though in a different
 * column order and with different defaults for the added columns. Both create paths build the same
 * four-column index.
 */
package com.bravano.vvportal.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class CategoryChildTable {
    public static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE category_child_new(" +
                "category_child_id INTEGER DEFAULT 0," +
                "category_child_app_id INTEGER DEFAULT 0," +
                "category_child_app_identifier TEXT DEFAULT ''," +
                "category_child_company_id INTEGER DEFAULT 0," +
                "category_child_company_identifier TEXT DEFAULT ''," +
                "category_channel_id INTEGER DEFAULT 0," +
                "category_parent_id INTEGER DEFAULT 0," +
                "category_name TEXT DEFAULT ''," +
                "category_book_count INTEGER DEFAULT 0," +
                "category_open_book_count INTEGER DEFAULT 0," +
                "category_order INTEGER DEFAULT 0," +
                "category_cover_url TEXT DEFAULT ''" +
                ")";

        db.execSQL(sql);

        sql = "CREATE INDEX tbl_category_child_new_id_ci_pi_or ON category_child_new(" +
                "category_child_id,category_channel_id," +
                "category_parent_id,category_order" +
                ")";

        db.execSQL(sql);
    }

    /**
     * The defaults are spliced into the SQL text, so rows already in the table take companyId,
     * companyIdentifier and appIdentifier as their values for the new columns; for example,
     * companyId 12 gives "INTEGER  DEFAULT 12" and every old row reads 12. The app id column gets
     * a fixed literal default instead of a parameter.
     */
    public static void addCompanyAndAppColumns(SQLiteDatabase db, int companyId, String companyIdentifier, String appIdentifier) {
        String sql = "ALTER TABLE category_child_new ADD " +
                "category_child_company_id" +
                " INTEGER  DEFAULT " + companyId;
        db.execSQL(sql);

        sql = "ALTER TABLE category_child_new ADD " +
                "category_child_company_identifier" +
                " TEXT  DEFAULT " + companyIdentifier;
        db.execSQL(sql);

        sql = "ALTER TABLE category_child_new ADD " +
                "category_child_app_id" +
                " INTEGER  DEFAULT 1542691681";
        db.execSQL(sql);

        sql = "ALTER TABLE category_child_new ADD " +
                "category_child_app_identifier" +
                " TEXT  DEFAULT " + appIdentifier;
        db.execSQL(sql);
    }

    /**
     * Must not be followed by createTable on the same database, since both create a table named
     * category_child_new.
     */
    public static void createLegacyTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE category_child_new(" +
                "category_child_id INTEGER DEFAULT 0," +
                "category_channel_id INTEGER DEFAULT 0," +
                "category_parent_id INTEGER DEFAULT 0," +
                "category_name TEXT DEFAULT ''," +
                "category_book_count INTEGER DEFAULT 0," +
                "category_open_book_count INTEGER DEFAULT 0," +
                "category_order INTEGER DEFAULT 0," +
                "category_cover_url TEXT DEFAULT ''" +
                ")";

        db.execSQL(sql);

        sql = "CREATE INDEX tbl_category_child_new_id_ci_pi_or ON category_child_new(" +
                "category_child_id,category_channel_id," +
                "category_parent_id,category_order" +
                ")";

        db.execSQL(sql);
    }
}
