package com.bravano.vvportal.database.dao.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.dao.main.UserSessionDao;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.helper.FileCacheUtil;
import com.bravano.vvportal.qr.PurchaseItem;

import java.util.ArrayList;

public final class SearchQuery {
    private static volatile SearchQuery instance;

    private SearchQuery() {
    }

    public static SearchQuery getInstance() {
        if (instance == null) {
            synchronized (SearchQuery.class) {
                if (instance == null)
                    instance = new SearchQuery();
            }
        }
        return instance;
    }

    /** PurchaseItem holds no fields yet, so no purchase is read into it. */
    public ArrayList<PurchaseItem> getPurchaseList(DbConnection db, ResourceDatabaseConnection resDb) {
        return new ArrayList<>();
    }

    /** No table keeps search keywords yet. */
    public ArrayList<String> getKeywordList(DbConnection db) {
        return new ArrayList<>();
    }

    /**
     * Drops what is cached for the user: the stored session and the purchases.
     */
    public void clearUserData(DbConnection db, int userId) {
        SQLiteDatabase d = db.getDatabase();
        d.beginTransaction();
        try {
            d.delete("buy_record", "member_id=?", new String[]{String.valueOf(userId)});
            UserSessionDao.getInstance().deleteUser(db, userId);
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    /**
     * Older versions kept a book's search index as XML (searchXml), this one as JSON (searchJSON),
     * so the legacy search XML of every stored book is dropped.
     */
    public void migrate(DbConnection db) {
        try (Cursor c = db.getDatabase().rawQuery("SELECT book_id FROM book", null)) {
            while (c.moveToNext()) FileCacheUtil.deleteSearchXml(c.getInt(0));
        }
    }
}
