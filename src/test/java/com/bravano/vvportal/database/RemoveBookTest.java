/*
 * Removes book 1 (as a single-book entry) and book 2 (inside a series entry) through BookOpener's
 * stop, record-delete and file-remove calls, and checks that book 3 keeps everything. Beforehand,
 * all three books get rows in every resource table, an open record and a media cache file. The
 * same resource connection is used for the seeding and for deleteBookRecords, and is closed once
 * afterwards. The test then covers clearCache for one book, the full clearCache and
 * clearBookSession. Together these delete caches and reset the last-read preference, but leave
 * book directories in place.
 */
package com.bravano.vvportal.database;

import static com.bravano.vvportal.account.task.BookOpenerTest.openedBooks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.account.task.BookOpener;
import com.bravano.vvportal.database.dao.download.DownloadDao;
import com.bravano.vvportal.database.dao.resource.BookStateDao;
import com.bravano.vvportal.database.dao.resource.LessonDao;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.epubx.activity.model.EpubPosition;
import com.bravano.vvportal.helper.FileCacheUtil;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.BookShelfResult;
import com.bravano.vvportal.qr.ShelfEntry;
import com.bravano.vvportal.qr.ShelfItem;
import com.bravano.vvportal.qr.UserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/**
 * Removing a book (from the main thread, as a shelf does) drops its rows, records and
 * files and leaves other books alone; the cache clears and the session end delete what they name.
 * Storage is mounted, as on a device, so the books live outside the app's cache directory.
 */
public class RemoveBookTest extends AppTest {

    @Test
    public void removedBooksLeaveNothingAndOtherBooksStay() throws Exception {
        // Mounted storage places the book directories in external storage, outside
        // app.getCacheDir(), so clearing the cache directory cannot touch them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // User 8 matches the user column of the lesson_page rows inserted in the loop.
        app.userInfo = new UserSession(8, 0, 0, 0, 0, "", "", "", "", "", "", "", 0, 0, 0, 0, "");
        ResourceDatabaseConnection res = ResourceDatabaseManager.getInstance().openDatabase();
        File[] media = new File[3];
        for (int id = 1; id <= 3; id++) {
            DownloadTask lesson = new DownloadTask();
            // Lesson ids 10, 20 and 30 and resource ids 100, 200 and 300. After removal only 300
            // in book_file and 30 in lesson_page may remain.
            lesson.lessonId = 10 * id;
            lesson.resourceId = 100 * id;
            LessonDao.getInstance().saveLesson(res, id, lesson, 0);
            LessonDao.getInstance().setFileName(res, lesson.resourceId, "file");
            LessonDao.getInstance().insertProgress(res, id, lesson.lessonId, 1f, 1, true, "5%", 1);
            LessonDao.getInstance().saveEpubPosition(res, lesson.lessonId, new EpubPosition(), id);
            DownloadDao.getInstance().updateBookState(res, id, 0, 3);
            BookStateDao.getInstance().updateBookState(res, id, 3);
            res.getDatabase().execSQL("INSERT INTO lesson_page VALUES(?,8,1,1)", new Object[]{lesson.lessonId});
            res.getDatabase().execSQL("INSERT INTO note(note_id,book_id) VALUES(?,?)", new Object[]{id, id});
            // Open records are written asynchronously, which is why the test awaits openedBooks
            // before removing anything.
            BookOpenRecorder.record(8, id, 1, 0, "", "", null);
            media[id - 1] = FileCacheUtil.getMediaCacheFile(id);
        }
        await("the open records", () -> openedBooks().equals(List.of(1, 2, 3)));

        BookOpener opener = BookOpener.getInstance();
        // Clearing book 1's cache deletes only its media cache file and keeps its book directory.
        opener.clearCache(1);
        await("book 1's media cache", () -> !media[0].exists());
        assertTrue(book(1).exists());

        BookShelfResult series = new BookShelfResult();
        series.books.add(bookInfo(2));
        // Type 1 marks a single book and type 2 a series whose books list holds book 2. Both must
        // remove the same kinds of data.
        for (ShelfEntry entry : new ShelfEntry[]{entry(1, bookInfo(1)), entry(2, series)}) {
            opener.stopBookMedia(entry);
            // deleteBookRecords uses the caller's open connection rather than opening its own.
            opener.deleteBookRecords(res, entry);
            opener.removeBookFilesLocked(entry, true);
        }
        ResourceDatabaseManager.getInstance().closeDatabase();
        // Each table must return exactly "3"; any row left for book 1 or 2 would add its id.
        for (String table : new String[]{"lesson", "reading_progress", "epub_position", "download", "book_state", "note"}) {
            assertEquals(table, "3", DatabaseTest.rows(false, "SELECT book_id FROM " + table));
        }
        assertEquals("300 30", DatabaseTest.rows(false, "SELECT serial_id FROM book_file UNION ALL SELECT lesson_id FROM lesson_page"));
        // Open records are deleted asynchronously, so the test waits for only book 3 to remain.
        await("the open records of books 1 and 2", () -> openedBooks().equals(List.of(3)));
        assertFalse(book(1).exists() || book(2).exists());
        // Book 3's media cache survives the removal of the other books.
        assertTrue(media[2].exists());

        File logCache = FileCacheUtil.getSystemLogMediaCacheFile();
        File cached = new File(app.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        opener.clearCache();
        opener.setCurrentBook(3, 31, 4);
        // After setCurrentBook names book 3, these calls must delete the log cache, the temporary
        // file in the cache directory and book 3's media cache. Book 3's directory stays, and
        // last-read index 0 becomes -1.
        opener.clearBookSession();
        await("the caches", () -> !logCache.exists() && !cached.exists() && !media[2].exists());
        assertTrue(book(3).exists());
        assertEquals(-1, (int) AppPrefs.getLastRead().get(0));
    }

    private static File book(int id) {
        return new File(FileCacheUtil.getBookStorageDir(), String.valueOf(id));
    }

    private static BookInfo bookInfo(int id) {
        BookInfo book = new BookInfo();
        book.id = id;
        // cid 0 is set explicitly on both removed books.
        book.cid = 0;
        return book;
    }

    private static ShelfEntry entry(int type, ShelfItem item) {
        ShelfEntry entry = new ShelfEntry();
        entry.type = type;
        entry.item = item;
        return entry;
    }
}
