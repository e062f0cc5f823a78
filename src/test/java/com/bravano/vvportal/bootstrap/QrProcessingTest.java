/*
 * Scans codes through QrCodeHelper and checks the QR worker's broadcast, and checks the book-store
 * tables that the backend answers fill. The scan page is then driven through BookStoreActivity,
 * where typed codes that name an item by identifier open the same book as its id. Finally a book a
 * reader asked for is loaded through BookLoader and polled from the database.
 */
package com.bravano.vvportal.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.account.task.BookOpenerTest;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.fragment.bookstore.BookStoreListTest;
import com.bravano.vvportal.network.BookLoader;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.QrResult;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** A scanned item is loaded from the backend and answered, and the scan page opens it. */
public class QrProcessingTest extends AppTest {

    private static Intent process(String text) {
        // Both the success and the fail action are registered, so the helper returns whichever
        // arrives first.
        List<Intent> received = receive("qr_worker_success", "qr_worker_fail");
        QrCodeHelper.processQr(QrCodeHelper.parseQrContent(text, 0, true), true);
        return awaitBroadcast(received);
    }

    @Test
    public void scannedItemsAreLoadedAndAnswered() {
        launch();
        Intent book = process("vvp://scan?itemid=102?itemtype=3");
        assertEquals("qr_worker_success", book.getAction());
        // Book 102 arrives with its two download tasks.
        assertEquals(2, ((BookInfo) book.getSerializableExtra("QR_DATA")).downloadTaskList.tasks.size());

        // A series is stored with its books; only books carry a payload.
        Intent series = process("vvp://scan?itemid=202?itemtype=2");
        assertEquals("qr_worker_success", series.getAction());
        assertNull(series.getSerializableExtra("QR_DATA"));
        // The shelf query reads both the main and the resource database. Both are closed
        // afterwards so that opens and closes stay paired.
        assertEquals(2, BookStoreQuery.getInstance().getBookShelfResult(DatabaseManager.getInstance().openDatabase(),
                ResourceDatabaseManager.getInstance().openDatabase(), 202, true, false, new ArrayList<>(), true, -1).books.size());
        ResourceDatabaseManager.getInstance().closeDatabase();
        DatabaseManager.getInstance().closeDatabase();

        Intent missing = process("vvp://scan?itemid=999?itemtype=1");
        assertEquals("qr_worker_fail", missing.getAction());
        // An unknown item fails, and its error code appears both in QR_DATA and in the QrResult
        // sent along.
        assertEquals(90003, missing.getIntExtra("QR_DATA", 0));
        assertEquals(90003, ((QrResult) missing.getSerializableExtra("QR_ENTITY")).errorCode);

        // On the scan page, a code that names its item only by identifier opens it as an id does.
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
        // Opens the scan page by the label of its tab.
        click(store, "扫一扫");
        BookStoreListTest.enter(store, "vvp://scan?itemidentifier=b102?itemtype=3");
        assertEquals(102, BookOpenerTest.next(store).getIntExtra("KEY_BOOK_ID", -1));
        BookStoreListTest.enter(store, "vvp://scan?itemidentifier=s202?itemtype=2");
        // The series identifier opens book 103, the same book a click on set 202 opens.
        assertEquals(103, BookOpenerTest.next(store).getIntExtra("KEY_BOOK_ID", -1));
        BookStoreListTest.enter(store, "vvp://scan?itemidentifier=b999?itemtype=3");
        // An unknown identifier shows a not-found message instead of opening a book.
        await("the message", () -> texts(store).contains("二维码对应的内容不存在"));

        // A reader's asked-for book is loaded into the tables the same way.
        BookInfo asked = new BookInfo();
        asked.id = 104;
        // The book is loaded in the background, so the tables are polled.
        BookLoader.getInstance().loadBook(asked, 1L);
        await("book 104", () -> {
            // Each poll opens both databases and closes them before returning, which keeps the
            // open count balanced across repeated polls.
            BookInfo stored = BookStoreQuery.getInstance().getBook(DatabaseManager.getInstance().openDatabase(),
                    ResourceDatabaseManager.getInstance().openDatabase(), 104);
            ResourceDatabaseManager.getInstance().closeDatabase();
            DatabaseManager.getInstance().closeDatabase();
            return stored != null && stored.downloadTaskList.tasks.size() == 2;
        });
    }
}
