/*
 * Sets the layout, then attaches the home fragments with itself as every provider. On a fresh
 * start it also adds the store home fragment and requests the home page data. While started, it
 * listens on EventBus for series data and course details and turns them into opens. The open*Page
 * methods swap a StorePageFragment into home_container on the back stack.
 */
package com.bravano.vvportal.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.account.task.BookOpener;
import com.bravano.vvportal.account.task.BuyListWorker;
import com.bravano.vvportal.bookstore.event.BookDetailEvent;
import com.bravano.vvportal.event.bookshelf.BookStoreDataEvent;
import com.bravano.vvportal.fragment.bookstore.BookStoreHomeFragment;
import com.bravano.vvportal.fragment.bookstore.StorePageFragment;
import com.bravano.vvportal.list.adapter.BookStoreListAdapter;
import com.bravano.vvportal.provider.BookSetProvider;
import com.bravano.vvportal.provider.CategoryProvider;
import com.bravano.vvportal.provider.DataProvider;
import com.bravano.vvportal.provider.SearchProvider;
import com.bravano.vvportal.provider.ServiceProvider;
import com.bravano.vvportal.qr.BookSetItem;
import com.bravano.vvportal.qr.PageConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The book store home screen (app modes 1 and 4): the store page over the home data fragments.
 */
public class BookStoreActivity extends BaseActivity implements BookSetProvider, CategoryProvider, SearchProvider,
        ServiceProvider, DataProvider, BookStoreListAdapter.OnBookSetClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ((TextView) findViewById(R.id.home_title)).setText(R.string.app_name);
        // Runs on every create, recreation included, so the retained fragments get this new
        // instance as provider.
        attachHomeFragments(this);
        // Only on a fresh start: after a recreation the fragment manager restores the store
        // fragment itself, and adding it again would stack a second one. The page request is not
        // repeated then either.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.home_container, new BookStoreHomeFragment(), "TAG_FRAG_BOOK_STORE")
                    .commit();
            // The home page fresh from the backend; the list reloads on update_item_list_success.
            BuyListWorker.requestPageData(HOME_PAGE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events posted while the screen is stopped
        // are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * A series' data, asked for with "BS_SERIES_GET_DATA", arrived: the series is opened.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBookStoreData(BookStoreDataEvent event) {
        // Opens the first book of event.result; an empty series opens nothing.
        openShelfResult(event.result, "");
    }

    /**
     * A course's detail, which BookOpener posts for a type-6 book: it opens in the player on its
     * lesson list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBookDetail(BookDetailEvent event) {
        // All ids come from event.book. lessonId is the event's own value, which may be -1.
        BookOpener.getInstance().openBookLesson(this, event.book.id, event.book.cid, event.book.cidf, event.book.idf,
                event.book.type, event.lessonId, true);
    }

    @Override
    public void onBookSetClick(BookSetItem item) {
        // A tapped set never has its series here, so it always goes out as BS_SERIES_GET_DATA and
        // comes back through onBookStoreData.
        openBookSet(item, null, false);
    }

    /** The scan page; the scanner is a stand-in there, a field for the text that a scan reads. */
    public void openScanPage() {
        showPage(StorePageFragment.SCAN, null);
    }

    public void openMenuPage() {
        showPage(StorePageFragment.MENU, null);
    }

    public void openSearchPage() {
        // Unlike the scan and menu pages, the search page gets a tag, search.
        showPage(StorePageFragment.SEARCH, "search");
    }

    /**
     * Opens the store page that tag names (its id); pageData is the page that links it.
     */
    public void openPage(String tag, PageConfig pageData) {
        // The tag reaches the fragment as its page id.
        showPage(StorePageFragment.STORE, tag);
    }

    private void showPage(int kind, String tag) {
        // replace with addToBackStack means Back pops the page and restores the previous content
        // of home_container. commit runs asynchronously.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_container, StorePageFragment.newInstance(kind, tag))
                .addToBackStack(null)
                .commit();
    }
}
