/*
 * Static helpers that open the resource database, write lesson rows through LessonDao and close
 * the database again in finally, whatever happens. Both helpers log exceptions and then swallow
 * them, so callers get no sign of a failure. The private constructor keeps the class from being
 * instantiated.
 */
package com.bravano.vvportal.record;

import com.bravano.vvportal.database.dao.resource.LessonDao;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.multimedia.model.DownloadTaskList;
import com.bravano.vvportal.qr.BookInfo;

/**
 * Writes which lesson of a media book was played into resource.db's lesson rows, where
 * LessonDao.queryLessons reads the book's lessons back. Failures are only logged.
 */
public final class ReadRecorder {

    private ReadRecorder() {
    }

    /**
     * The played lesson, stored as the index-th of its book, gets the time it was read.
     */
    public static void recordLesson(BookInfo book, DownloadTask lesson, int index) {
        // Every openDatabase here is matched by one closeDatabase in finally.
        ResourceDatabaseConnection conn = ResourceDatabaseManager.getInstance().openDatabase();
        try {
            // The row is saved before updateReadRecord marks it as read, and both calls use the
            // same open connection.
            LessonDao.getInstance().saveLesson(conn, book.id, lesson, index);
            LessonDao.getInstance().updateReadRecord(conn, book.id, lesson.lessonId);
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            ResourceDatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * The book's lessons in the list's order, so the played one is found among them.
     */
    public static void recordLessonList(BookInfo book, DownloadTask lesson, DownloadTaskList lessonList) {
        ResourceDatabaseConnection conn = ResourceDatabaseManager.getInstance().openDatabase();
        try {
            // Each lesson is saved with its position in the list; the first exception ends the
            // loop, and an empty list writes nothing.
            for (int i = 0; i < lessonList.tasks.size(); i++) {
                LessonDao.getInstance().saveLesson(conn, book.id, lessonList.tasks.get(i), i);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            ResourceDatabaseManager.getInstance().closeDatabase();
        }
    }
}
