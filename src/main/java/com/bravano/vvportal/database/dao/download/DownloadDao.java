/*
 * Records download progress in resource.db: one download row per book with group_id, state and
 * progress, plus the state and progress of each lesson. Book rows are written by upsert, so the
 * first update for a book creates its row. Lesson rows go through LessonDao.upsertLesson, or
 * through plain updates by book and media id. Pausing a book or a group moves both the book rows
 * and their lessons from downloading or waiting to stopped. deleteBook resets the lessons to state
 * 0 with progress 0.
 */
package com.bravano.vvportal.database.dao.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.data.download.task.model.DownloadItem;
import com.bravano.vvportal.database.dao.resource.LessonDao;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;

import java.util.ArrayList;

/**
 * Download states in resource.db: the book rows (download, with the group the download belongs
 * to) and their lessons (lesson). Codes: 1 downloading, 2 stopped, 3 done, 4 waiting, 5 error.
 */
public final class DownloadDao {
    private static volatile DownloadDao instance;

    private DownloadDao() {
    }

    public static DownloadDao getInstance() {
        if (instance == null) {
            synchronized (DownloadDao.class) {
                if (instance == null)
                    instance = new DownloadDao();
            }
        }
        return instance;
    }

    /**
     * Same as updateBookState, with the state argument given first.
     */
    public void updateDownloadState(ResourceDatabaseConnection conn, int state, int bookId, int groupId) {
        updateBookState(conn, bookId, groupId, state);
    }

    /**
     * Every state write also rewrites group_id, so the row's group follows the latest call.
     */
    public void updateBookState(ResourceDatabaseConnection conn, int bookId, int groupId, int state) {
        ContentValues v = new ContentValues();
        v.put("group_id", groupId);
        v.put("state", state);
        upsertBook(conn.getDatabase(), bookId, v);
    }

    /**
     * Progress writes set group_id too, so a book whose first write is a progress update still
     * gets its group.
     */
    public void updateBookProgress(ResourceDatabaseConnection conn, int bookId, int groupId, int progress) {
        ContentValues v = new ContentValues();
        v.put("group_id", groupId);
        v.put("progress", progress);
        upsertBook(conn.getDatabase(), bookId, v);
    }

    /**
     * A missing row reads as state 0, so a book never queued is reported as not downloaded.
     */
    public boolean isBookDownloaded(ResourceDatabaseConnection conn, int bookId) {
        return getBookState(conn, bookId) == 3;
    }

    /**
     * The book's download state, or 0 when the book has no download row.
     */
    public int getBookState(ResourceDatabaseConnection conn, int bookId) {
        try (Cursor c = conn.getDatabase().rawQuery("SELECT state FROM download WHERE book_id=?", args(bookId))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * The book rows that where selects, as download items.
     */
    public ArrayList<DownloadItem> queryItems(ResourceDatabaseConnection conn, String where, String... whereArgs) {
        ArrayList<DownloadItem> list = new ArrayList<>();
        // where is spliced into the SQL and whereArgs is bound to its placeholders. For example,
        // queryItems(conn, "group_id=?", "7") lists group 7's books.
        try (Cursor c = conn.getDatabase().rawQuery("SELECT book_id,group_id,state,progress FROM download WHERE " + where, whereArgs)) {
            while (c.moveToNext()) {
                DownloadItem item = new DownloadItem();
                item.bookId = c.getInt(0);
                item.groupId = c.getInt(1);
                item.status = c.getInt(2);
                item.progress = c.getInt(3);
                list.add(item);
            }
        }
        return list;
    }

    public void updateLessonState(ResourceDatabaseConnection conn, int state, int bookId, int lessonId) {
        ContentValues v = new ContentValues();
        v.put("state", state);
        LessonDao.getInstance().upsertLesson(conn, bookId, lessonId, v);
    }

    public void updateLessonProgress(ResourceDatabaseConnection conn, int bookId, int lessonId, int progress) {
        ContentValues v = new ContentValues();
        v.put("progress", progress);
        LessonDao.getInstance().upsertLesson(conn, bookId, lessonId, v);
    }

    public void updateMediaState(ResourceDatabaseConnection conn, int state, int bookId, int mediaId) {
        ContentValues v = new ContentValues();
        v.put("state", state);
        // A media marked done (3) also gets progress 100; other states leave progress as stored.
        if (state == 3) v.put("progress", 100);
        // Every lesson of the book with that resource_id is updated, so a media shared by several
        // lessons changes them all.
        conn.getDatabase().update("lesson", v, "book_id=? AND resource_id=?", args(bookId, mediaId));
    }

    /**
     * Stops the book's lessons that are downloading or waiting.
     */
    public void stopBookItems(ResourceDatabaseConnection conn, int bookId, int groupId) {
        // Only lessons in 1 or 4 turn to 2; done, failed and never-started lessons keep their
        // state.
        conn.getDatabase().execSQL("UPDATE lesson SET state=2 WHERE book_id=? AND state IN (1,4)", args(bookId));
    }

    public void pauseItem(ResourceDatabaseConnection conn, int bookId) {
        // The book row is paused only from downloading or waiting, so a finished book stays at 3.
        conn.getDatabase().execSQL("UPDATE download SET state=2 WHERE book_id=? AND state IN (1,4)", args(bookId));
        // stopBookItems does not use the group id.
        stopBookItems(conn, bookId, 0);
    }

    /**
     * Pauses every book downloaded as part of the group.
     */
    public void pauseItemGroup(ResourceDatabaseConnection conn, int groupId) {
        SQLiteDatabase db = conn.getDatabase();
        // Lessons are picked through the book ids of the group's download rows, then those
        // download rows are paused.
        db.execSQL("UPDATE lesson SET state=2 WHERE state IN (1,4) AND book_id IN " +
                "(SELECT book_id FROM download WHERE group_id=?)", args(groupId));
        db.execSQL("UPDATE download SET state=2 WHERE group_id=? AND state IN (1,4)", args(groupId));
    }

    /**
     * Drops the book's lesson rows (its local media and files).
     */
    public void deleteLocalItem(ResourceDatabaseConnection conn, int bookId) {
        // The book's download row is left as it is, so getBookState still reports the book's
        // previous state.
        conn.getDatabase().delete("lesson", "book_id=?", args(bookId));
    }

    /**
     * Drops the book's download record; its lessons go back to not downloaded.
     */
    public void deleteBook(ResourceDatabaseConnection conn, int bookId) {
        // Once the row is gone, getBookState returns 0 for the book, while its lesson rows stay
        // with state and progress reset to 0.
        conn.getDatabase().delete("download", "book_id=?", args(bookId));
        conn.getDatabase().execSQL("UPDATE lesson SET state=0,progress=0 WHERE book_id=?", args(bookId));
    }

    /**
     * Update first and insert only when no row matched. The first write for a book creates the row
     * with just the given columns; the others are left to their table defaults. The caller's
     * values gain book_id in that case.
     */
    private static void upsertBook(SQLiteDatabase db, int bookId, ContentValues v) {
        if (db.update("download", v, "book_id=?", args(bookId)) == 0) {
            v.put("book_id", bookId);
            db.insert("download", null, v);
        }
    }

    /**
     * Turns ints into the text bind arguments that the where clauses take: args(5, 9) gives {"5",
     * "9"}.
     */
    private static String[] args(int... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) a[i] = String.valueOf(values[i]);
        return a;
    }
}
