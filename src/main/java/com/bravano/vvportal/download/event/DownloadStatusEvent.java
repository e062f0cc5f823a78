/*
 * A plain event with three public fields; bookId names the book that the status and progress
 * belong to.
 */
package com.bravano.vvportal.download.event;

/**
 * status: 1 start, 2 stop or error, 3 progress, 4 done. progress is a percentage.
 */
public class DownloadStatusEvent {

    public int status;
    public int bookId;
    public int progress;

    public DownloadStatusEvent(int status, int bookId, int progress) {
        this.status = status;
        this.bookId = bookId;
        this.progress = progress;
    }
}
