/*
 * Creates the channel table and its index on either the platform SQLite database or an SQLCipher
 * database, and adds column groups to older channel tables. The table and index SQL live in two
 * private builders, so both create paths issue identical statements in the same order: table
 * first, since the index names its columns. The add* methods each issue ALTER TABLE ADD statements
 * and apply only to tables built before those columns existed. All of them take the platform
 * database type, so none of them can upgrade an SQLCipher channel table.
 */
package com.bravano.vvportal.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class ChannelTable {
    /**
     * The column list already contains every column the add* methods supply, so a table built from
     * this string must not go through any of them.
     */
    private static String createTableSql() {
        return "CREATE TABLE channel(" +
                "channel_id INTEGER DEFAULT 0," +
                "channel_company INTEGER DEFAULT 0," +
                "channel_app_id INTEGER DEFAULT 0," +
                "channel_app_identifier TEXT DEFAULT ''," +
                "channel_company_identifier TEXT DEFAULT ''," +
                "channel_name TEXT DEFAULT ''," +
                "channel_show_type INTEGER DEFAULT 0," +
                "channel_show_in_client INTEGER DEFAULT 0," +
                "channel_type INTEGER DEFAULT 0," +
                "channel_order INTEGER DEFAULT 0," +
                "channel_series_id TEXT DEFAULT ''," +
                "channel_location INTEGER DEFAULT 0," +
                "channel_identifier TEXT DEFAULT ''," +
                "channel_page_line_count INTEGER DEFAULT 0," +
                "channel_second_name TEXT DEFAULT ''," +
                "channel_inside_split INTEGER DEFAULT 0," +
                "channel_top_split_phone INTEGER DEFAULT 0," +
                "channel_top_split_pad INTEGER DEFAULT 0," +
                "channel_top_split_pad_land INTEGER DEFAULT 0," +
                "channel_inside_split_phone INTEGER DEFAULT 0," +
                "channel_inside_split_pad INTEGER DEFAULT 0," +
                "channel_inside_split_pad_land INTEGER DEFAULT 0," +
                "view_count INTEGER DEFAULT 0," +
                "view_count_status INTEGER DEFAULT 0," +
                "channel_show_style INTEGER DEFAULT 0," +
                "in_page INTEGER DEFAULT 0," +
                "top_split INTEGER DEFAULT 0," +
                "model_pc INTEGER DEFAULT 0," +
                "model_phone INTEGER DEFAULT 0," +
                "color_phone INTEGER DEFAULT 0," +
                "picture_position INTEGER DEFAULT 0," +
                "logo_phone TEXT DEFAULT ''" +
                ")";
    }

    /**
     * Leads with channel_location then channel_order, so rows for one location can be read in
     * order from the index, with channel_id as the last key.
     */
    private static String locationIndexSql() {
        return "CREATE INDEX tbl_channel_l_o_ci ON " +
                "channel(channel_location," +
                "channel_order,channel_id)";
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(createTableSql());
        db.execSQL(locationIndexSql());
    }

    /**
     * Takes the SQLCipher database type rather than the platform one; the two are separate
     * classes, so the same SQL needs a second entry point.
     */
    public static void createCipherTable(net.sqlcipher.database.SQLiteDatabase db) {
        db.execSQL(createTableSql());
        db.execSQL(locationIndexSql());
    }

    /**
     * Parameter order is appIdentifier, companyIdentifier, companyId, the reverse of the category
     * classes, so swapping the two strings by mistake still compiles. Each value becomes the
     * column default, so existing channel rows take it; the app id column instead gets a fixed
     * literal.
     */
    public static void addCompanyAndAppColumns(SQLiteDatabase db, String appIdentifier, String companyIdentifier, int companyId) {
        String sql = "ALTER TABLE channel ADD " +
                "channel_company" +
                " INTEGER  DEFAULT " + companyId;

        db.execSQL(sql);

        sql = "ALTER TABLE channel ADD " +
                "channel_company_identifier" +
                " TEXT  DEFAULT " + companyIdentifier;
        db.execSQL(sql);

        sql = "ALTER TABLE channel ADD " +
                "channel_app_id" +
                " INTEGER  DEFAULT 1542691681";
        db.execSQL(sql);

        sql = "ALTER TABLE channel ADD " +
                "channel_app_identifier" +
                " TEXT  DEFAULT " + appIdentifier;
        db.execSQL(sql);
    }

    public static void addPageLineCountColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE channel ADD channel_page_line_count INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    /**
     * Six columns, each in its own statement; logo_phone is text with an empty-string default,
     * while the other five default to 0.
     */
    public static void addPageAndStyleColumns(SQLiteDatabase db) {
        String sql = "ALTER TABLE channel ADD in_page INTEGER DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE channel ADD top_split INTEGER DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE channel ADD model_pc INTEGER DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE channel ADD model_phone INTEGER DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE channel ADD color_phone INTEGER DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE channel ADD logo_phone TEXT DEFAULT ''";
        db.execSQL(sql);
    }

    public static void addPictureColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE channel ADD picture_position INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    public static void addSplitAndSecondNameColumns(SQLiteDatabase db) {
        String sql = "ALTER TABLE channel ADD channel_second_name TEXT DEFAULT ''";
        db.execSQL(sql);

        sql = "ALTER TABLE channel ADD channel_inside_split INTEGER DEFAULT 0";
        db.execSQL(sql);

        sql = "ALTER TABLE channel ADD channel_top_split_phone INTEGER DEFAULT 0";
        db.execSQL(sql);

        sql = "ALTER TABLE channel ADD channel_top_split_pad INTEGER DEFAULT 0";
        db.execSQL(sql);

        sql = "ALTER TABLE channel ADD channel_top_split_pad_land INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    /**
     * Groups the last three split columns with the view-count and show-style columns; if any
     * statement fails, the ones before it have already changed the table.
     */
    public static void addInsideSplitAndStyleColumns(SQLiteDatabase db) {
        String sql = "ALTER TABLE channel ADD channel_inside_split_phone INTEGER DEFAULT 0";
        db.execSQL(sql);

        sql = "ALTER TABLE channel ADD channel_inside_split_pad INTEGER DEFAULT 0";
        db.execSQL(sql);

        sql = "ALTER TABLE channel ADD channel_inside_split_pad_land INTEGER DEFAULT 0";
        db.execSQL(sql);

        sql = "ALTER TABLE channel ADD view_count INTEGER DEFAULT 0";
        db.execSQL(sql);

        sql = "ALTER TABLE channel ADD view_count_status INTEGER DEFAULT 0";
        db.execSQL(sql);

        sql = "ALTER TABLE channel ADD channel_show_style INTEGER DEFAULT 0";
        db.execSQL(sql);
    }
}
