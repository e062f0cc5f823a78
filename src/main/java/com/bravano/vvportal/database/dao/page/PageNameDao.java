/*
 * Stores one page name per page id and target app id pair. The name is updated in place when that
 * pair already has a row, and a new row is inserted only when the update changed nothing.
 */
package com.bravano.vvportal.database.dao.page;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.helper.manager.DbConnection;

/** Page names in series_channel_name, one per page and target app. */
public final class PageNameDao {
    private PageNameDao() {
    }

    public static void savePageName(DbConnection connection, int pageId, int targetAppId, String name) {
        SQLiteDatabase db = connection.getDatabase();
        String[] args = {String.valueOf(pageId), String.valueOf(targetAppId)};
        ContentValues values = new ContentValues();
        values.put("name_text", name);
        if (db.update("series_channel_name", values, "page_id=? AND target_app_id=?", args) == 0) {
            // The key columns are added only for the insert, since the update finds the row
            // through its where arguments.
            values.put("page_id", pageId);
            values.put("target_app_id", targetAppId);
            db.insert("series_channel_name", null, values);
        }
    }
}
