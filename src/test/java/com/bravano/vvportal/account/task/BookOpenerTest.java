/*
 * Tests BookOpener's entry points against the books that the store's own loader stores, using
 * helpers that other tests reuse. A path is followed from the screen that started it: next takes
 * the started intent, readerIntent runs the loading screen it opens, and openReader builds the
 * reader and waits for its items. Since next consumes each intent, the started-activity queue is
 * empty between steps, so the final check for no start is meaningful. openedBooks reads the open
 * records straight from the database, and the last test checks the PDF highlight colours pixel by
 * pixel.
 */
package com.bravano.vvportal.account.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.bookstore.event.BookDetailEvent;
import com.bravano.vvportal.database.ClassroomDatabase;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.epubx.activity.EPubXActivity;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.multimedia.event.NowPlayingItemChangedEvent;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.reader.task.ViewerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Each BookOpener open path opens its screen on the book and lesson, records the open and
 * does nothing without a user; the PDF highlights.
 */
public class BookOpenerTest extends AppTest {

    /** The store's pages 1 and 2 as the app's own loader fetches them: books 101 to 104, with their lessons. */
    public static void storeBooks() {
        // Listens for the success broadcast before the two requests, so neither reply can arrive
        // unheard.
        List<Intent> received = receive("get_page_data_success");
        BuyListWorker.requestPageData("1");
        BuyListWorker.requestPageData("2");
        // One broadcast per page, so two mean both pages are stored.
        await("the store pages", () -> received.size() == 2);
    }

    /** The store screen of the started app, with its books stored. */
    public static BookStoreActivity openStore() {
        // The app must be started, with a user, before the pages are fetched.
        launch();
        storeBooks();
        return Robolectric.buildActivity(BookStoreActivity.class).setup().get();
    }

    public static BookInfo book(int bookId) {
        // Loads the stored book, so storeBooks must have run first.
        return ViewerTask.loadBook(bookId);
    }

    /** The next screen that this one started, waiting for a start from another thread. */
    public static Intent next(Activity from) {
        // Peeking leaves the intent in the queue; the get below then removes it, so the next call
        // waits for a new start.
        await("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Runs the loading screen that was started and returns the reader intent it starts. */
    public static Intent readerIntent(Activity from, Class<? extends Activity> reader) {
        ViewerLoadingActivity loading = Robolectric.buildActivity(ViewerLoadingActivity.class, next(from)).setup().get();
        // The loading screen finishes once it has started the reader, so the reader's intent is
        // then waiting in its queue.
        await("the loading screen", loading::isFinishing);
        Intent intent = next(loading);
        assertEquals(reader.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The reader that the started loading screen opens, its items shown. */
    public static <T extends Activity> ActivityController<T> openReader(Activity from, Class<T> reader) {
        ActivityController<T> controller = Robolectric.buildActivity(reader, readerIntent(from, reader)).setup();
        // The items fill in later, from another thread, so the reader is returned only after at
        // least one is shown.
        await("the items", () -> ((ViewGroup) controller.get().findViewById(R.id.viewer_items)).getChildCount() > 0);
        return controller;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the list's rows, joined with |. */
    public static String rows(ViewGroup list) {
        StringBuilder sb = new StringBuilder();
        // Every row must be a TextView; no separator comes before the first row.
        for (int i = 0; i < list.getChildCount(); i++) sb.append(i > 0 ? "|" : "").append(((TextView) list.getChildAt(i)).getText());
        return sb.toString();
    }

    /** The ids of the books with an open record, read through Room's own helper, which, unlike the DAOs, may be used on the main thread. */
    public static List<Integer> openedBooks() {
        List<Integer> ids = new ArrayList<>();
        // The ORDER BY returns ids ascending, whatever order the opens were recorded in.
        try (Cursor c = ClassroomDatabase.getInstance(VVPApplication.instance).getOpenHelper().getReadableDatabase()
                .query("SELECT bookId FROM book_record ORDER BY bookId")) {
            while (c.moveToNext()) ids.add(c.getInt(0));
        }
        return ids;
    }

    @Test
    public void openPathsOpenTheirScreenOnTheBookAndLesson() {
        BookStoreActivity store = openStore();
        BookOpener opener = BookOpener.getInstance();

        // Book 101 at lesson 1013 opens in the PDF reader at the page text that the assertion
        // below expects.
        opener.openBookLesson(store, 101, 7, "vvp-demo", "b101", 1, 1013, false);
        BookActivity pdf = openReader(store, BookActivity.class).get();
        assertEquals("小王子 第三章", text(pdf, R.id.viewer_title) + " " + text(pdf, R.id.viewer_page));
        // Opening a lesson posts exactly one now-playing change.
        assertEquals(1, events.stream().filter(e -> e instanceof NowPlayingItemChangedEvent).count());

        opener.openBookFromItem(store, book(102));
        assertEquals("青蛙王子", text(openReader(store, EPubXActivity.class).get(), R.id.viewer_page));
        opener.openBookFromItemAt(store, book(103), 1032, true);
        assertEquals("Unit 2", text(openReader(store, MultimediaActivity.class).get(), R.id.viewer_page));
        // Book 103 without a task shows its first unit as playing; given its task at index 1, on
        // the next path, it shows the second.
        opener.openBook(store, 103, 4);
        assertEquals("正在播放：Unit 1", text(openReader(store, MultimediaActivity.class).get(), R.id.viewer_page));
        opener.openBookWithRecord(store, 103, 4, book(103), book(103).downloadTaskList.tasks.get(1));
        assertEquals("正在播放：Unit 2", text(openReader(store, MultimediaActivity.class).get(), R.id.viewer_page));
        // startBook leaves no pending lesson, so the PDF reader opens at its first chapter.
        opener.startBook(store, 101, 1, 7, "vvp-demo", "b101");
        assertNull(BookActivity.pendingLesson);
        assertEquals("第一章", text(openReader(store, BookActivity.class).get(), R.id.viewer_page));
        opener.openBookByType(store, 101, 7, "vvp-demo", "b101", 1, 1012, false);
        assertEquals("第二章", text(openReader(store, BookActivity.class).get(), R.id.viewer_page));
        app.pendingBookId = 102;
        // Book 102, pending on the app, is opened and the pending id goes back to -1.
        opener.resumePendingBook(store);
        assertEquals("格林童话", text(openReader(store, EPubXActivity.class).get(), R.id.viewer_title));
        assertEquals(-1, app.pendingBookId);
        // The intent is started as given, not through the loading screen, so next reads it
        // directly.
        opener.startIntentOnUi(store, new Intent(store, MicroLibActivity.class), 3);
        assertEquals(MicroLibActivity.class.getName(), next(store).getComponent().getClassName());

        // A course opens through the store's detail in the player on its list; a micro library
        // book in its own screen.
        opener.openBookByType(store, 104, 7, "vvp-demo", "b104", 6, -1, false);
        // A course goes through the store's detail event, which carries the book and its two
        // tasks.
        BookDetailEvent detail = awaitEvent(BookDetailEvent.class);
        assertEquals("绘画课 2", detail.book.name + " " + detail.taskList.tasks.size());
        MultimediaActivity course = openReader(store, MultimediaActivity.class).get();
        assertEquals("绘画课 线条", text(course, R.id.viewer_title) + " " + text(course, R.id.viewer_page));
        // The store sells no micro library book: the stored course becomes one.
        DatabaseManager.getInstance().openDatabase().getDatabase().execSQL("UPDATE book SET book_type=7 WHERE book_id=104");
        // Each openDatabase is paired with a closeDatabase.
        DatabaseManager.getInstance().closeDatabase();
        opener.startBook(store, 104, 7, 7, "vvp-demo", "b104");
        // The micro library screen is built straight from the started intent; no loading screen
        // comes first.
        ActivityController<MicroLibActivity> micro = Robolectric.buildActivity(MicroLibActivity.class, next(store)).setup();
        // Waits until the screen's title and the first row's text both show the book and its
        // lesson.
        await("the micro library book", () -> "绘画课 线条".equals(text(micro.get(), R.id.viewer_title) + " "
                + ((TextView) micro.get().findViewById(R.id.viewer_items).findViewById(R.id.row_text)).getText()));
        // Each of the four books has its open recorded, which is written off the main thread,
        // hence the wait.
        await("the opens recorded", () -> openedBooks().equals(Arrays.asList(101, 102, 103, 104)));

        // With no user, neither path below starts any screen; earlier starts were all consumed by
        // next.
        app.userInfo = null;
        opener.openBook(store, 101, 1);
        opener.openBookLesson(store, 101, 7, "vvp-demo", "b101", 1, 1012, false);
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void resumeLastBookReopensTheSavedBookAndLesson() {
        BookStoreActivity store = openStore();
        BookOpener.getInstance().openBookLesson(store, 102, 7, "vvp-demo", "b102", 3, 1022, false);
        ActivityController<EPubXActivity> reader = openReader(store, EPubXActivity.class);
        // The test relies on the reader, taken through pause, stop and state saving, leaving book
        // 102 at lesson 1022 as the one to resume.
        reader.pause().stop().saveInstanceState(new android.os.Bundle());

        BookOpener.getInstance().resumeLastBook(store);
        EPubXActivity resumed = openReader(store, EPubXActivity.class).get();
        assertEquals("格林童话 小红帽", text(resumed, R.id.viewer_title) + " " + text(resumed, R.id.viewer_page));
    }

    @Test
    public void drawRectsOnBitmapMarksRectsInTwoColours() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        HashMap<Integer, RectF> rects = new HashMap<>();
        rects.put(1, new RectF(10, 10, 20, 20));
        rects.put(2, new RectF(30, 10, 40, 20));
        // The page rect is 100 by 50 on a 200 by 100 bitmap, so rects scale by 2: rect 1 covers
        // 20,20 to 40,40 and rect 2 covers 60,20 to 80,40.
        BookOpener.getInstance().drawRectsOnBitmap(bitmap, new RectF(0, 0, 100, 50), rects, new ArrayList<>(List.of(2)));
        // Only RGB is compared: rect 1 is not in the list and is yellow at its corner 20,20, while
        // rect 2 is listed and is red at 60,20.
        assertEquals(Color.YELLOW & 0xFFFFFF, bitmap.getPixel(20, 20) & 0xFFFFFF);
        assertEquals(Color.RED & 0xFFFFFF, bitmap.getPixel(60, 20) & 0xFFFFFF);
        // Pixel 50,20 lies between the two scaled rects, so it stays fully transparent.
        assertEquals(0, bitmap.getPixel(50, 20));
    }
}
