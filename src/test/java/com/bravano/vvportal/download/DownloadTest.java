/*
 * Launches the app, loads the first store page so books 101 to 104 are stored, then drives
 * DownloadController's entry points and compares every fetched file with the backend's copy. Those
 * entry points are a scanned QR code, a single book, a shelf result, resume, retry, stop and sync.
 * Completion is counted through download_ok broadcasts collected by receive(). The db and res
 * connections opened in startWithBooks stay held for the whole test, and book() reads each book's
 * current state through them. In the assertions, download state 0 means no record, 2 means stopped
 * and 3 means done.
 */
package com.bravano.vvportal.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.account.task.BuyListWorker;
import com.bravano.vvportal.bootstrap.BookFileUtil;
import com.bravano.vvportal.bootstrap.QrCodeHelper;
import com.bravano.vvportal.data.download.task.model.PageFile;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.dao.download.DownloadDao;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.download.event.DownloadStatusEvent;
import com.bravano.vvportal.download.lesson.LessonPageQuery;
import com.bravano.vvportal.loading.event.LoadingEvent;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.QrEvent;

import cn.touchv.av4fj92.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's download paths fetch the store's books from the backend into the book
 * directories; then the state rules that DownloadController rests on.
 */
public class DownloadTest extends AppTest {
    private DbConnection db;
    private ResourceDatabaseConnection res;

    /** Launches the app and stores the store's books (101 to 104) as its first page brings them. */
    private void startWithBooks() {
        launch();
        // The collector is registered before the request so the success broadcast cannot be
        // missed.
        List<Intent> page = receive("get_page_data_success");
        BuyListWorker.requestPageData("1");
        awaitBroadcast(page);
        db = DatabaseManager.getInstance().openDatabase();
        res = ResourceDatabaseManager.getInstance().openDatabase();
    }

    private BookInfo book(int id) {
        // The BookInfo is rebuilt from both databases on each call, so downloadState is always the
        // stored value.
        return BookStoreQuery.getInstance().getBook(db, res, id);
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** A file as the backend serves it. */
    private static String served(String name) throws Exception {
        // Files are read from stubs/backend/files relative to the working directory.
        return text(new File("stubs/backend/files", name));
    }

    @Test
    public void queuedBooksDownloadToDone() throws Exception {
        startWithBooks();
        List<Intent> done = receive("download_ok");
        List<Intent> stopped = receive("download_stop");
        List<Intent> scanned = receive("qr_worker_success");
        // Scanning item 101 broadcasts qr_worker_success with the BookInfo under QR_DATA, and that
        // object is passed on as a QrEvent.
        QrCodeHelper.processQr(QrCodeHelper.parseQrContent("vvp://scan?itemid=101?itemtype=1", 0, true), true);
        DownloadController.handleDownloadEvent(new QrEvent((BookInfo) awaitBroadcast(scanned).getSerializableExtra("QR_DATA")));
        await("the scanned book", () -> done.size() == 1);
        DownloadController.processBookInfo(book(102));
        // Shelf 202 holds books 103 and 104. With 101 and 102 that makes four download_ok
        // broadcasts.
        DownloadController.processDownloadTask(BookStoreQuery.getInstance().getBookShelfResult(db, res, 202, true, false,
                new ArrayList<>(), true, -1));
        await("the book and the shelf's two", () -> done.size() == 4);
        for (int id = 101; id <= 104; id++) {
            // A final copy of the loop variable is needed because the lambda below captures it.
            int bookId = id;
            assertEquals(3, book(id).downloadState);
            // Each book must also have posted a DownloadStatusEvent with status 4.
            assertTrue(events.stream().anyMatch(e -> e instanceof DownloadStatusEvent
                    && ((DownloadStatusEvent) e).status == 4 && ((DownloadStatusEvent) e).bookId == bookId));
        }
        for (String name : new String[]{"101-1.pdf", "101-2.pdf", "102-1.epub", "102-2.epub", "103-1.mp3", "103-2.mp3",
                "104-1.mp4", "104-2.mp4"}) {
            // The first three characters give the book directory: "101-1.pdf" maps to
            // "101/101-1.pdf".
            assertEquals(served(name), text(new File(DownloadFiles.getBookFilePath(name.substring(0, 3) + "/" + name))));
        }
        // The big PDF is fetched page by page into the page files its map gives, and its page size kept.
        String url = app.appInfo.baseUrl + "/101-3.pdf";
        // The map divides 101-3.pdf into 3 page files. The third holds "page 3\n", and lesson 1013
        // keeps page height 842.
        ArrayList<PageFile> pages = DownloadFiles.buildPageFiles(3, 101, url, false, null, null,
                DownloadFiles.parsePageMap(served("101-3.pdf.map"), 3));
        assertEquals("page 3\n", text(new File(pages.get(2).path)));
        assertEquals(842, LessonPageQuery.getInstance().getLessonPage(res, 1013, app.userInfo.userId).pageHeight);

        // Removed, the record goes; a waiting book that is stopped is not fetched, and a retry brings it.
        DownloadController.removeBookAsync(101);
        await("the record removed", () -> book(101).downloadState == 0);
        DownloadManager manager = DownloadManager.getInstance();
        // Holding the manager's monitor across both calls keeps any synchronized manager work from
        // running between queueing and stopping. Book 101 is therefore stopped while still waiting
        // and ends in state 2.
        synchronized (manager) {
            manager.downloadBook(db, res, 101);
            DownloadController.stopDownload(101);
        }
        assertEquals(2, book(101).downloadState);
        awaitBroadcast(stopped);
        DownloadController.retryAsync(101);
        // The retry produces the fifth download_ok.
        await("the retried book", () -> done.size() == 5);

        // Offline, a scanned book is not queued.
        DownloadController.removeBookAsync(101);
        await("the record removed", () -> book(101).downloadState == 0);
        goOffline();
        DownloadController.handleDownloadEvent(new QrEvent(book(101)));
        // Offline, the event only shows the sts_14022 toast.
        assertEquals(app.getString(R.string.sts_14022), ShadowToast.getTextOfLatestToast());
        app.cachedExecutor.shutdown();
        // Shutting the executor down and waiting lets any asynchronous work started by the event
        // finish before the queue and state checks.
        app.cachedExecutor.awaitTermination(10, TimeUnit.SECONDS);
        assertFalse(manager.isInQueue(101));
        assertEquals(0, book(101).downloadState);
    }

    /** Queues the stored book and waits for its download to end. */
    private void download(int id) {
        // A fresh collector per call makes size 1 count only this book's completion.
        List<Intent> done = receive("download_ok");
        DownloadController.processBookInfo(book(id));
        await("book " + id, () -> done.size() == 1);
    }

    @Test
    public void downloadedMediaLessonsReadBackDone() {
        startWithBooks();
        download(103);
        // Every lesson task of the finished book reads back as status 3 with progress 100.
        for (DownloadTask task : book(103).downloadTaskList.tasks) assertEquals("3 100", task.status + " " + task.progress);
    }

    @Test
    public void aRemovedBookIsFetchedAgain() throws Exception {
        startWithBooks();
        download(103);
        DownloadController.removeBookAsync(103);
        await("the record removed", () -> book(103).downloadState == 0);
        // Deleting the files as well as the record forces the second download to fetch 103-2.mp3
        // again.
        BookFileUtil.deleteBookFiles(103);
        download(103);
        assertEquals(served("103-2.mp3"), text(new File(DownloadFiles.getBookFilePath("103/103-2.mp3"))));
    }

    @Test
    public void downloadStatesFollowTheRules() throws Exception {
        startWithBooks();
        List<Intent> done = receive("download_ok");
        // A resumed file continues from its length: what is on disk stays and only the rest comes.
        File epub = new File(DownloadFiles.getBookFilePath("102/102-1.epub"));
        epub.getParentFile().mkdirs();
        // The two bytes on disk make the resume start at offset 2. The served "102-1.epub\n"
        // contributes "2-1.epub\n", giving "XX2-1.epub\n".
        Files.write(epub.toPath(), "XX".getBytes());
        DownloadController.resumeDownloadTask(102, 0, true);
        await("the resumed book", () -> done.size() == 1);
        assertEquals("XX2-1.epub\n", text(epub));

        // A done book ignores later progress, is not queued again, and a stop leaves it alone.
        DownloadController.updateBookProgress(res, 3, 102, 0, 40);
        DownloadManager.getInstance().downloadBook(db, res, 102);
        assertFalse(DownloadManager.getInstance().isInQueue(102));
        DownloadDao.getInstance().updateBookState(res, 103, 0, 1);
        BookInfo stale = book(102);
        // This copy claims book 102 is running (1) while the stored state is 3. Stopping must
        // leave the stored 3, while running book 103 goes to 2.
        stale.downloadState = 1;
        DownloadController.stopPendingDownloads(new ArrayList<>(List.of(stale, book(103))), 0);
        await("the running book stopped", () -> book(103).downloadState == 2);
        assertEquals(100, DownloadDao.getInstance().queryItems(res, "book_id=?", "102").get(0).progress);
        assertEquals(3, book(102).downloadState);

        // Records left running are stopped by a sync, or fetched again when it shows loading.
        DownloadDao.getInstance().updateBookState(res, 104, 0, 1);
        // A sync turns book 104's leftover running state 1 into stopped (2).
        DownloadController.syncDownloads();
        await("the interrupted book stopped", () -> book(104).downloadState == 2);
        DownloadDao.getInstance().updateBookState(res, 104, 0, 4);
        // With state 4 and the loading flag set, the sync fetches book 104 again. It also posts a
        // LoadingEvent that reaches 100.
        DownloadController.syncDownloadsAsync(true);
        await("the interrupted book", () -> done.size() == 2);
        assertTrue(events.stream().anyMatch(e -> e instanceof LoadingEvent && ((LoadingEvent) e).progress == 100));
    }
}
