package com.bravano.vvportal.record;

import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.multimedia.model.DownloadTaskList;
import com.bravano.vvportal.qr.BookInfo;

/**
 * Writes which lesson of a media book was played. The record store is not written yet, so both
 * writes keep nothing for now.
 */
public final class ReadRecorder {

    private ReadRecorder() {
    }

    public static void recordLesson(BookInfo book, DownloadTask lesson, int index) {
    }

    public static void recordLessonList(BookInfo book, DownloadTask lesson, DownloadTaskList lessonList) {
    }
}
