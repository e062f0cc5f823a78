/*
 * Builds BookStoreActivity or BookSetActivity from the launch intent and checks by visible texts
 * that the store sets load and the header actions open the scan, search and menu pages. Results
 * from those pages must open their book, read through BookOpenerTest.next. enter() is the shared
 * input step: both the scan and search pages take text in page_input and submit it with the
 * page_go button. A recreated activity must show its sets without a new load. Offline failures
 * must show the empty-state text or a reason.
 */
package com.bravano.vvportal.fragment.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.account.task.BookOpenerTest;
import com.bravano.vvportal.account.task.PersonalTaskRunner;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.activity.BookStoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The store list loads on a fresh start and shows its sets; its scan and search actions
 * open their pages, whose results open their book; the menu and search pages fetch what they show
 * (the menu and a linked page: HomeDataFragmentTest).
 */
public class BookStoreListTest extends AppTest {
    /**
     * These are the set titles the first page brings; each test waits until all of them are shown.
     */
    private static final List<String> SETS = List.of("童话书集", "课程书集", "精选");

    /** Types the text into the page's field (the scan page's scanner stand-in) and sends it. */
    public static void enter(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.page_input)).setText(text);
        // The button is found by its label text, not by its id.
        click(activity, activity.getString(R.string.page_go));
    }

    @Test
    public void theStoreListLoadsAndItsHeaderActionsOpenTheirPages() {
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, launch()).setup().get();
        await("the store's sets", () -> texts(store).containsAll(SETS));

        click(store, "扫一扫");
        // The code asks for item 102 with c_u_id 77. The opened intent must carry book 102, and
        // the default book set must take the cUserId "77".
        enter(store, "vvp://scan?itemid=102?itemtype=3?c_id=1?c_u_id=77?d_id=3?start_time=0?end_time=4102444800");
        assertEquals(102, BookOpenerTest.next(store).getIntExtra("KEY_BOOK_ID", -1));
        assertEquals("77", app.defaultBookSet.cUserId);
        // Going back returns to the store list before the search action.
        store.onBackPressed();
        click(store, "搜索");
        enter(store, "英语");
        await("the search result", () -> texts(store).contains("英语听力入门"));
        click(store, "英语听力入门");
        assertEquals(103, BookOpenerTest.next(store).getIntExtra("KEY_BOOK_ID", -1));
    }

    @Test
    public void theMenuAndSearchPagesFetchWhatTheyShow() {
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, launch()).setup().get();
        List<Intent> activated = receive("activate_success");
        PersonalTaskRunner.activate("VVP-0002", -1, -1, -1, -1, null, null, null);
        // The menu's purchase, message and service entries are expected only after this
        // activation's success broadcast.
        awaitBroadcast(activated);
        click(store, "菜单");
        await("the purchase, messages and services", () -> texts(store).containsAll(List.of("小王子", "欢迎", "新书上架", "服务 41")));
        store.onBackPressed();
        click(store, "搜索");
        await("the keywords", () -> texts(store).containsAll(List.of("童话", "英语", "绘画")));
    }

    @Test
    public void aRestoredListDoesNotReload() {
        ActivityController<BookStoreActivity> controller = Robolectric.buildActivity(BookStoreActivity.class, launch()).setup();
        await("the store's sets", () -> texts(controller.get()).containsAll(SETS));
        // The collector starts after the first load. Any load broadcast during the recreate would
        // make loads non-empty.
        List<Intent> loads = receive("get_book_set_data", "get_page_data_success", "get_page_data_fail");
        controller.recreate();
        await("the kept sets", () -> texts(controller.get()).containsAll(SETS));
        assertEquals(List.of(), loads);
    }

    @Test
    public void failAnswersShowTheEmptyStateOrTheirReason() {
        // Going offline before launch makes the first page load fail. The collector counts both
        // page and search failures.
        goOffline();
        List<Intent> failed = receive("get_page_data_fail", "search_search_failsearch");
        BookSetActivity home = Robolectric.buildActivity(BookSetActivity.class, launch()).setup().get();
        await("the failed load", () -> failed.size() == 1);
        // The exact list pins the header labels and the empty-state text as the only texts shown
        // after the failure.
        assertEquals(List.of("书集", "扫一扫", "书城", "搜索", "菜单", "暂无内容"), texts(home));

        click(home, "搜索");
        enter(home, "英语");
        await("the failed search", () -> failed.size() == 2);
        assertTrue(texts(home).contains("暂无内容"));
        home.onBackPressed();
        click(home, "扫一扫");
        // Input that is not a code is rejected before any request. A well-formed code is then
        // expected to fail with the network reason text.
        enter(home, "not a code");
        await("the unread code", () -> texts(home).contains("无法识别的二维码"));
        enter(home, "vvp://scan?itemid=102?itemtype=3");
        await("the reason", () -> texts(home).contains("网络不可用，请检查网络设置"));
    }
}
