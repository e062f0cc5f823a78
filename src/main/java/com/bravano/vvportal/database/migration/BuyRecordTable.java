/*
 * Holds the schema for buy_record rows and the column additions that upgrade an older copy of that
 * table. createTable creates all thirty columns plus one composite index in a single pass, so a
 * fresh database needs none of the add* methods. Each add* method issues ALTER TABLE ADD
 * statements one after another. New columns default to 0, 0.0 or an empty string, so rows that
 * existed before an upgrade read as zero or empty in them.
 */
package com.bravano.vvportal.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class BuyRecordTable {
    public static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE buy_record(" +
                "id INTEGER DEFAULT 0," +
                "type INTEGER DEFAULT 0," +
                "company_id INTEGER DEFAULT 0," +
                "company_identifier TEXT DEFAULT ''," +
                "identifier TEXT DEFAULT ''," +
                "member_id INTEGER DEFAULT 0," +
                "price REAL DEFAULT 0," +
                "name TEXT DEFAULT ''," +
                "author TEXT DEFAULT ''," +
                "cover TEXT DEFAULT ''," +
                "category_name TEXT DEFAULT ''," +
                "buy_company_id INTEGER DEFAULT 0," +
                "goods_type INTEGER DEFAULT 0," +
                "valid_period INTEGER DEFAULT 0," +
                "buy_record_period_goods_id INTEGER DEFAULT 0," +
                "time INTEGER DEFAULT 0," +
                "expiration_time INTEGER DEFAULT 0," +
                "start_time INTEGER DEFAULT 0," +
                "part_whole_status INTEGER DEFAULT 0," +
                "buy_lesson_id TEXT DEFAULT ''," +
                "buy_app_id INTEGER DEFAULT 0," +
                "item_buy_price REAL DEFAULT 0," +
                "buy_team_buy_status INTEGER DEFAULT 0," +
                "buy_team_status INTEGER DEFAULT 0," +
                "buy_team_buy_price REAL DEFAULT 0," +
                "buy_team_buy_times INTEGER DEFAULT 0," +
                "buy_team_buy_total INTEGER DEFAULT 0," +
                "buy_team_buy_end INTEGER DEFAULT 0," +
                "buy_team_buy_id INTEGER DEFAULT 0," +
                "buy_team_buy_cnt INTEGER DEFAULT 0" +
                ")";

        db.execSQL(sql);

        // The index lists id, type, member_id and buy_company_id in that order, so a query can use
        // it only when it constrains a leading run of these columns, such as id alone or id and
        // type.
        sql = "CREATE INDEX tbl_buy_record_i_t_mi_bci ON buy_record(" +
                "id,type,member_id,buy_company_id)";

        db.execSQL(sql);
    }

    /**
     * goods_type is added with default 0, so every purchase row from before the upgrade reads as
     * goods type 0 until rewritten.
     */
    public static void addGoodsType(SQLiteDatabase db) {
        String sql = "ALTER TABLE buy_record ADD goods_type INTEGER DEFAULT 0";

        db.execSQL(sql);
    }

    /**
     * The four statements run separately, and nothing here wraps them in a transaction; if the
     * third fails, the first two columns already exist and rerunning this method fails on its
     * first ADD.
     */
    public static void addPartWholeAndLessonColumns(SQLiteDatabase db) {
        String sql = "ALTER TABLE buy_record ADD part_whole_status INTEGER DEFAULT 0";

        db.execSQL(sql);

        sql = "ALTER TABLE buy_record ADD buy_lesson_id TEXT DEFAULT ''";

        db.execSQL(sql);

        sql = "ALTER TABLE buy_record ADD buy_app_id INTEGER DEFAULT 0";

        db.execSQL(sql);

        sql = "ALTER TABLE buy_record ADD item_buy_price REAL DEFAULT 0";

        db.execSQL(sql);
    }

    /**
     * None of these eight columns may exist yet, or SQLite rejects the ADD and execSQL throws
     * partway through the group.
     */
    public static void addBuyTeamColumns(SQLiteDatabase db) {
        String sql = "ALTER TABLE buy_record ADD buy_team_buy_status INTEGER DEFAULT 0";

        db.execSQL(sql);

        sql = "ALTER TABLE buy_record ADD buy_team_status INTEGER DEFAULT 0";

        db.execSQL(sql);

        sql = "ALTER TABLE buy_record ADD buy_team_buy_price REAL DEFAULT 0";

        db.execSQL(sql);

        sql = "ALTER TABLE buy_record ADD buy_team_buy_times INTEGER DEFAULT 0";

        db.execSQL(sql);

        sql = "ALTER TABLE buy_record ADD buy_team_buy_total INTEGER DEFAULT 0";

        db.execSQL(sql);

        sql = "ALTER TABLE buy_record ADD buy_team_buy_end INTEGER DEFAULT 0";

        db.execSQL(sql);

        sql = "ALTER TABLE buy_record ADD buy_team_buy_id INTEGER DEFAULT 0";

        db.execSQL(sql);

        sql = "ALTER TABLE buy_record ADD buy_team_buy_cnt INTEGER DEFAULT 0";

        db.execSQL(sql);
    }

    public static void addValidPeriodAndExpiration(SQLiteDatabase db) {
        String sql = "ALTER TABLE buy_record ADD valid_period INTEGER DEFAULT 0";

        db.execSQL(sql);

        sql = "ALTER TABLE buy_record ADD expiration_time INTEGER DEFAULT 0";

        db.execSQL(sql);
    }

    public static void addPeriodGoodsIdAndStartTime(SQLiteDatabase db) {
        String sql = "ALTER TABLE buy_record ADD buy_record_period_goods_id INTEGER DEFAULT 0";

        db.execSQL(sql);

        sql = "ALTER TABLE buy_record ADD start_time INTEGER DEFAULT 0";

        db.execSQL(sql);
    }
}
