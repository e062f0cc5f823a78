/*
 * Drives the three reader activities under Robolectric, opening them from a BookStoreActivity
 * through BookOpener and the BookOpenerTest helpers. Robolectric runs posted main-thread work only
 * when the main looper is idled, so the tests idle it after each broadcast, sync or recreation.
 * Work done on background threads is polled with await. The dialog helper finds continue-reading
 * dialogs by fragment tag, reads their message and dismisses them. The last test holds the
 * DatabaseManager monitor so that a book's load and the reader's state save happen in a fixed
 * order.
 */
package com.bravano.vvportal.activity;

import static com.bravano.vvportal.account.task.BookOpenerTest.book;
import static com.bravano.vvportal.account.task.BookOpenerTest.next;
import static com.bravano.vvportal.account.task.BookOpenerTest.openReader;
import static com.bravano.vvportal.account.task.BookOpenerTest.openStore;
import static com.bravano.vvportal.account.task.BookOpenerTest.readerIntent;
import static com.bravano.vvportal.account.task.BookOpenerTest.rows;
import static com.bravano.vvportal.account.task.BookOpenerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.account.task.BookOpener;
import com.bravano.vvportal.account.task.LoginStateManager;
import com.bravano.vvportal.database.dao.resource.LessonDao;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.epubx.activity.EPubXActivity;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.multimedia.model.MediaSession;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.qr.BookSetItem;
import com.bravano.vvportal.qr.BookShelfResult;
import com.bravano.vvportal.qr.ReadRecord;
import com.bravano.vvportal.reader.OpenRequest;
import com.bravano.vvportal.record.MediaRecord;
import com.bravano.vvportal.record.PageRecord;
import com.bravano.vvportal.sync.BookRecordSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The readers show their book, answer the pay and login notices, open from the shelf or a
 * request and close on back; then the continue-reading rules and the task across recreation.
 */
public class ViewerActivityTest extends AppTest {

    /**
     * Each test sets this from openStore. Readers are launched from it, and next(store) reads the
     * intents it starts.
     */
    private BookStoreActivity store;

    /** The message of the continue-reading dialog with this tag, or null when none shows. */
    private static String dialog(FragmentActivity reader, String tag) {
        // The looper is idled first so that a dialog shown by posted work is attached before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(tag);
        // Tests assert a null result to prove that nothing was offered.
        if (dialog == null) return null;
        String msg = ((TextView) dialog.requireView().findViewById(R.id.dialog_message)).getText().toString();
        // The dialog is dismissed and the looper idled again, so a later lookup with the same tag
        // can only find a newly shown dialog.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return msg;
    }

    @Test
    public void readerShowsItsBookAnswersNoticesOpensOthersAndClosesOnBack() {
        store = openStore();
        // Opens book 103 at lesson 1032, which the next assertion shows as the playing Unit 2.
        BookOpener.getInstance().openBookLesson(store, 103, 7, "vvp-demo", "b103", 4, 1032, false);
        MultimediaActivity reader = openReader(store, MultimediaActivity.class).get();
        // This joins title, page label and item rows with spaces; rows() separates the items with
        // '|'.
        assertEquals("英语听力入门 正在播放：Unit 2 Unit 1|Unit 2",
                text(reader, R.id.viewer_title) + " " + text(reader, R.id.viewer_page) + " " + rows(reader.findViewById(R.id.viewer_items)));

        // With payFromViewer set, the pay-success broadcast for book 103 marks the reader's title
        // as bought.
        app.payFromViewer = true;
        BroadcastSender.sendPaySuccess(103, 4, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("英语听力入门（已购买）", text(reader, R.id.viewer_title));

        DownloadTask unit3 = new DownloadTask();
        unit3.lessonId = 1033;
        unit3.title = "Unit 3";
        // A third lesson is written to the resource database, and the database is closed again
        // right after to keep open and close paired.
        LessonDao.getInstance().saveLesson(ResourceDatabaseManager.getInstance().openDatabase(), 103, unit3, 2);
        ResourceDatabaseManager.getInstance().closeDatabase();
        app.viewerLoginPending = true;
        // With viewerLoginPending set, the login notice makes the reader reload its items from the
        // database.
        LoginStateManager.handleLoginNotify();
        await("the items reloaded", () -> rows(reader.findViewById(R.id.viewer_items)).equals("Unit 1|Unit 2|Unit 3"));
        // The reload adds Unit 3 but keeps the lesson that was playing.
        assertEquals("正在播放：Unit 2", text(reader, R.id.viewer_page));

        // From the shelf (a series in app mode 4) and from a request (a read record): their book.
        app.appInfo.appMode = 4;
        BookShelfResult series = new BookShelfResult();
        series.books.add(book(102));
        // In app mode 4 the reader opens the series' book 102 in EPubXActivity, not the tapped
        // book 101.
        reader.openBookFromShelf(book(101), series);
        assertEquals(102, readerIntent(reader, EPubXActivity.class).getIntExtra("KEY_BOOK_ID", -1));
        BookSetItem set = new BookSetItem();
        set.id = 202;
        store.onBookSetClick(set);
        // Clicking book set 202 starts book 103.
        assertEquals(103, next(store).getIntExtra("KEY_BOOK_ID", -1));
        OpenRequest request = new OpenRequest();
        request.readRecord = new ReadRecord();
        request.readRecord.book = book(101);
        // In app mode 3 the read record's book 101 opens in BookActivity.
        app.appInfo.appMode = 3;
        reader.handleOpenRequest(request);
        assertEquals(101, readerIntent(reader, BookActivity.class).getIntExtra("KEY_BOOK_ID", -1));
        goOffline();
        // Offline, the same request only shows the no-network toast and starts nothing.
        reader.handleOpenRequest(request);
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reader).getNextStartedActivity());

        reader.onBackPressed();
        // Right after back the reader still shows its lesson; it finishes later, when the quit
        // broadcast arrives.
        assertEquals("Unit 2", text(reader, R.id.viewer_page));
        await("the quit broadcast", () -> {
            // Each poll moves the looper clock 100 ms, so delayed main-thread work gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return reader.isFinishing();
        });
        // Closing the reader leaves -1 at index 0 of the last-read list.
        assertEquals(-1, (int) com.bravano.vvportal.prefs.AppPrefs.getLastRead().get(0));
    }

    @Test
    public void onlyAPendingRecordNewerThanTheHeldOneIsOffered() {
        store = openStore();
        // Book 102 is opened with lesson -1, and no records are held yet, so no dialog is offered
        // at first.
        BookOpener.getInstance().openBookLesson(store, 102, 7, "vvp-demo", "b102", 3, -1, false);
        EPubXActivity epub = openReader(store, EPubXActivity.class).get();
        assertNull(dialog(epub, "FRAG_TAG_TURN_PAGE"));
        BookRecordSet brs = new BookRecordSet();
        // The newest record, page 5022 at time 20, has status 1. Page 5021 has time 10, the same
        // as the media record.
        brs.records.add(page(5022, 1, 1, 20));
        brs.records.add(page(5021, 0, 1, 10));
        brs.mediaRecords.add(media(5021, 10));
        epub.syncRecords(brs, null);
        assertEquals("上次读到青蛙王子，是否继续阅读？", dialog(epub, "FRAG_TAG_TURN_PAGE"));
        brs.mediaRecords.clear();
        epub.syncRecords(brs, null);
        // Once the media record is cleared, the offer names a different page than before, so media
        // records take part in the choice.
        assertEquals("上次读到小红帽，是否继续阅读？", dialog(epub, "FRAG_TAG_TURN_PAGE"));
        brs.records.get(0).status = 0;
        // When the newest page record's status is 0, nothing is offered.
        epub.syncRecords(brs, null);
        assertNull(dialog(epub, "FRAG_TAG_TURN_PAGE"));

        BookOpener.getInstance().openBookLesson(store, 103, 7, "vvp-demo", "b103", 4, 1031, true);
        MultimediaActivity player = openReader(store, MultimediaActivity.class).get();
        MediaSession session = new MediaSession();
        // Each case holds the pending media time, the held media record time and the status of
        // task 1. Equal times (10, 10) offer nothing. A newer record (11) on a task with status 1
        // offers nothing. A newer record on a task with status 0 offers Unit 2.
        long[][] cases = {{10, 10, 0}, {10, 11, 1}, {10, 11, 0}};
        String[] offered = new String[cases.length];
        for (int i = 0; i < cases.length; i++) {
            session.pendingMedia = media(5031, cases[i][0]);
            brs.mediaRecords.clear();
            brs.mediaRecords.add(media(5032, cases[i][1]));
            player.getTaskList().tasks.get(1).status = (int) cases[i][2];
            player.syncMediaRecords(brs, session, player.getTaskList(), null);
            offered[i] = dialog(player, "FRAG_TAG_TURN_PAGE_MEDIA");
        }
        assertEquals("[null, null, 上次播放到Unit 2，是否继续播放？]", java.util.Arrays.toString(offered));
        // The sync clears the session's pending media after it handles it.
        assertNull(session.pendingMedia);
    }

    @Test
    public void restoredDialogTurnsTheRecreatedReaderToTheStoredRecord() {
        store = openStore();
        BookOpener opener = BookOpener.getInstance();
        // This stores a read record at lesson 1013 with reading state 1, then waits until task 2
        // of book 101 holds that state.
        opener.updateReadRecord(101, 1013);
        opener.updateReadingState(101, 1013, 1);
        await("the stored record", () -> book(101).downloadTaskList.tasks.get(2).reading == 1);
        // The book is opened at lesson 1011, so before recreation the reader shows the first
        // chapter.
        opener.openBookLesson(store, 101, 7, "vvp-demo", "b101", 1, 1011, false);
        ActivityController<BookActivity> controller = openReader(store, BookActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("第一章", text(controller.get(), R.id.viewer_page));

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        BookActivity reader = controller.get();
        // After recreation the dialog is restored by tag, and its button turns the new reader to
        // the stored lesson 1013.
        DialogFragment restored = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("FRAG_TAG_TURN_PAGE");
        assertEquals("上次读到第3页，是否继续阅读？", ((TextView) restored.requireView().findViewById(R.id.dialog_message)).getText().toString());
        restored.requireView().findViewById(R.id.dialog_btn1).performClick();
        assertEquals("第三章", text(reader, R.id.viewer_page));

        // Re-created again, the reader keeps its lesson and its purchase, and saves that lesson.
        app.payFromViewer = true;
        BroadcastSender.sendPaySuccess(101, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小王子（已购买） 第三章", text(controller.get(), R.id.viewer_title) + " " + text(controller.get(), R.id.viewer_page));
        // Saving state after pause and stop writes lesson 1013 to index 4 of the last-read list.
        controller.pause().stop().saveInstanceState(new Bundle());
        assertEquals(1013, (int) com.bravano.vvportal.prefs.AppPrefs.getLastRead().get(4));
    }

    @Test
    public void theTaskIsDetachedOnSaveAndReportsToTheReaderThatComesBackOrIsRecreated() throws Exception {
        store = openStore();
        BookOpener.getInstance().openBook(store, 101, 1);
        // The controller is built with the intent the store started, but it is not set up yet.
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class, readerIntent(store, BookActivity.class));
        // The load waits for the main database until the reader has saved its state.
        synchronized (DatabaseManager.getInstance()) {
            controller.setup();
            controller.pause().stop().saveInstanceState(new Bundle());
        }
        ThreadPoolExecutor executor = (ThreadPoolExecutor) app.cachedExecutor;
        // This polls for up to 2000 × 10 ms = 20 s until the executor has no active task left,
        // meaning the load has finished.
        for (int i = 0; i < 2000 && executor.getActiveCount() > 0; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        // The reader saved its state before the load ended, so it still shows the app name and not
        // the book.
        assertEquals(app.getString(R.string.app_name), text(controller.get(), R.id.viewer_title));

        // Back without re-creation, the reader takes the task's items.
        controller.restart().resume();
        await("the items in the reader that came back", () -> "小王子 第一章".equals(text(controller.get(), R.id.viewer_title)
                + " " + text(controller.get(), R.id.viewer_page)));
        // A recreated reader also receives the finished task's items.
        controller.recreate();
        await("the items in the recreated reader", () -> "小王子 第一章".equals(text(controller.get(), R.id.viewer_title)
                + " " + text(controller.get(), R.id.viewer_page)));
    }

    /**
     * Builds a page record with type fixed at 2; progress, status and time are the values the
     * offer rules compare.
     */
    private static PageRecord page(int pageId, float progress, int status, long timestamp) {
        PageRecord record = new PageRecord();
        record.pageId = pageId;
        record.type = 2;
        record.progress = progress;
        record.status = status;
        record.timestamp = timestamp;
        return record;
    }

    /**
     * Builds a media record with only the id and time set, the time being what the media cases
     * compare.
     */
    private static MediaRecord media(int mediaId, long timestamp) {
        MediaRecord record = new MediaRecord();
        record.mediaId = mediaId;
        record.timestamp = timestamp;
        return record;
    }
}
