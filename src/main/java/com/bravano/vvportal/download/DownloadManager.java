/*
 * Public methods change the queue under the manager's own monitor, and enqueue starts at most one
 * worker on the application's cached executor. The worker, fetchQueue, takes items through next(),
 * opens both shared databases for each book and closes them whatever happens, and passes each
 * unfinished lesson through fetchLesson, fetchPages and fetch. Stopping or removing a book only
 * clears current, so the worker notices at its next isCurrent check and leaves the partial files
 * in place. Bytes counted in a LessonFetch become lesson and book percentages; the states sent to
 * reportLesson are 1 started, 2 stopped, 3 done, 4 waiting, and any other number failed.
 */
package com.bravano.vvportal.download;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bootstrap.BookTypeUtil;
import com.bravano.vvportal.data.download.task.model.DownloadItem;
import com.bravano.vvportal.data.download.task.model.PageFile;
import com.bravano.vvportal.data.download.task.model.PageMap;
import com.bravano.vvportal.data.download.task.model.VideoDownloadItem;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.dao.download.DownloadDao;
import com.bravano.vvportal.database.dao.resource.LessonDao;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.download.lesson.LessonPageQuery;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.qr.BookInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The download queue: the books waiting to be fetched, in order, and the one being fetched. One
 * worker at a time fetches each book's lessons from the resource server (appInfo.baseUrl plus the
 * lesson's file name) into the book's directory, each file continuing from its length on disk. A
 * big PDF, one whose page map the server keeps beside it (its name plus ".map"), is fetched page
 * by page into the page files that its map gives, and its page size is stored for the user. Every
 * state change and progress goes out through DownloadController.
 */
public class DownloadManager {

    /**
     * volatile so that the double-checked getInstance never hands out a manager before its
     * constructor has finished.
     */
    private static volatile DownloadManager instance;
    /**
     * Items waiting, head first; the item in current has already been polled out of it.
     */
    private final LinkedList<DownloadItem> queue = new LinkedList<>();
    // The item being fetched; null once it is stopped or removed.
    private DownloadItem current;
    /**
     * True from the moment enqueue starts the worker until next() finds the queue empty; both run
     * under the monitor, so a second worker is never started while one runs.
     */
    private boolean running;
    // Set by a refresh that shows loading: progress is also posted as loading progress until the
    // queue is empty.
    private boolean showLoading;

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

    /**
     * Counts the book being fetched as well as the waiting ones.
     */
    public synchronized boolean isInQueue(int bookId) {
        return find(bookId) != null;
    }

    /**
     * Queues the book for the user in the group pid; addToHead puts it first, so it is fetched
     * next. A new download and a resumed one alike continue the files from what is on disk.
     */
    public synchronized void addDownloadTask(DbConnection conn, ResourceDatabaseConnection conRes, int bookId, int pid,
                                             int userId, boolean isNew, boolean isResume, boolean addToHead) {
        DownloadItem item = new DownloadItem();
        item.bookId = bookId;
        item.groupId = pid;
        item.userId = userId;
        enqueue(conn, conRes, item, addToHead);
    }

    public synchronized void downloadBook(DbConnection conn, ResourceDatabaseConnection conRes, int bookId) {
        // Group 0 and the logged-in user, -1 when nobody is logged in.
        addDownloadTask(conn, conRes, bookId, 0, currentUserId(), true, false, false);
    }

    public synchronized void downloadBooks(DbConnection conn, ResourceDatabaseConnection conRes, ArrayList<BookInfo> books) {
        // Each book goes to the tail in list order, so they are fetched in that order after what
        // is already waiting.
        for (BookInfo book : books) downloadBook(conn, conRes, book.id);
    }

    public synchronized void downloadBooksForUser(DbConnection conn, ResourceDatabaseConnection conRes, ArrayList<BookInfo> books, int userId) {
        for (BookInfo book : books) addDownloadTask(conn, conRes, book.id, 0, userId, true, false, false);
    }

    /**
     * Queues a book again after a failed or interrupted download, in its group; ids below 1 name
     * no book, and a book without an unfinished download record is left alone.
     */
    public synchronized void retryDownload(int bookId) {
        if (bookId < 1) return;
        // Both shared databases are opened for enqueue's lookups and closed in the finally in
        // reverse order, one close for each open.
        DbConnection conn = DatabaseManager.getInstance().openDatabase();
        ResourceDatabaseConnection conRes = ResourceDatabaseManager.getInstance().openDatabase();
        try {
            // Records of the book whose state is not 3, the done state; each keeps its stored
            // group and takes the current user.
            for (DownloadItem item : DownloadDao.getInstance().queryItems(conRes, "book_id=? AND state<>3", String.valueOf(bookId))) {
                item.userId = currentUserId();
                enqueue(conn, conRes, item, false);
            }
        } finally {
            ResourceDatabaseManager.getInstance().closeDatabase();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Takes the book out of the queue, ending its fetch, and writes it stopped; the files fetched
     * so far stay. A book that is not queued is left alone, and so is a downloaded one.
     */
    public synchronized void stopDownload(int bookId) {
        // Clearing current in take is what ends a running fetch: the worker sees it at its next
        // isCurrent check.
        DownloadItem item = take(bookId);
        if (item == null) return;
        ResourceDatabaseConnection conRes = ResourceDatabaseManager.getInstance().openDatabase();
        try {
            // The item's own group is written, the one it was queued with.
            DownloadController.markBookStopped(conRes, bookId, item.groupId);
        } finally {
            ResourceDatabaseManager.getInstance().closeDatabase();
        }
    }

    /** Takes the book out of the queue, ending its fetch, and deletes its download record. */
    public synchronized void removeDownload(DbConnection conn, ResourceDatabaseConnection conRes, int bookId) {
        DownloadItem item = take(bookId);
        // A book that is not queued still has its record removed, with group 0.
        DownloadController.removeBook(conRes, bookId, item == null ? 0 : item.groupId);
    }

    /**
     * Sets right the downloads that the records show running or waiting though they are not queued
     * (the app ended during them): with showLoading they are queued again, their progress posted
     * as loading progress too; without, they are stopped.
     */
    public synchronized void refreshDownloads(ResourceDatabaseConnection conRes, boolean showLoading) {
        // The main database is opened only for enqueue's book lookups; conRes comes from the
        // caller.
        DbConnection conn = DatabaseManager.getInstance().openDatabase();
        try {
            for (DownloadItem item : DownloadDao.getInstance().queryItems(conRes, "state IN (1,4)")) {
                // isInQueue re-enters this monitor, which Java allows, so each record is checked
                // against the live queue.
                if (isInQueue(item.bookId)) continue;
                if (!showLoading) {
                    DownloadController.resolveItemState(conRes, item, true);
                    continue;
                }
                // Set on the first item queued here and cleared by next() once the queue runs
                // empty.
                this.showLoading = true;
                DownloadController.markItemWaiting(conRes, item);
                item.userId = currentUserId();
                enqueue(conn, conRes, item, false);
                // Sends the item's stored progress as its starting loading progress.
                DownloadController.postLoadingInit(item.type, item.progress);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    private static int currentUserId() {
        return VVPApplication.instance.userInfo != null ? VVPApplication.instance.userInfo.userId : -1;
    }

    private DownloadItem find(int bookId) {
        // A book is never both current and waiting, because enqueue skips the current book and
        // removes an older waiting copy, so the first match is the only one.
        if (current != null && current.bookId == bookId) return current;
        for (DownloadItem item : queue) {
            if (item.bookId == bookId) return item;
        }
        return null;
    }

    /** The book's item taken out of the queue (its fetch ends), or null when it is not queued. */
    private DownloadItem take(int bookId) {
        DownloadItem item = find(bookId);
        // The queue holds no nulls, so removing the null item of an unknown book changes nothing.
        queue.remove(item);
        if (current == item) current = null;
        return item;
    }

    /**
     * A stored book that is not done nor being fetched is queued once and written as waiting with
     * its lessons, and the worker starts if it is not running.
     */
    private void enqueue(DbConnection conn, ResourceDatabaseConnection conRes, DownloadItem item, boolean addToHead) {
        BookInfo book = BookStoreQuery.getInstance().getBook(conn, conRes, item.bookId);
        // Returning here writes nothing: no queued state and no waiting lessons for a missing,
        // finished or current book.
        if (book == null || book.downloadState == 3 || (current != null && current.bookId == item.bookId)) return;
        // A book already waiting is moved, not doubled: with [5, 7] waiting, queueing 7 at the
        // head gives [7, 5].
        queue.remove(find(item.bookId));
        // The stored type decides in reportLesson and LessonFetch whether states and progress go
        // out for a media item or a lesson.
        item.type = book.type;
        if (addToHead) queue.addFirst(item);
        else queue.addLast(item);
        DownloadController.markBookQueued(conRes, book.downloadState, item.bookId, item.groupId);
        for (DownloadTask task : book.downloadTaskList.tasks) {
            // Only unfinished lessons are written as waiting; finished ones keep their done state.
            if (!task.isCompleted()) reportLesson(conRes, item, task, 4);
        }
        if (!running) {
            running = true;
            // The worker runs outside the monitor; it takes the monitor only in next(), isCurrent
            // and the guarded writes.
            VVPApplication.instance.cachedExecutor.execute(this::fetchQueue);
        }
    }

    /** The worker: fetches the queued books one by one until the queue is empty. */
    private void fetchQueue() {
        for (DownloadItem item = next(); item != null; item = next()) {
            // Opened once per book, so the shared databases stay open only while the worker has
            // something to fetch.
            DbConnection conn = DatabaseManager.getInstance().openDatabase();
            ResourceDatabaseConnection conRes = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                fetchBook(conn, conRes, item);
            } catch (Exception e) {
                ErrorLogger.log(e);
                DownloadDao.getInstance().updateBookState(conRes, item.bookId, item.groupId, 5);
                DownloadController.broadcastError(item.bookId);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /** The first queued item becomes the one being fetched; with none the worker ends. */
    private synchronized DownloadItem next() {
        // poll gives null on an empty queue, which ends the worker and clears running in the same
        // locked step, so a later enqueue starts a new worker.
        current = queue.poll();
        running = current != null;
        // Loading progress is posted only until the queue empties.
        showLoading &= running;
        return current;
    }

    private synchronized boolean isCurrent(DownloadItem item) {
        return current == item;
    }

    private void fetchBook(DbConnection conn, ResourceDatabaseConnection conRes, DownloadItem item) throws IOException, JSONException {
        // The book is read again, so lessons finished since it was queued are skipped and its
        // current state is used.
        BookInfo book = BookStoreQuery.getInstance().getBook(conn, conRes, item.bookId);
        DownloadController.markBookStarted(conRes, book.downloadState, item.bookId, item.groupId);
        for (int i = 0; i < book.downloadTaskList.tasks.size(); i++) {
            // A false from fetchLesson means the book was stopped or removed, so its remaining
            // lessons are left and no done state is written.
            if (!book.downloadTaskList.tasks.get(i).isCompleted() && !fetchLesson(new LessonFetch(conRes, item, book, i))) return;
        }
        // Checked and written under the monitor, so a stop arriving after the last lesson cannot
        // be overwritten by done.
        synchronized (this) {
            if (isCurrent(item)) DownloadController.markBookDone(conRes, item.bookId, item.groupId);
        }
    }

    /** Fetches one lesson's file; false when the book was stopped or removed meanwhile. */
    private boolean fetchLesson(LessonFetch fetch) throws IOException, JSONException {
        String name = LessonDao.getInstance().getFileName(fetch.conRes, fetch.task.resourceId);
        URL url = new URL(VVPApplication.instance.appInfo.baseUrl + "/" + name);
        // The lesson is kept under the book's directory by its server file name, bookId/name.
        File file = new File(DownloadFiles.getBookFilePath(fetch.item.bookId + File.separator + name));
        // Reported as started before the page map is read or any byte arrives.
        reportLesson(fetch.conRes, fetch.item, fetch.task, 1);
        boolean whole;
        try {
            // Only names ending in .pdf are probed for a map; with no map the lesson is one file,
            // fetched whole.
            String pageMap = name.endsWith(".pdf") ? readPageMap(url) : null;
            whole = pageMap == null ? fetch(fetch, url, file, -1, -1) : fetchPages(fetch, url, file, pageMap);
        } catch (IOException | JSONException e) {
            // The lesson is written failed and the exception goes on to fetchQueue, which fails
            // the book.
            reportLesson(fetch.conRes, fetch.item, fetch.task, 5);
            throw e;
        }
        // A book stopped or removed meanwhile keeps the lesson states that its stop or removal wrote.
        synchronized (this) {
            if (!isCurrent(fetch.item)) return false;
            reportLesson(fetch.conRes, fetch.item, fetch.task, whole ? 3 : 2);
        }
        return whole;
    }

    /**
     * A big PDF's pages: its page size is stored for the user, and each page is fetched into its
     * own page file; when the whole file is on disk, its pages point into it and nothing is fetched.
     */
    private boolean fetchPages(LessonFetch fetch, URL url, File file, String pageMap) throws IOException, JSONException {
        PageMap map = DownloadFiles.parsePageMap(pageMap, Integer.MAX_VALUE);
        // The same JSON gives the page size; optInt yields 0 for a missing width or height.
        JSONObject size = new JSONObject(pageMap);
        LessonPageQuery.getInstance().saveLessonPage(fetch.conRes, fetch.task.lessonId, fetch.item.userId,
                size.optInt("width"), size.optInt("height"));
        // A local file of exactly map.fileSize bytes counts as complete; any other length, shorter
        // or longer, means the pages are fetched.
        boolean canSkip = DownloadFiles.fileLength(file) == map.fileSize;
        ArrayList<PageFile> pages = DownloadFiles.buildPageFiles(map.pageNumber, fetch.item.bookId, url.toString(), canSkip, file, map, map);
        if (canSkip) return true;
        // total is the sum of all page ranges, set before any fetch so the percentage covers the
        // whole lesson; ends are inclusive, so a page from 0 to 9999 adds 10000.
        for (PageFile page : pages) fetch.total += page.end - page.start + 1;
        for (PageFile page : pages) {
            // Pages are fetched in order; the first one cut short by a stop ends the lesson.
            if (!fetch(fetch, url, new File(page.path), page.start, page.end)) return false;
        }
        return true;
    }

    /**
     * Fetches the bytes from start to end (-1 and -1: the whole file) into the file, after what it
     * holds already; false when the book was stopped or removed meanwhile.
     */
    private boolean fetch(LessonFetch fetch, URL url, File file, long start, long end) throws IOException {
        // Bytes already in this file, the point the fetch continues from.
        long have = DownloadFiles.fileLength(file);
        // A range whose bytes are all on disk is counted and skipped: start 1000, end 1999 and
        // 1000 bytes held give 2000 > 1999; with 999 held, one byte is still fetched.
        if (end != -1 && start + have > end) {
            fetch.add(have);
            return true;
        }
        // Makes the book's directory, and any missing parent, before the file is written.
        file.getParentFile().mkdirs();
        HttpURLConnection conn = null;
        RandomAccessFile raf = null;
        InputStream in = null;
        try {
            conn = DownloadFiles.openRangeConnection(url, start, end, have);
            // 416: nothing lies beyond what the file holds.
            if (conn.getResponseCode() == 416) return true;
            // Any other error status fails the lesson through fetchLesson.
            if (conn.getResponseCode() >= 400) throw new IOException(url + ": HTTP " + conn.getResponseCode());
            // For a whole file the total is what is held plus what the server still sends: 4000
            // held and 6000 sent make 10000, and the add below reports 40%.
            if (end == -1) fetch.total = have + conn.getContentLength();
            // Bytes already on disk count as done, so a resumed lesson starts at its earlier
            // percentage rather than 0.
            fetch.add(have);
            raf = DownloadFiles.openRandomAccess(file, have);
            in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Checked before every buffer, so a stop takes effect within one 8 KB read; the
                // bytes written so far stay for the next resume.
                if (!isCurrent(fetch.item)) return false;
                raf.write(buffer, 0, n);
                fetch.add(n);
            }
            return true;
        } finally {
            // Runs on every path, the early returns included.
            DownloadFiles.closeAll(in, raf, conn);
        }
    }

    /** The page map the server keeps beside a big PDF, or null for a PDF that has none. */
    private static String readPageMap(URL url) throws IOException {
        // The map is read as a whole file from the lesson's URL with .map added.
        HttpURLConnection conn = DownloadFiles.openRangeConnection(new URL(url + ".map"), -1, -1, 0);
        InputStream in = null;
        try {
            // Only 404 means no map; any other error status makes getInputStream throw, and
            // fetchLesson then fails the lesson.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) return null;
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            // The map is read fully into memory and decoded as UTF-8 before it is parsed as JSON.
            return out.toString("UTF-8");
        } finally {
            DownloadFiles.closeAll(in, null, conn);
        }
    }

    /** A lesson's state, as a media item's or a lesson's. */
    private static void reportLesson(ResourceDatabaseConnection conRes, DownloadItem item, DownloadTask task, int state) {
        // Books of a player type report every state for the media item by resourceId; other books
        // report it for the lesson by lessonId.
        if (BookTypeUtil.isPlayerType(item.type)) {
            DownloadController.updateMediaStatus(conRes, state, item.bookId, task.resourceId);
            return;
        }
        switch (state) {
            case 1:
                DownloadController.markLessonStarted(conRes, item.bookId, task.lessonId);
                break;
            case 2:
                DownloadController.markLessonStopped(conRes, item.bookId, task.lessonId);
                break;
            case 3:
                DownloadController.markLessonDone(conRes, item.bookId, task.lessonId);
                break;
            case 4:
                DownloadController.markLessonWaiting(conRes, item.bookId, task.lessonId);
                break;
            // 5, and any number not listed, marks the lesson failed.
            default:
                DownloadController.markLessonFailed(conRes, item.bookId, task.lessonId);
                break;
        }
    }

    /** One lesson's fetch: its bytes on disk of all it needs, reported as whole percentages. */
    private class LessonFetch {
        /**
         * An inner class, so add can read current and showLoading under the manager's monitor;
         * fetchBook makes one per unfinished lesson.
         */
        final ResourceDatabaseConnection conRes;
        final DownloadItem item;
        final BookInfo book;
        final DownloadTask task;
        final int index;
        /**
         * Carries the book and media ids for the single-video progress of player-type books.
         */
        final VideoDownloadItem video = new VideoDownloadItem();
        long done;
        /**
         * Set by fetch for a whole file or by fetchPages for a page map; 0 until then.
         */
        long total;
        /**
         * The last percentage sent; it only rises.
         */
        int percent;

        LessonFetch(ResourceDatabaseConnection conRes, DownloadItem item, BookInfo book, int index) {
            this.conRes = conRes;
            this.item = item;
            this.book = book;
            this.index = index;
            task = book.downloadTaskList.tasks.get(index);
            video.bookId = item.bookId;
            video.mediaId = task.resourceId;
        }

        /**
         * Counts the bytes; a new percentage goes out for the lesson and the book, unless the book
         * was stopped or removed meanwhile.
         */
        void add(long bytes) {
            done += bytes;
            // A total of 0 gives 0 rather than a division by zero; 2500 of 10000 bytes gives 25.
            int now = total > 0 ? (int) (done * 100 / total) : 0;
            synchronized (DownloadManager.this) {
                // At most one message per whole percentage, and none once the item is no longer
                // current.
                if (now <= percent || current != item) return;
                percent = now;
                if (BookTypeUtil.isPlayerType(item.type)) {
                    DownloadController.postSingleVideoProgress(video, percent);
                } else {
                    DownloadController.updateLessonProgress(conRes, item.bookId, task.lessonId, percent);
                }
                // Earlier lessons count as complete: the third of four lessons (index 2) at 50%
                // gives (200 + 50) / 4 = 62.
                int bookProgress = (index * 100 + percent) / book.downloadTaskList.tasks.size();
                DownloadController.updateBookProgress(conRes, book.downloadState, item.bookId, item.groupId, bookProgress);
                if (showLoading) DownloadController.postLoadingProgress(item.type, bookProgress);
            }
        }
    }
}
