package com.bravano.vvportal.download.lesson;

import android.database.Cursor;

import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.reader.data.lesson.model.LessonPage;

/** The page size stored for a lesson and user in resource.db. */
public final class LessonPageQuery {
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
        try (Cursor c = conn.getDatabase().rawQuery(
                "SELECT page_width,page_height FROM lesson_page WHERE lesson_id=? AND user_id=?",
                new String[]{String.valueOf(lessonId), String.valueOf(userId)})) {
            if (!c.moveToFirst()) return null;
            LessonPage page = new LessonPage();
            page.pageWidth = c.getInt(0);
            page.pageHeight = c.getInt(1);
            return page;
        }
    }
}
