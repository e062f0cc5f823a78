/*
 * Creates the series_channel_name table, which holds name text keyed by page and target app, and
 * runs a one-off background migration of page names through a connection from the shared database
 * manager.
 */
package com.bravano.vvportal.database.migration;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;

import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.prefs.ThemePrefs;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

public class SeriesChannelNameTable {
    public static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE series_channel_name(" +
                "page_id INTEGER DEFAULT 0," +
                "target_app_id INTEGER DEFAULT 0," +
                "name_text TEXT DEFAULT ''" +
                ")";
        db.execSQL(sql);

        // The index on page_id then target_app_id matches lookups of a name by page and app.
        sql = "CREATE INDEX tbl_series_channel_name_pi_tai ON series_channel_name" +
                "(page_id,target_app_id)";
        db.execSQL(sql);
    }

    // Runs the page name migration asynchronously; errors are only logged.
    @SuppressLint("CheckResult")
    public static void migrateChannelNames() {
        Completable.create(emitter -> {
            // openDatabase here and closeDatabase in the finally block form a pair, so the
            // manager's connection is released even when the migration throws.
            DbConnection connectionChannelData = DatabaseManager.getInstance().openDatabase();
            try {
                // Passes a fixed app id literal along with the open connection.
                ThemePrefs.migratePageNames(connectionChannelData, 1542691681);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }).subscribeOn(Schedulers.io()).subscribe(() -> {

        }, ErrorLogger::logError);
    }
}
