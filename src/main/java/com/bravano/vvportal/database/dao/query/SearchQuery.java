/*
 * Reads the signed-in member's purchases from buy_record and passes the server keyword list
 * through from BookStoreQuery. It clears a user's stored session and purchases together in one
 * transaction. On migrate it deletes the legacy search XML file of each stored book. The current
 * user comes from VVPApplication.instance.userInfo rather than from a parameter, so
 * getPurchaseList changes with whoever is signed in.
 */
package com.bravano.vvportal.database.dao.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.dao.main.UserSessionDao;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.helper.FileCacheUtil;
import com.bravano.vvportal.qr.PurchaseItem;
import com.bravano.vvportal.qr.UserSession;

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

    /** The current user's purchases, newest first; none without a user. */
    public ArrayList<PurchaseItem> getPurchaseList(DbConnection db, ResourceDatabaseConnection resDb) {
        ArrayList<PurchaseItem> list = new ArrayList<>();
        UserSession user = VVPApplication.instance.userInfo;
        if (user == null) return list;
        // Rows match member_id to the current user's id, and time is read as a long for the
        // newest-first sort.
        try (Cursor c = db.getDatabase().rawQuery("SELECT id,type,name,price,time FROM buy_record WHERE member_id=? " +
                "ORDER BY time DESC", new String[]{String.valueOf(user.userId)})) {
            while (c.moveToNext()) {
                PurchaseItem item = new PurchaseItem();
                item.id = c.getInt(0);
                item.type = c.getInt(1);
                item.name = c.getString(2);
                item.price = c.getDouble(3);
                item.time = c.getLong(4);
                list.add(item);
            }
        }
        return list;
    }

    public ArrayList<String> getKeywordList(DbConnection db) {
        // Same list as BookStoreQuery.getSearchKeywordList, ordered by keyword_order.
        return BookStoreQuery.getInstance().getSearchKeywordList(db);
    }

    /**
     * Drops what is cached for the user: the stored session and the purchases.
     */
    public void clearUserData(DbConnection db, int userId) {
        SQLiteDatabase d = db.getDatabase();
        // Both deletes run between begin and end, and deleteUser is handed the same connection. An
        // exception in either delete skips setTransactionSuccessful, so neither delete is kept.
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
        // Walks every book row and asks FileCacheUtil to delete the XML for that id; with no
        // books, no file is touched.
        try (Cursor c = db.getDatabase().rawQuery("SELECT book_id FROM book", null)) {
            while (c.moveToNext()) FileCacheUtil.deleteSearchXml(c.getInt(0));
        }
    }
}
