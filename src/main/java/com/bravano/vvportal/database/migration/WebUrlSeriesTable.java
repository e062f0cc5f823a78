/*
 * Creates rel_web_url_series either with all seven columns or in the five-column form of
 * createTableV1; addColumns lifts the five-column form to seven.
 */
package com.bravano.vvportal.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class WebUrlSeriesTable {
    public static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE rel_web_url_series(" +
                "web_url_id INTEGER DEFAULT 0," +
                "series_id INTEGER DEFAULT 0," +
                "web_order INTEGER DEFAULT 0," +
                "service_type INTEGER DEFAULT 0," +
                "service_id INTEGER DEFAULT 0," +
                "series_secondary_status INTEGER DEFAULT 0," +
                "app_id INTEGER  DEFAULT 1542691681" +
                ")";

        db.execSQL(sql);

        // Index order is web_url_id, series_id, service_id, service_type; web_order is not
        // indexed.
        sql = "CREATE INDEX tbl_rel_web_url_series_id_ty_or_st_si ON rel_web_url_series" +
                "(web_url_id,series_id,service_id,service_type)";

        db.execSQL(sql);
    }

    // Earlier schema without the secondary status and app id columns.
    public static void createTableV1(SQLiteDatabase db) {
        String sql = "CREATE TABLE rel_web_url_series(" +
                "web_url_id INTEGER DEFAULT 0," +
                "series_id INTEGER DEFAULT 0," +
                "web_order INTEGER DEFAULT 0," +
                "service_type INTEGER DEFAULT 0," +
                "service_id INTEGER DEFAULT 0" +
                ")";

        db.execSQL(sql);

        sql = "CREATE INDEX tbl_rel_web_url_series_id_ty_or_st_si ON rel_web_url_series" +
                "(web_url_id,series_id,service_id,service_type)";

        db.execSQL(sql);
    }

    public static void addColumns(SQLiteDatabase db) {
        // Rows upgraded here get app_id 0, while a table from createTable gives rows inserted
        // without an app_id the fixed literal default, so the two paths differ for such rows.
        String sql = "ALTER TABLE rel_web_url_series ADD app_id INTEGER DEFAULT 0";

        db.execSQL(sql);

        sql = "ALTER TABLE rel_web_url_series ADD series_secondary_status INTEGER DEFAULT 0";

        db.execSQL(sql);
    }
}
