/*
 * Event carrying a book, its download task list, and the series and position it was opened from,
 * all set once by the constructor. BookStoreActivity.onBookDetail reads book and lessonId from it
 * to open the lesson player.
 */
package com.bravano.vvportal.bookstore.event;

import com.bravano.vvportal.multimedia.model.DownloadTaskList;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.BookShelfResult;

/**
 * Opens the detail of a book with its lessons. series is the series it was opened from, or
 * null; the ids are -1 when not given.
 */
public class BookDetailEvent {

    public BookInfo book;
    public DownloadTaskList taskList;
    public BookShelfResult series;
    public int seriesId;
    public int lessonId;
    public int position;

    public BookDetailEvent(BookInfo book, DownloadTaskList taskList, BookShelfResult series, int seriesId, int lessonId, int position) {
        this.book = book;
        this.taskList = taskList;
        this.series = series;
        this.seriesId = seriesId;
        this.lessonId = lessonId;
        this.position = position;
    }
}
