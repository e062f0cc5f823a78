/*
 * Checks that BroadcastSender's item-update and payment broadcasts reach a receiver registered for
 * five actions, with the expected extras. A series row with id 7 and books '11,12' is written
 * first, so that the later series payment can look up its books. The first payment runs with
 * app.payFromViewer set; it must clear that flag and keep the order. The second payment runs with
 * the flag already false.
 */
package com.bravano.vvportal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.qr.OrderInfo;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/**
 * BroadcastSender's broadcasts reach a registered receiver with their extras; a payment
 * takes the viewer path once, then the other path, which looks up the series' books.
 */
public class BroadcastSenderTest extends AppTest {

    @Test
    public void sendersReachReceiversWithTheirExtras() {
        // Registered before any send, so broadcasts delivered during the send calls are kept.
        List<Intent> received = receive("update_item_success", "viewer_book_pay_success", "book_pay_success",
                "series_pay_success", "series_buy_success_for_book");
        // The database is closed in finally, so the manager's open count is released even if the
        // insert throws.
        try {
            DatabaseManager.getInstance().openDatabase().getDatabase()
                    .execSQL("INSERT INTO series(series_id, series_book_id) VALUES (7, '11,12')");
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        BroadcastSender.sendUpdateItemSuccess(3, 1);
        Intent updated = awaitBroadcast(received);
        assertEquals(3, updated.getIntExtra("ITEM_ID", -1));
        assertEquals(1, updated.getIntExtra("ITEM_TYPE", -1));

        OrderInfo order = new OrderInfo();
        app.payFromViewer = true;
        BroadcastSender.sendPaySuccess(4, 1, order);
        // Two in all: the update broadcast plus the viewer's pay broadcast.
        await("the viewer's pay broadcast", () -> received.size() == 2);
        Intent viewer = received.get(1);
        assertEquals("viewer_book_pay_success", viewer.getAction());
        assertEquals(4, viewer.getIntExtra("KEY_DETAIL_ITEM_ID", -1));
        assertEquals(1, viewer.getIntExtra("KEY_DETAIL_ITEM_TYPE", -1));
        assertTrue(app.viewerPaySuccess);
        // Cleared by sendPaySuccess itself, which is why the next call takes the series path
        // without the test resetting it.
        assertFalse(app.payFromViewer);
        assertSame(order, app.defaultBookSetInfo);

        BroadcastSender.sendPaySuccess(7, 2, null);
        // Update, viewer and two series broadcasts make four; they are looked up by action below,
        // so their order is not assumed.
        await("the series broadcasts", () -> received.size() == 4);
        assertFalse(app.viewerPaySuccess);
        Intent series = received.stream().filter(i -> i.getAction().equals("series_pay_success")).findFirst().get();
        assertEquals(7, series.getIntExtra("KEY_DETAIL_ITEM_ID", -1));
        Intent books = received.stream().filter(i -> i.getAction().equals("series_buy_success_for_book")).findFirst().get();
        // The stored '11,12' comes back split at the comma as strings, not ints.
        assertEquals(List.of("11", "12"), books.getStringArrayListExtra("KEY_SERIES_BOOK_ID_LIST"));
        // One event per payment, in the order the payments were made.
        assertEquals(List.of("ViewerPaySuccessEvent", "PaySuccessEvent"),
                events.stream().map(e -> e.getClass().getSimpleName()).collect(Collectors.toList()));
    }
}
