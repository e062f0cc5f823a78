/*
 * A plain event naming the book and the finished item; isMedia tells which of the two ids to read.
 */
package com.bravano.vvportal.download.event;

/**
 * A lesson (isMedia false) or a media item (isMedia true) finished downloading; the unused
 * id is -1.
 */
public class DownloadProgressEvent {

    public int bookId;
    public int mediaId;
    public int lessonId;
    public boolean isMedia;

    public DownloadProgressEvent(int bookId, int mediaId, int lessonId, boolean isMedia) {
        this.bookId = bookId;
        this.mediaId = mediaId;
        this.lessonId = lessonId;
        this.isMedia = isMedia;
    }
}
