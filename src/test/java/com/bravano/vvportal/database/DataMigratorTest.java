/*
 * Seeds the resource database with three books at states 0 (waiting), 1 (deleted) and 5 (failed),
 * a main-database row for book 3 and a theme preference, then stores an old source version and
 * restarts the app so the migration runs at launch. startFrom does all the seeding and checks that
 * the restart stored the current source version. Each test then polls both databases and the book
 * directories until the steps for its version have finished. A start from 2.18.0 is expected to
 * run the 2.19 step, which the 2.21.0 start skips.
 */
package com.bravano.vvportal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Environment;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.database.dao.download.DownloadDao;
import com.bravano.vvportal.database.dao.resource.BookStateDao;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.helper.FileCacheUtil;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.prefs.ThemePrefs;
import com.android.awsomedemo.DemoTool;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * A start after a source version change runs DataMigrator.migrate's steps for the old
 * version on the books in the states each step names.
 */
public class DataMigratorTest extends AppTest {
    /** Book 1 waits (state 0), book 2 was deleted (state 1), book 3 failed (state 5). */
    private void startFrom(String oldVersion) throws Exception {
        // Mounted storage makes FileCacheUtil.getBookStorageDir resolve to the external book
        // directory, so book() points where the migration looks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResourceDatabaseConnection res = ResourceDatabaseManager.getInstance().openDatabase();
        int[] states = {0, 1, 5};
        for (int id = 1; id <= 3; id++) {
            DownloadDao.getInstance().updateBookState(res, id, 0, 3);
            DownloadDao.getInstance().updateLessonState(res, 3, id, 10 * id);
            BookStateDao.getInstance().updateBookState(res, id, states[id - 1]);
            // mkdirs must succeed, so a later missing directory can only mean a migration step
            // removed it.
            assertTrue(book(id + "/searchXml").mkdirs());
        }
        // Each open is paired with a close because the managers count holders, as DatabaseTest
        // checks. The restart then opens both databases afresh.
        ResourceDatabaseManager.getInstance().closeDatabase();
        ContentValues book = new ContentValues();
        book.put("book_id", 3);
        // Only book 3 gets a row in the main database's book table; books 1 and 2 have none.
        DatabaseManager.getInstance().openDatabase().getDatabase().insert("book", null, book);
        DatabaseManager.getInstance().closeDatabase();
        // page_name42 = "Home" is expected to move into series_channel_name as page 42 and to
        // leave the theme preferences.
        preferences(ThemePrefs.class).edit().putString("page_name42", "Home").commit();

        // The flag starts at 0, so a value of 1 afterwards shows that the 2.19 step ran.
        AppPrefs.setVersion219Stuff(0);
        AppPrefs.setLastSrcVersion(oldVersion);
        restartApp();
        // The migration ran only if the stored version now equals what DemoTool.socialETeemo()
        // returns.
        assertEquals(DemoTool.socialETeemo(), AppPrefs.getLastSrcVersion());
    }

    @Test
    public void olderSourceVersionRunsEveryStep() throws Exception {
        startFrom("2.18.0");
        // The await polls because the steps finish after the restart returns. The expected rows
        // show book 2's rows are gone, book 1 has state 13 and is marked, and book 3 keeps state
        // 5. The directories of books 1 and 2 must also be deleted.
        await("the steps", () -> "1:13:1:1 3:5:0:1".equals(DatabaseTest.rows(false, "SELECT b.book_id||':'||b.state||':'||"
                + "b.marked||':'||count(l.lesson_id) FROM book_state b JOIN download d USING(book_id) "
                + "LEFT JOIN lesson l USING(book_id) GROUP BY b.book_id"))
                && "42:1542691681:Home".equals(DatabaseTest.rows(true, "SELECT page_id||':'||target_app_id||':'||name_text "
                + "FROM series_channel_name")) && !book("1").exists() && !book("2").exists());
        // Book 3's directory stays and only its searchXml subdirectory goes.
        assertFalse(book("3/searchXml").exists());
        assertTrue(book("3").exists());
        assertEquals(1, AppPrefs.getVersion219Stuff());
        assertFalse(preferences(ThemePrefs.class).contains("page_name42"));
    }

    @Test
    public void laterStepsPurgeWaitingBooksAndKeepTheirFiles() throws Exception {
        // From 2.21.0 the earlier steps are skipped. Book 1 (waiting) is purged from the tables,
        // and the deleted book 2 loses its directory.
        startFrom("2.21.0");
        // The UNION over book_state, download and lesson must collapse to the single id 3.
        await("the steps", () -> "3".equals(DatabaseTest.rows(false, "SELECT book_id FROM book_state "
                + "UNION SELECT book_id FROM download UNION SELECT book_id FROM lesson")) && !book("2").exists());
        // The purge of waiting books leaves book 1's files on disk.
        assertTrue(book("1/searchXml").exists());
        // The flag stays 0 because the 2.19 step did not run.
        assertEquals(0, AppPrefs.getVersion219Stuff());
    }

    private static File book(String path) {
        return new File(FileCacheUtil.getBookStorageDir(), path);
    }
}
