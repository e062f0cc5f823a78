package com.bravano.vvportal.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.network.BookLoader;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.QrResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Job 23 (processing): a scanned item is loaded from the backend and answered. */
public class QrProcessingTest extends AppTest {

    private static Intent process(String text) {
        List<Intent> received = receive("qr_worker_success", "qr_worker_fail");
        QrCodeHelper.processQrSync(QrCodeHelper.parseQrContent(text, 0, true), true);
        return awaitBroadcast(received);
    }

    @Test
    public void scannedItemsAreLoadedAndAnswered() {
        launch();
        Intent book = process("vvp://scan?itemid=102?itemtype=3");
        assertEquals("qr_worker_success", book.getAction());
        assertEquals(2, ((BookInfo) book.getSerializableExtra("QR_DATA")).downloadTaskList.tasks.size());

        // A series is stored with its books; only books carry a payload.
        Intent series = process("vvp://scan?itemid=202?itemtype=2");
        assertEquals("qr_worker_success", series.getAction());
        assertNull(series.getSerializableExtra("QR_DATA"));
        assertEquals(2, BookStoreQuery.getInstance().getBookShelfResult(DatabaseManager.getInstance().openDatabase(),
                ResourceDatabaseManager.getInstance().openDatabase(), 202, true, false, new ArrayList<>(), true, -1).books.size());
        ResourceDatabaseManager.getInstance().closeDatabase();
        DatabaseManager.getInstance().closeDatabase();

        Intent missing = process("vvp://scan?itemid=999?itemtype=1");
        assertEquals("qr_worker_fail", missing.getAction());
        assertEquals(90003, missing.getIntExtra("QR_DATA", 0));
        assertEquals(90003, ((QrResult) missing.getSerializableExtra("QR_ENTITY")).errorCode);

        // A reader's asked-for book is loaded into the tables the same way.
        BookInfo asked = new BookInfo();
        asked.id = 104;
        BookLoader.getInstance().loadBook(asked, 1L);
        await("book 104", () -> {
            BookInfo stored = BookStoreQuery.getInstance().getBook(DatabaseManager.getInstance().openDatabase(),
                    ResourceDatabaseManager.getInstance().openDatabase(), 104);
            ResourceDatabaseManager.getInstance().closeDatabase();
            DatabaseManager.getInstance().closeDatabase();
            return stored != null && stored.downloadTaskList.tasks.size() == 2;
        });
    }
}
