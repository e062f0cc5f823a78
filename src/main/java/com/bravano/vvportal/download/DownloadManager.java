package com.bravano.vvportal.download;

import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.qr.BookInfo;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The download queue: ids of the books waiting for or under download, in order. Fetching the
 * files of the queued books is the download engine's work, which is not part of this class yet.
 */
public class DownloadManager {

    private static volatile DownloadManager instance;
    private final LinkedList<Integer> queue = new LinkedList<>();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null)
                    instance = new DownloadManager();
            }
        }
        return instance;
    }

    public synchronized boolean isInQueue(int bookId) {
        return queue.contains(bookId);
    }

    /** Queues the book once; addToHead puts it first, so it is fetched next. */
    public synchronized void addDownloadTask(DbConnection conn, ResourceDatabaseConnection conRes, int bookId, int pid,
                                             int userId, boolean isNew, boolean isResume, boolean addToHead) {
        queue.remove((Integer) bookId);
        if (addToHead) queue.addFirst(bookId);
        else queue.addLast(bookId);
    }

    public synchronized void downloadBook(DbConnection conn, ResourceDatabaseConnection conRes, int bookId) {
        if (!queue.contains(bookId)) queue.addLast(bookId);
    }

    public synchronized void downloadBooks(DbConnection conn, ResourceDatabaseConnection conRes, ArrayList<BookInfo> books) {
        for (BookInfo book : books) downloadBook(conn, conRes, book.id);
    }

    public synchronized void downloadBooksForUser(DbConnection conn, ResourceDatabaseConnection conRes, ArrayList<BookInfo> books, int userId) {
        downloadBooks(conn, conRes, books);
    }

    /** Queues a book again after a failed or interrupted download; ids below 1 name no book. */
    public synchronized void retryDownload(int bookId) {
        if (bookId > 0 && !queue.contains(bookId)) queue.addLast(bookId);
    }

    /** Takes the book out of the queue; its saved download state stays. */
    public synchronized void stopDownload(int bookId) {
        queue.remove((Integer) bookId);
    }

    /** Takes the book out of the queue and deletes its download record. */
    public synchronized void removeDownload(DbConnection conn, ResourceDatabaseConnection conRes, int bookId) {
        queue.remove((Integer) bookId);
        DownloadController.removeBook(conRes, bookId, 0);
    }

    /**
     * Resumes the downloads that the database records as unfinished. Left to the download engine;
     * with an empty queue there is nothing to refresh here.
     */
    public synchronized void refreshDownloads(ResourceDatabaseConnection conRes, boolean showLoading) {
    }
}
