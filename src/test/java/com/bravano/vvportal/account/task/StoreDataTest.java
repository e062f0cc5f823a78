/*
 * Calls the store workers against the backend and reads the results back from the database through
 * BookStoreQuery and SearchQuery. The steps are page 1 through BuyListWorker, page 2 through
 * PageDataWorker, a set of series through MoreDataWorker and the purchases of a member. Both
 * database connections are opened after the first page is stored and closed at the end, the
 * resource one first. awaitAction, shared with other tests, returns the first collected intent of
 * an action once one has arrived.
 */
package com.bravano.vvportal.account.task;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.dao.query.SearchQuery;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.BookSetItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The store workers bring the backend's pages, series, books and purchases into the tables. */
public class StoreDataTest extends AppTest {
    private static final int APP_ID = 1542691681;

    private static List<Integer> ids(List<BookSetItem> sets) {
        return sets.stream().map(s -> s.id).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void storeDataLandsInTheTables() {
        launch();
        // Page 1 brings two broadcasts, so the wait below counts to 2; page 2 adds two more,
        // reaching 4.
        List<Intent> received = receive("get_page_data_success", "update_item_list_success", "page_data_successT",
                "more_successT", "get_buy_list_success");
        BuyListWorker.requestPageData("1");
        await("page 1", () -> received.size() == 2);
        DbConnection db = DatabaseManager.getInstance().openDatabase();
        ResourceDatabaseConnection resDb = ResourceDatabaseManager.getInstance().openDatabase();
        BookStoreQuery query = BookStoreQuery.getInstance();
        // Page 1 stores series 201, 202 and 203, in this order.
        assertEquals(List.of(201, 202, 203), ids(query.getPageData(db, resDb, 1, APP_ID)));
        // Reads the books of series 201; the first has three download tasks and maxPosition 1.
        List<BookInfo> books = query.getBookShelfResult(db, resDb, 201, true, false, new ArrayList<>(), true, -1).books;
        assertEquals("小王子", books.get(0).name);
        assertEquals(3, books.get(0).downloadTaskList.tasks.size());
        assertEquals(1, books.get(0).maxPosition);
        assertEquals("格林童话", books.get(1).name);
        assertEquals("童话", query.getCategoryList(db, 31).get(0).name);

        PageDataWorker.getInstance().loadPageData("2", 0, 7, APP_ID, "T");
        await("page 2", () -> received.size() == 4);
        // The fourth broadcast carries back the 7 passed as the third argument, under
        // PAGE_DATA_ID.
        assertEquals(7, received.get(3).getIntExtra("PAGE_DATA_ID", -1));
        // Page 2 holds only series 202.
        assertEquals(List.of(202), ids(query.getPageData(db, resDb, 2, APP_ID)));

        MoreDataWorker.loadMoreData("T", "202,201");
        // The answer keeps the order of the ids asked for, 202 before 201.
        assertEquals(List.of(202, 201), ids((List<BookSetItem>) awaitAction(received, "more_successT")
                .getSerializableExtra("KEY_WORKER_DATA")));

        // The backend keeps purchases for its member 1001.
        app.userInfo.userId = 1001;
        BuyListWorker.requestBuyList("tag", 0);
        awaitAction(received, "get_buy_list_success");
        // The purchases are read from the stored tables, not from the broadcast.
        assertEquals(List.of("英语听力入门", "童话书集"), SearchQuery.getInstance().getPurchaseList(db, resDb).stream()
                .map(p -> p.name).collect(Collectors.toList()));
        ResourceDatabaseManager.getInstance().closeDatabase();
        DatabaseManager.getInstance().closeDatabase();
    }

    static Intent awaitAction(List<Intent> received, String action) {
        // Polls until an intent with the action is present; findFirst then returns the earliest
        // one, so a later broadcast of the same action is never returned.
        await(action, () -> received.stream().anyMatch(i -> action.equals(i.getAction())));
        return received.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }
}
