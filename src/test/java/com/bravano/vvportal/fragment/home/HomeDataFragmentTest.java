/*
 * Checks that the store activity's data fragment holds and hands back what the workers loaded.
 * launchWithStoreData starts the app, runs six worker calls and waits for their six success
 * broadcasts; only after that is BookStoreActivity built with the same launch intent. The first
 * test sends every request itself and reads the answer extras, the fragment's own lists and the
 * posted events. The second drives the screens by clicking labels. It then checks that exactly the
 * REQUESTS actions were sent, and that both fragments outlive recreation.
 */
package com.bravano.vvportal.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.account.task.BookOpenerTest;
import com.bravano.vvportal.account.task.BuyListWorker;
import com.bravano.vvportal.account.task.PersonalTaskRunner;
import com.bravano.vvportal.account.task.SearchTaskRunner;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.event.bookshelf.BookStoreDataEvent;
import com.bravano.vvportal.event.bookshelf.PersonalDataEvent;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.qr.BookSetItem;
import com.bravano.vvportal.qr.MsgItem;
import com.bravano.vvportal.qr.PurchaseItem;
import com.bravano.vvportal.qr.ServiceEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** HomeDataFragment answers each request broadcast with what the store, search and personal workers stored. */
public class HomeDataFragmentTest extends AppTest {

    /**
     * Projects each element through f, so a list of items can be compared with a List.of of ids or
     * names; List equality is element by element in order, so the expected values must follow the
     * fragment's order.
     */
    private static <T> List<Object> map(List<T> list, Function<T, Object> f) {
        return list.stream().map(f).collect(Collectors.toList());
    }

    /**
     * Registers for the answer action before sending, so an answer given while the request is
     * still being delivered is not lost; returns whatever awaitBroadcast yields for it.
     */
    private static Intent ask(String action, String answer, Object... extras) {
        List<Intent> received = receive(answer);
        Intent request = new Intent(action);
        // extras alternate key and value, e.g. ("PAGE_DATA_ID", 1, "PAGE_DATA_PAGE_VOLLEY_TAG",
        // "T") gives one int and one String extra; an odd count throws
        // ArrayIndexOutOfBoundsException on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            // Only Integer values become int extras; every other value is cast to String, so a
            // long or boolean would throw ClassCastException.
            if (extras[i + 1] instanceof Integer) request.putExtra((String) extras[i], (int) extras[i + 1]);
            else request.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        BroadcastSender.sendBroadcast(request);
        return awaitBroadcast(received);
    }

    /** Starts the app and has the store, search and personal workers store the backend's data. */
    private Intent launchWithStoreData() {
        // The returned intent is kept so that each test builds its own BookStoreActivity from it.
        Intent home = launch();
        // The backend keeps purchases and messages for its member 1001.
        app.userInfo.userId = 1001;
        // Registered before the worker calls so no success broadcast slips past; the two search
        // actions end in K, the tag passed last to both search calls.
        List<Intent> loaded = receive("get_page_data_success", "get_buy_list_success", "personal_message_message_success",
                "get_service_success", "search_keyword_successK", "search_search_successK");
        BuyListWorker.requestPageData("1");
        BuyListWorker.requestBuyList("tag", 0);
        PersonalTaskRunner.queryPersonalData("tag", 81, false, 7, 1);
        PersonalTaskRunner.checkServiceStatus("service", 1);
        SearchTaskRunner.searchKeywords(90, "zh", "K");
        SearchTaskRunner.runSearch(1, "英语", "K");
        // One success per call above: adding a worker call means adding its action to the receive
        // list and raising the 6.
        await("the store data", () -> loaded.size() == 6);
        return home;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void requestBroadcastsAreAnsweredFromTheTables() {
        Intent home = launchWithStoreData();
        // setup runs the activity through create, start and resume, so its data fragment exists
        // before the first request is sent.
        HomeDataFragment data = Robolectric.buildActivity(BookStoreActivity.class, home).setup().get().getHomeDataFragment();

        // This answer's content is not read; waiting for it only ensures the fragment has handled
        // the request before getBookSetList is checked.
        ask("get_book_set_data", "return_book_set_data");
        assertEquals(List.of(201, 202, 203), map(data.getBookSetList(), (BookSetItem s) -> s.id));
        // The answer action is return_page_data plus the tag T sent as an extra, and
        // getPageData(1) then reads the page requested with PAGE_DATA_ID 1.
        ask("get_rec_data", "return_page_dataT", "PAGE_DATA_ID", 1, "CHANNEL_APP_ID", 1542691681, "PAGE_DATA_PAGE_VOLLEY_TAG", "T");
        assertEquals(List.of("童话书集", "课程书集", "精选"), map(data.getPageData(1), (BookSetItem s) -> s.name));
        // Only awaited; the category data is checked on screen in the other test.
        ask("get_category_data", "return_category_data");
        // The cast is unchecked because of erasure: a wrong element type would not fail here but
        // as a ClassCastException inside map's lambda.
        List<List<ServiceEntry>> services = (List<List<ServiceEntry>>) ask("get_service_data", "return_service_data")
                .getSerializableExtra("KEY_DATA_FRAG_DATA");
        // services is grouped, a list of lists; only the first group's ids are checked.
        assertEquals(List.of(41, 42), map(services.get(0), (ServiceEntry s) -> s.serviceId));
        List<PurchaseItem> purchases = (List<PurchaseItem>) ask("per_get_purchase", "per_return_purchase")
                .getSerializableExtra("KEY_DATA_FRAG_DATA");
        // Order matters: 103 must come before 201.
        assertEquals(List.of(103, 201), map(purchases, (PurchaseItem p) -> p.id));
        List<MsgItem> messages = (List<MsgItem>) ask("per_get_msg", "per_return_msg").getSerializableExtra("KEY_DATA_FRAG_DATA");
        assertEquals(List.of("新书上架", "欢迎"), map(messages, (MsgItem m) -> m.title));
        // A plain List.of compares equal to the deserialized list because List equality ignores
        // the implementation class.
        assertEquals(List.of("童话", "英语", "绘画"), ask("search_get_keyword", "search_return_keyword").getSerializableExtra("KEY_DATA_FRAG_DATA"));
        assertEquals(List.of("英语"), ask("search_get_record", "search_return_record").getSerializableExtra("KEY_DATA_FRAG_DATA"));

        // Answered by a PersonalDataEvent rather than by a broadcast, so the test waits on the
        // event bus instead.
        BroadcastSender.sendBroadcast(new Intent("BS_GET_DATA"));
        PersonalDataEvent personal = awaitEvent(PersonalDataEvent.class);
        assertEquals(2, personal.messageList.size());
        assertEquals(2, personal.purchaseList.size());
        // Series id 202 is the second id of getBookSetList above; its answer comes as a
        // BookStoreDataEvent whose second book is checked.
        BroadcastSender.sendBroadcast(new Intent("BS_SERIES_GET_DATA").putExtra("KEY_BOOKSHELF_SERIES_ID", 202));
        assertEquals("绘画课", awaitEvent(BookStoreDataEvent.class).result.books.get(1).name);
    }

    /** The store's list, menu, search and linked page ask for all the data, and show it. */
    @Test
    public void theHomeScreensSendEveryRequestAndShowTheAnswers() {
        Intent home = launchWithStoreData();
        // Registered before the activity is built, so requests sent during setup are caught too.
        List<Intent> requests = receive(REQUESTS);
        ActivityController<BookStoreActivity> controller = Robolectric.buildActivity(BookStoreActivity.class, home).setup();
        BookStoreActivity store = controller.get();
        // The first book set name on screen shows the book set answer was drawn.
        await("the book sets", () -> texts(store).contains("精选"));
        click(store, "菜单");
        await("the user's page", () -> texts(store).containsAll(List.of(
                "已购买", "英语听力入门", "消息", "新书上架", "分类", "文学", "服务", "服务 42")));
        // Back to the store list, so the search label is visible before it is clicked.
        store.onBackPressed();
        click(store, "搜索");
        await("the keywords and records", () -> texts(store).containsAll(List.of("热门搜索", "绘画", "搜索记录", "英语")));
        store.onBackPressed();
        click(store, "精选");
        await("the linked page", () -> texts(store).contains("课程书集"));
        click(store, "课程书集");
        // Opening the linked book set starts book 103; -1 only stands in when KEY_BOOK_ID is
        // missing.
        assertEquals(103, BookOpenerTest.next(store).getIntExtra("KEY_BOOK_ID", -1));
        // Set comparison: each listed action must have been sent at least once, however often;
        // Set.of throws IllegalArgumentException if REQUESTS ever holds a duplicate.
        assertEquals(Set.of(REQUESTS), requests.stream().map(Intent::getAction).collect(Collectors.toSet()));

        // The headless fragments are created once and kept across recreation.
        HomeDataFragment data = store.getHomeDataFragment();
        // recreate destroys and rebuilds the activity; getting the same instance back shows the
        // fragment was retained, not rebuilt.
        controller.recreate();
        assertSame(data, controller.get().getHomeDataFragment());
        // Exactly two: a higher count would mean recreation added second copies beside the
        // retained ones.
        assertEquals(2, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeDataFragment || f instanceof HomeProviderFragment).count());
    }

    /**
     * Used both to register the receiver and as the expected set of sent actions, so a new request
     * type must be added here.
     */
    private static final String[] REQUESTS = {"get_book_set_data", "get_rec_data", "get_category_data", "get_service_data",
            "BS_GET_DATA", "BS_SERIES_GET_DATA", "per_get_purchase", "per_get_msg", "search_get_keyword", "search_get_record"};
}
