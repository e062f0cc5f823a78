/*
 * Reads and writes the per-lesson tables of resource.db for one book at a time: lesson rows,
 * book_file names, reading_progress keyed by an exact position, serialized EPUB positions and note
 * highlights. Lesson updates all go through updateLesson, which matches on book_id and lesson_id
 * and changes nothing when the row is missing; saveLesson and upsertLesson add the insert
 * fallback. Progress reads and writes share PROGRESS_KEY and progressArgs, so a position is found
 * only when all five key values, including the float turned into text, match what was stored.
 */
package com.bravano.vvportal.database.dao.resource;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;

import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.epubx.activity.model.EpubChapter;
import com.bravano.vvportal.epubx.activity.model.EpubPosition;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.multimedia.model.DownloadTaskList;
import com.bravano.vvportal.reader.data.lesson.model.CommentHighlight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Lessons of a book in resource.db and what the reader stores for them: read records, files,
 * reading progress, EPUB positions and comment highlights.
 */
public final class LessonDao {
    private static volatile LessonDao instance;

    private LessonDao() {
    }

    public static LessonDao getInstance() {
        if (instance == null) {
            synchronized (LessonDao.class) {
                if (instance == null)
                    instance = new LessonDao();
            }
        }
        return instance;
    }

    /**
     * The book's lessons in their order; each task's id is its index in the list.
     */
    public DownloadTaskList queryLessons(ResourceDatabaseConnection conn, int bookId, int bookType, boolean downloadedOnly, boolean newestFirst) {
        DownloadTaskList list = new DownloadTaskList();
        // downloadedOnly keeps only state 3 (done); lesson_id breaks ties between lessons with the
        // same lesson_order, so the order is stable in both directions.
        String sql = "SELECT lesson_id,resource_id,title,state,progress,read_time,reading FROM lesson WHERE book_id=?"
                + (downloadedOnly ? " AND state=3" : "")
                + (newestFirst ? " ORDER BY lesson_order DESC,lesson_id DESC" : " ORDER BY lesson_order,lesson_id");
        try (Cursor c = conn.getDatabase().rawQuery(sql, new String[]{String.valueOf(bookId)})) {
            while (c.moveToNext()) {
                DownloadTask task = new DownloadTask();
                // The id is the position in this list, not a database key, so it depends on the
                // sort: the last of three lessons gets id 2 in ascending order and 0 with
                // newestFirst.
                task.id = list.tasks.size();
                task.lessonId = c.getInt(0);
                task.resourceId = c.getInt(1);
                task.title = c.getString(2);
                // The state column goes into task.status; the separate status column is not read
                // here.
                task.status = c.getInt(3);
                task.progress = c.getInt(4);
                task.readTime = c.getLong(5);
                task.reading = c.getInt(6);
                list.tasks.add(task);
            }
        }
        return list;
    }

    /**
     * Records now (Unix seconds) as the time the lesson was last read.
     */
    public void updateReadRecord(ResourceDatabaseConnection conn, int bookId, int lessonId) {
        ContentValues v = new ContentValues();
        // Whole seconds are stored, e.g. 12345678 ms becomes 12345; nothing is written when the
        // book has no row for this lesson.
        v.put("read_time", System.currentTimeMillis() / 1000L);
        updateLesson(conn, bookId, lessonId, v);
    }

    /**
     * Takes lessonId before bookId, the reverse of updateReadRecord; only an existing lesson row
     * changes.
     */
    public void updateStatus(ResourceDatabaseConnection conn, int lessonId, int bookId, int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        updateLesson(conn, bookId, lessonId, v);
    }

    /**
     * Same argument order as updateStatus; writes the reading column that queryLessons returns as
     * task.reading.
     */
    public void updateReadingState(ResourceDatabaseConnection conn, int lessonId, int bookId, int reading) {
        ContentValues v = new ContentValues();
        v.put("reading", reading);
        updateLesson(conn, bookId, lessonId, v);
    }

    /**
     * The chapter is the lesson, so its (edited) title becomes the lesson title.
     */
    public void updateEpubChapter(ResourceDatabaseConnection conn, int bookId, EpubChapter chapter, int lessonId) {
        // Only chapter.title is stored, and a missing lesson row is not created.
        ContentValues v = new ContentValues();
        v.put("title", chapter.title);
        updateLesson(conn, bookId, lessonId, v);
    }

    /**
     * Removes only the name record for this resource id; nothing here touches files on storage.
     */
    public void deleteFileRecord(ResourceDatabaseConnection conn, int serialId) {
        conn.getDatabase().delete("book_file", "serial_id=?", new String[]{String.valueOf(serialId)});
    }

    public void setFileName(ResourceDatabaseConnection conn, int serialId, String fileName) {
        ContentValues v = new ContentValues();
        v.put("serial_id", serialId);
        v.put("file_name", fileName);
        // CONFLICT_REPLACE makes this an upsert on the serial_id primary key, so a second call for
        // the same id replaces the earlier name.
        conn.getDatabase().insertWithOnConflict("book_file", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The name of the lesson's file (the server's, and the local one under the book's directory),
     * or "" when none is stored.
     */
    public String getFileName(ResourceDatabaseConnection conn, int serialId) {
        try (Cursor c = conn.getDatabase().rawQuery("SELECT file_name FROM book_file WHERE serial_id=?",
                new String[]{String.valueOf(serialId)})) {
            // Returns the empty string rather than null when no row exists, so callers can't tell
            // a missing record from a stored empty name.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * The stored percent for this exact reading position, or null when there is none.
     */
    public String queryProgress(ResourceDatabaseConnection conn, int bookId, int lessonId, float index, int localPage, boolean isPage) {
        // The position is compared as text, so index must format the same way as when it was
        // stored: 1.5f gives "1.5" in both calls, while a float that differs in its last bit gives
        // another key and no row.
        try (Cursor c = conn.getDatabase().rawQuery("SELECT percent FROM reading_progress WHERE " + PROGRESS_KEY,
                progressArgs(bookId, lessonId, index, localPage, isPage))) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Replaces any row with the same five key values, so calling this twice for one position keeps
     * one row holding the last percent and speed.
     */
    public void insertProgress(ResourceDatabaseConnection conn, int bookId, int lessonId, float index, int localPage, boolean isPage, String percent, long speed) {
        ContentValues v = new ContentValues();
        v.put("book_id", bookId);
        v.put("lesson_id", lessonId);
        v.put("position", String.valueOf(index));
        v.put("local_page", localPage);
        v.put("is_page", isPage ? 1 : 0);
        v.put("percent", percent);
        v.put("speed", speed);
        conn.getDatabase().insertWithOnConflict("reading_progress", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateProgress(ResourceDatabaseConnection conn, int bookId, int lessonId, float index, int localPage, boolean isPage, String percent, long speed) {
        ContentValues v = new ContentValues();
        v.put("percent", percent);
        v.put("speed", speed);
        // Changes percent and speed only on a row with the exact key; unlike insertProgress, it
        // adds nothing when that row is missing.
        conn.getDatabase().update("reading_progress", v, PROGRESS_KEY, progressArgs(bookId, lessonId, index, localPage, isPage));
    }

    /**
     * The highlights of these comments of the book, in the order of the ids; ids not stored are
     * skipped.
     */
    public ArrayList<CommentHighlight> queryCommentHighlights(ResourceDatabaseConnection conn, int bookId, ArrayList<Integer> commentIds) {
        ArrayList<CommentHighlight> list = new ArrayList<>();
        for (Integer id : commentIds) {
            // Runs one query per id, so n ids cost n queries, and a repeated id yields its
            // highlight twice.
            try (Cursor c = conn.getDatabase().rawQuery("SELECT page,rect_left,rect_top,rect_right,rect_bottom FROM note " +
                    "WHERE book_id=? AND note_id=?", new String[]{String.valueOf(bookId), String.valueOf(id)})) {
                if (!c.moveToFirst()) continue;
                CommentHighlight highlight = new CommentHighlight();
                highlight.noteId = id;
                highlight.page = c.getInt(0);
                highlight.rect = new RectF(c.getFloat(1), c.getFloat(2), c.getFloat(3), c.getFloat(4));
                list.add(highlight);
            }
        }
        return list;
    }

    public void saveEpubPosition(ResourceDatabaseConnection conn, int lessonId, EpubPosition position, int bookId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Uses Java serialization, so EpubPosition must be Serializable, and the stored bytes read
        // back only while its class stays compatible.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(position);
        }
        ContentValues v = new ContentValues();
        v.put("book_id", bookId);
        v.put("lesson_id", lessonId);
        v.put("position", bytes.toByteArray());
        // Replaces the earlier position of the same lesson of the book, so only the latest one is
        // kept.
        conn.getDatabase().insertWithOnConflict("epub_position", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The position saveEpubPosition stored for the lesson, or null when there is none.
     */
    public EpubPosition getEpubPosition(ResourceDatabaseConnection conn, int lessonId, int bookId) throws IOException, ClassNotFoundException {
        try (Cursor c = conn.getDatabase().rawQuery("SELECT position FROM epub_position WHERE book_id=? AND lesson_id=?",
                new String[]{String.valueOf(bookId), String.valueOf(lessonId)})) {
            if (!c.moveToFirst()) return null;
            // Bytes that don't deserialize surface as IOException or ClassNotFoundException; null
            // is returned only when no row exists.
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0)))) {
                return (EpubPosition) in.readObject();
            }
        }
    }

    /**
     * Stores the lesson as the index-th of its book, keeping its download state.
     */
    public void saveLesson(ResourceDatabaseConnection conn, int bookId, DownloadTask lesson, int index) {
        ContentValues v = new ContentValues();
        v.put("resource_id", lesson.resourceId);
        // index becomes lesson_order, which queryLessons sorts by; state, progress and the other
        // columns aren't in v, so an existing row keeps them and a new row gets the table
        // defaults.
        v.put("lesson_order", index);
        v.put("title", lesson.title);
        upsertLesson(conn, bookId, lesson.lessonId, v);
    }

    /**
     * Updates the lesson's row with v, or inserts it (with book_id and lesson_id put into v) when
     * the book has no such lesson yet.
     */
    public void upsertLesson(ResourceDatabaseConnection conn, int bookId, int lessonId, ContentValues v) {
        // The insert branch changes v: after a call that inserted, v also holds book_id and
        // lesson_id, so a caller reusing v carries them along.
        if (updateLesson(conn, bookId, lessonId, v) == 0) {
            v.put("book_id", bookId);
            v.put("lesson_id", lessonId);
            conn.getDatabase().insert("lesson", null, v);
        }
    }

    /**
     * The columns must stay in the same order as the values progressArgs builds.
     */
    private static final String PROGRESS_KEY = "book_id=? AND lesson_id=? AND position=? AND local_page=? AND is_page=?";

    private static String[] progressArgs(int bookId, int lessonId, float index, int localPage, boolean isPage) {
        // isPage goes in as "1" or "0", matching the 1 or 0 that insertProgress stores.
        return new String[]{String.valueOf(bookId), String.valueOf(lessonId), String.valueOf(index),
                String.valueOf(localPage), isPage ? "1" : "0"};
    }

    private static int updateLesson(ResourceDatabaseConnection conn, int bookId, int lessonId, ContentValues v) {
        // Returns the number of rows changed, which is 0 or 1 because book_id and lesson_id form
        // the primary key; upsertLesson relies on 0 meaning that no row exists.
        return conn.getDatabase().update("lesson", v, "book_id=? AND lesson_id=?",
                new String[]{String.valueOf(bookId), String.valueOf(lessonId)});
    }
}
