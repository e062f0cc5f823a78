/*
 * Two write helpers. Each opens the shared main database through DatabaseManager, writes, and
 * closes it in finally, so every open is matched by a close even when the write throws. saveUser
 * hands the session to UserSessionDao, and saveActivation writes a buy_record row directly inside
 * a SQLite transaction.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.dao.main.UserSessionDao;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.qr.UserSession;

/** Local writes that open the main database themselves. */
public final class LocalDataStore {
    private LocalDataStore() {
    }

    public static void saveUser(UserSession us) {
        DbConnection connection = DatabaseManager.getInstance().openDatabase();
        try {
            UserSessionDao.getInstance().saveSession(connection, us);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Keeps an activated book as a purchase of the current user (type 1, a book), replacing an
     * earlier row for the same book and user.
     */
    public static void saveActivation(int bookId, int orgId, int authId, int pubId, String name, String cover, String author) {
        // Without a signed-in user, the row is stored under member id 0.
        int memberId = VVPApplication.instance.userInfo != null ? VVPApplication.instance.userInfo.userId : 0;
        DbConnection connection = DatabaseManager.getInstance().openDatabase();
        try {
            SQLiteDatabase db = connection.getDatabase();
            // The delete and the insert share one transaction, so a failure between them leaves
            // the earlier row in place rather than no row.
            db.beginTransaction();
            try {
                // Removes only the row with this book id, type 1 and the current member; rows of
                // other users and of series stay.
                db.delete("buy_record", "id=? AND type=1 AND member_id=?",
                        new String[]{String.valueOf(bookId), String.valueOf(memberId)});
                ContentValues v = new ContentValues();
                v.put("id", bookId);
                v.put("type", 1);
                v.put("company_id", orgId);
                v.put("member_id", memberId);
                v.put("name", name == null ? "" : name);
                v.put("cover", cover == null ? "" : cover);
                v.put("author", author == null ? "" : author);
                v.put("buy_company_id", pubId);
                v.put("buy_app_id", authId);
                // Seconds since the epoch, not milliseconds, like the open time in
                // BookOpenRecorder.
                v.put("time", System.currentTimeMillis() / 1000L);
                db.insert("buy_record", null, v);
                // Reached only when nothing above threw. endTransaction then commits; otherwise it
                // rolls back the delete as well.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            // Closed after endTransaction, so the transaction is finished before the connection is
            // given back.
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
