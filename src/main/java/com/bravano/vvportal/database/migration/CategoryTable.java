/*
 * Does for category_new what the child-category class does for its table: createTable builds the
 * full schema, createLegacyTable builds the older one without company and app columns, and
 * addCompanyAndAppColumns brings the older one up to date. Both create methods add an index with
 * the same name, so only one of them can run against a given database.
 */
package com.bravano.vvportal.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class CategoryTable {
    public static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE category_new(" +
                "category_id INTEGER DEFAULT 0," +
                "category_company_id INTEGER DEFAULT 0," +
                "category_company_identifier TEXT DEFAULT ''," +
                "category_app_id INTEGER DEFAULT 0," +
                "category_app_identifier TEXT DEFAULT ''," +
                "category_channel_id INTEGER DEFAULT 0," +
                "category_name TEXT DEFAULT ''," +
                "category_book_count INTEGER DEFAULT 0," +
                "category_open_book_count INTEGER DEFAULT 0," +
                "category_order INTEGER DEFAULT 0," +
                "category_cover_url TEXT DEFAULT ''" +
                ")";

        db.execSQL(sql);

        // Column order is category_id, category_channel_id, category_order, so the index helps
        // lookups by id, or by id and channel, with category_order as the last key.
        sql = "CREATE INDEX tbl_category_new_id_ci_or" +
                " ON category_new(category_id," +
                "category_channel_id,category_order)";

        db.execSQL(sql);
    }

    /**
     * Parameters run companyId, companyIdentifier, appIdentifier, matching the child-category
     * version but not the channel one. Each value is concatenated into the DEFAULT clause, so rows
     * already in the table take it: companyId 7 makes every old row's category_company_id 7.
     */
    public static void addCompanyAndAppColumns(SQLiteDatabase db, int companyId, String companyIdentifier, String appIdentifier) {
        String sql = "ALTER TABLE category_new ADD " +
                "category_company_id" +
                " INTEGER  DEFAULT " + companyId;
        db.execSQL(sql);

        sql = "ALTER TABLE category_new ADD " +
                "category_company_identifier" +
                " TEXT  DEFAULT " + companyIdentifier;
        db.execSQL(sql);

        sql = "ALTER TABLE category_new ADD " +
                "category_app_id" +
                " INTEGER  DEFAULT 1542691681";
        db.execSQL(sql);

        sql = "ALTER TABLE category_new ADD " +
                "category_app_identifier" +
                " TEXT  DEFAULT " + appIdentifier;
        db.execSQL(sql);
    }

    public static void createLegacyTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE category_new(" +
                "category_id INTEGER DEFAULT 0," +
                "category_channel_id INTEGER DEFAULT 0," +
                "category_name TEXT DEFAULT ''," +
                "category_book_count INTEGER DEFAULT 0," +
                "category_open_book_count INTEGER DEFAULT 0," +
                "category_order INTEGER DEFAULT 0," +
                "category_cover_url TEXT DEFAULT ''" +
                ")";

        db.execSQL(sql);

        sql = "CREATE INDEX tbl_category_new_id_ci_or" +
                " ON category_new(category_id," +
                "category_channel_id,category_order)";

        db.execSQL(sql);
    }
}
