/*
 * Reads and writes the lesson_page table through the connection's SQLiteDatabase: saveLessonPage
 * stores a row for a lesson and user, and getLessonPage reads it back as a LessonPage.
 */
package com.bravano.vvportal.download.lesson;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.reader.data.lesson.model.LessonPage;

/** The page size stored for a lesson and user in resource.db (a big PDF's page map gives it). */
public final class LessonPageQuery {
    /**
     * volatile for the double-checked getInstance.
     */
    private static volatile LessonPageQuery instance;

    private LessonPageQuery() {
    }

    public static LessonPageQuery getInstance() {
        if (instance == null) {
            synchronized (LessonPageQuery.class) {
                if (instance == null)
                    instance = new LessonPageQuery();
            }
        }
        return instance;
    }

    /**
     * Null when nothing is stored for the pair.
     */
    public LessonPage getLessonPage(ResourceDatabaseConnection conn, int lessonId, int userId) {
        // Both ids are bound as string arguments; the try closes the cursor on every path, the
        // early null return included.
        try (Cursor c = conn.getDatabase().rawQuery(
                "SELECT page_width,page_height FROM lesson_page WHERE lesson_id=? AND user_id=?",
                new String[]{String.valueOf(lessonId), String.valueOf(userId)})) {
            // Only the first matching row is read.
            if (!c.moveToFirst()) return null;
            LessonPage page = new LessonPage();
            page.pageWidth = c.getInt(0);
            page.pageHeight = c.getInt(1);
            // Columns are read by position, width then height, as the SELECT lists them.
            return page;
        }
    }

    /** Stores the page size of the lesson's pages for the user, replacing what was stored. */
    public void saveLessonPage(ResourceDatabaseConnection conn, int lessonId, int userId, int pageWidth, int pageHeight) {
        ContentValues v = new ContentValues();
        v.put("lesson_id", lessonId);
        v.put("user_id", userId);
        v.put("page_width", pageWidth);
        v.put("page_height", pageHeight);
        // CONFLICT_REPLACE deletes a row that clashes on a unique or primary key before inserting,
        // so a repeat save for a clashing key leaves one row.
        conn.getDatabase().insertWithOnConflict("lesson_page", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
