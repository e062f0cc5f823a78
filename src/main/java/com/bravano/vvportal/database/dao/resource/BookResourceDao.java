/*
 * Deletes every row resource.db holds for one book, across all its tables, in a single
 * transaction, so either all of them go or none do.
 */
package com.bravano.vvportal.database.dao.resource;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;

/** Removes everything resource.db keeps for a book. */
public final class BookResourceDao {
    private BookResourceDao() {
    }

    public static void deleteBook(ResourceDatabaseConnection conn, int bookId) {
        SQLiteDatabase db = conn.getDatabase();
        String[] args = {String.valueOf(bookId)};
        db.beginTransaction();
        try {
            // lesson_page and book_file find their rows through the lesson table, so these two
            // deletes must run before the lesson rows go; afterwards the subqueries would match
            // nothing.
            db.delete("lesson_page", "lesson_id IN (SELECT lesson_id FROM lesson WHERE book_id=?)", args);
            db.delete("book_file", "serial_id IN (SELECT resource_id FROM lesson WHERE book_id=?)", args);
            db.delete("lesson", "book_id=?", args);
            db.delete("note", "book_id=?", args);
            db.delete("reading_progress", "book_id=?", args);
            db.delete("epub_position", "book_id=?", args);
            db.delete("download", "book_id=?", args);
            db.delete("book_state", "book_id=?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
