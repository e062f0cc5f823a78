/*
 * Reads and writes the per-book rows of book_state and deletes whole books through
 * BookResourceDao. The instance holds no state of its own; every method works on the connection it
 * is given.
 */
package com.bravano.vvportal.database.dao.resource;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;

import java.util.ArrayList;
import java.util.List;

/** The state kept per book in resource.db (book_state). */
public final class BookStateDao {
    private static volatile BookStateDao instance;

    private BookStateDao() {
    }

    public static BookStateDao getInstance() {
        if (instance == null) {
            synchronized (BookStateDao.class) {
                if (instance == null)
                    instance = new BookStateDao();
            }
        }
        return instance;
    }

    /**
     * Ids of the books whose state column equals state, in ascending book id order; the list is
     * empty when none match.
     */
    public ArrayList<Integer> getBookIds(ResourceDatabaseConnection conn, int state) {
        ArrayList<Integer> ids = new ArrayList<>();
        try (Cursor c = conn.getDatabase().rawQuery("SELECT book_id FROM book_state WHERE state=? ORDER BY book_id",
                new String[]{String.valueOf(state)})) {
            while (c.moveToNext()) ids.add(c.getInt(0));
        }
        return ids;
    }

    /**
     * Sets marked=1 on each listed book in one transaction; an id without a book_state row still
     * has none afterwards, since only UPDATE runs.
     */
    public void markBooks(ResourceDatabaseConnection conn, List<Integer> bookIds) {
        SQLiteDatabase db = conn.getDatabase();
        db.beginTransaction();
        try {
            for (Integer id : bookIds) {
                db.execSQL("UPDATE book_state SET marked=1 WHERE book_id=?", new Object[]{id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateBookState(ResourceDatabaseConnection conn, int bookId, int state) {
        ContentValues v = new ContentValues();
        v.put("state", state);
        SQLiteDatabase db = conn.getDatabase();
        // Update first and insert only when no row matched, so a book gets its row on its first
        // state change; for example, book 7 without a row becomes (7, state, marked 0).
        if (db.update("book_state", v, "book_id=?", new String[]{String.valueOf(bookId)}) == 0) {
            v.put("book_id", bookId);
            db.insert("book_state", null, v);
        }
    }

    /**
     * Removes every record of these books.
     */
    public void purgeBooks(ResourceDatabaseConnection conn, List<Integer> bookIds) {
        // Each book is deleted in its own transaction, so if one fails, the books before it stay
        // deleted.
        for (Integer id : bookIds) {
            BookResourceDao.deleteBook(conn, id);
        }
    }
}
