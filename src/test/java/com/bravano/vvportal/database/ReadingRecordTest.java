/*
 * Drives BookOpener's record writers for lesson 52 of book 5, restarts the app, and checks that
 * every value reads back from resource.db or the last-read preference. The writers cover read
 * record, status, reading state, chapter title, file name, EPUB position, progress and access log.
 * VideoToolbarHelper.saveRecord first creates lesson rows 51 and 52 from a two-task list, and
 * later writes update them. Note rows inserted straight into the note table feed
 * refreshNoteHighlights, whose sorted result NoteHighlightManager holds. A second progress save
 * after the restart must update the single reading_progress row rather than add one.
 */
package com.bravano.vvportal.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.account.task.BookOpener;
import com.bravano.vvportal.account.task.VideoToolbarHelper;
import com.bravano.vvportal.database.dao.resource.LessonDao;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.download.NoteHighlightManager;
import com.bravano.vvportal.epubx.activity.model.EpubChapter;
import com.bravano.vvportal.epubx.activity.model.EpubPosition;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.multimedia.model.DownloadTaskList;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.PageSize;
import com.bravano.vvportal.qr.UserSession;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each record write of BookOpener lands in resource.db (or the settings) and reads back
 * after a restart.
 */
public class ReadingRecordTest extends AppTest {

    @Test
    public void recordWritesReadBack() throws Exception {
        BookInfo book = new BookInfo();
        book.id = 5;
        DownloadTaskList list = new DownloadTaskList();
        for (int i = 1; i <= 2; i++) {
            DownloadTask task = new DownloadTask();
            task.lessonId = 50 + i;
            task.resourceId = 500 + i;
            task.title = "lesson " + i;
            list.tasks.add(task);
        }
        // The second task (lesson 52) is saved together with the whole list. The await shows that
        // rows appear for both lessons and that they are written asynchronously.
        VideoToolbarHelper.saveRecord(1, book, list.tasks.get(1), list);
        await("the lesson record", () -> DatabaseTest.rows(false, "SELECT lesson_id FROM lesson ORDER BY lesson_id").equals("51 52"));

        BookOpener opener = BookOpener.getInstance();
        opener.updateReadRecord(5, 51);
        opener.updateBookStatus(5, 52, 2);
        // Per the final lesson query, these leave lesson 52 with status 2 and reading 1, and give
        // both lessons a read_time above 0.
        opener.updateReadingState(5, 52, 1);
        EpubChapter chapter = new EpubChapter();
        // Index 0 selects the only chapter. Its title becomes lesson 52's title in the lesson
        // table.
        opener.updateEpubItemTitle(new ArrayList<>(Arrays.asList(chapter)), 0, "Chapter two", 5, 52);
        opener.resetBookFile(502, "two.mp3");
        EpubPosition position = new EpubPosition();
        position.chapterIndex = 3;
        position.charOffset = 120;
        // The position 3:120 is read back after the restart through LessonDao.getEpubPosition.
        opener.saveEpubPosition(position, 52, 5);
        opener.saveReadingProgress(5, 52, 2.5f, 3, true, "10%", 4);
        // logBookAccess fills the last-read preference. Indexes 0, 1, 3 and 4 are expected to be
        // 5, 52, 7 and 502; index 2 is not checked.
        opener.logBookAccess(5, 52, 7, 502);
        // The restart drops in-memory state, so every check below reads from storage.
        restartApp();

        // This second save must replace 10%|4 with 40%|9. Two rows would make the query return
        // "10%|4 40%|9".
        opener.saveReadingProgress(5, 52, 2.5f, 3, true, "40%", 9);
        SQLiteDatabase db = ResourceDatabaseManager.getInstance().openDatabase().getDatabase();
        // Each entry is {note_id, type, page}. Types 0 to 3 land in bookmarks, shares,
        // multiComments and commentHighlights. Note 5 is of type 0 on page 10 but is absent from
        // the expected bookmarks, so the refresh arguments exclude it.
        int[][] notes = {{1, 0, 0}, {2, 1, 1}, {3, 2, 2}, {4, 3, 9}, {5, 0, 10}};
        for (int[] note : notes) {
            ContentValues v = new ContentValues();
            v.put("note_id", note[0]);
            v.put("book_id", 5);
            v.put("lesson_id", 52);
            v.put("type", note[1]);
            v.put("page", note[2]);
            v.put("rect_right", 30);
            db.insert("note", null, v);
        }
        // The connection is closed before the refresh so the manager's holder count is back to
        // zero while it runs.
        ResourceDatabaseManager.getInstance().closeDatabase();
        opener.refreshNoteHighlights(5, 52, true, 10, 1, false);
        NoteHighlightManager highlights = NoteHighlightManager.getInstance();
        // The refresh fills the manager asynchronously, so the test waits for bookId 5 together
        // with the updated progress row.
        await("the highlights and progress", () -> highlights.bookId == 5
                && "40%|9".equals(DatabaseTest.rows(false, "SELECT percent||'|'||speed FROM reading_progress")));

        // Note 4's rect_right 30 comes back as the float 30.0 on page 9.
        assertEquals("[1] [2] [3] 4:9:30.0", highlights.bookmarks + " " + highlights.shares + " " + highlights.multiComments + " "
                + highlights.commentHighlights.get(0).noteId + ":" + highlights.commentHighlights.get(0).page + ":"
                + highlights.commentHighlights.get(0).rect.right);
        assertEquals("51:lesson 1:0:0:1 52:Chapter two:2:1:1", DatabaseTest.rows(false, "SELECT lesson_id||':'||title||':'||"
                + "status||':'||reading||':'||(read_time>0) FROM lesson ORDER BY lesson_order"));
        assertEquals("502:two.mp3", DatabaseTest.rows(false, "SELECT serial_id||':'||file_name FROM book_file"));
        List<Integer> last = AppPrefs.getLastRead();
        assertEquals("5 52 7 502", last.get(0) + " " + last.get(1) + " " + last.get(3) + " " + last.get(4));

        // User 8 matches the second column of the lesson_page row inserted below. getPageSize
        // returns that row's 768x1024 for lesson 52.
        app.userInfo = new UserSession(8, 0, 0, 0, 0, "", "", "", "", "", "", "", 0, 0, 0, 0, "");
        ResourceDatabaseConnection res = ResourceDatabaseManager.getInstance().openDatabase();
        // The finally releases the holder even when an assertion fails.
        try {
            res.getDatabase().execSQL("INSERT INTO lesson_page VALUES(52,8,768,1024)");
            PageSize size = opener.getPageSize(res, 52);
            EpubPosition stored = LessonDao.getInstance().getEpubPosition(res, 52, 5);
            assertEquals("768x1024 3:120", size.width + "x" + size.height + " " + stored.chapterIndex + ":" + stored.charOffset);
        } finally {
            ResourceDatabaseManager.getInstance().closeDatabase();
        }
    }
}
