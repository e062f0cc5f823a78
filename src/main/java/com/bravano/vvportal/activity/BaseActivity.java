/*
 * Shared screen base. It finds or creates the two retained home fragments and wires the screen
 * into them as provider. Every open path (book, series, read record, book set) ends in
 * BookOpener.openBookFromItem. A book set without its series is requested by broadcast instead,
 * and subclasses receive the answer as an event. showItems fills a list from a book's download
 * tasks, and showNoNetwork shows a short toast.
 */
package com.bravano.vvportal.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.account.task.BookOpener;
import com.bravano.vvportal.fragment.home.HomeDataFragment;
import com.bravano.vvportal.fragment.home.HomeProviderFragment;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.provider.BookSetProvider;
import com.bravano.vvportal.provider.CategoryProvider;
import com.bravano.vvportal.provider.DataProvider;
import com.bravano.vvportal.provider.SearchProvider;
import com.bravano.vvportal.provider.ServiceProvider;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.BookSetItem;
import com.bravano.vvportal.qr.BookShelfResult;
import com.bravano.vvportal.qr.ReadRecord;

/**
 * Base of every screen. It opens books for the screens and, for the home screens, hosts the
 * retained home data fragments.
 */
public abstract class BaseActivity extends FragmentActivity {
    /** The backend's store page whose book sets (its location 5 columns) the home screens list. */
    protected static final String HOME_PAGE = "1";

    protected HomeDataFragment homeDataFragment;
    protected HomeProviderFragment homeProviderFragment;

    /**
     * Adds the retained HomeDataFragment and HomeProviderFragment unless they survived a
     * recreation, and hands them the screen as provider. The add is committed at once, so the data
     * fragment answers requests that the screen's other fragments send right after.
     */
    protected <T extends BookSetProvider & CategoryProvider & SearchProvider & ServiceProvider & DataProvider>
    void attachHomeFragments(T home) {
        FragmentManager fm = getSupportFragmentManager();
        // The tags must match the ones used in ft.add below, or fragments restored after a
        // recreation would not be found and duplicates would be added.
        homeDataFragment = (HomeDataFragment) fm.findFragmentByTag("TAG_FRAG_HOME_DATA");
        homeProviderFragment = (HomeProviderFragment) fm.findFragmentByTag("TAG_FRAG_HOME_PROVIDER");
        // A transaction starts only when at least one fragment is missing; when both were
        // restored, the fragment manager is left alone.
        if (homeDataFragment == null || homeProviderFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (homeDataFragment == null) {
                homeDataFragment = new HomeDataFragment();
                ft.add(homeDataFragment, "TAG_FRAG_HOME_DATA");
            }
            if (homeProviderFragment == null) {
                homeProviderFragment = new HomeProviderFragment();
                ft.add(homeProviderFragment, "TAG_FRAG_HOME_PROVIDER");
            }
            ft.commitNow();
        }
        // Providers are set on every call, recreation included, so the fragments always get the
        // current screen instance.
        homeDataFragment.setBookSetProvider(home);
        homeDataFragment.setCategoryProvider(home);
        homeDataFragment.setSearchProvider(home);
        homeDataFragment.setServiceProvider(home);
        homeProviderFragment.setDataProvider(home);
    }

    public HomeDataFragment getHomeDataFragment() {
        return homeDataFragment;
    }

    protected void openBookInfo(BookInfo bookInfo, String tag) {
        // The open helpers below all end here, handing the book to the BookOpener singleton.
        BookOpener.getInstance().openBookFromItem(this, bookInfo);
    }

    protected void openShelfResult(BookShelfResult shelfResult, String tag) {
        openShelfResult(shelfResult, tag, false);
    }

    /**
     * Opens the series' first book.
     */
    protected void openShelfResult(BookShelfResult shelfResult, String tag, boolean paid) {
        // An empty books list opens nothing. Otherwise the first entry opens: a series of three
        // books opens books.get(0).
        if (!shelfResult.books.isEmpty()) openBookInfo(shelfResult.books.get(0), tag);
    }

    /**
     * Opens the record's book.
     */
    protected void openRecord(ReadRecord readRecord, String tag, boolean paid) {
        openBookInfo(readRecord.book, tag);
    }

    /**
     * Opens the first book of the set's series. Without the series at hand it is asked for: the
     * home data fragment answers with a BookStoreDataEvent, which the store screen opens.
     */
    protected void openBookSet(BookSetItem bookSetItem, BookShelfResult shelfResult, boolean fromPremium) {
        // With the series at hand, its first book opens directly. Otherwise only the set's id
        // travels, in KEY_BOOKSHELF_SERIES_ID.
        if (shelfResult != null) {
            openShelfResult(shelfResult, "");
        } else {
            Intent intent = new Intent("BS_SERIES_GET_DATA");
            intent.putExtra("KEY_BOOKSHELF_SERIES_ID", bookSetItem.id);
            BroadcastSender.sendBroadcast(intent);
        }
    }

    public void openBookSet(BookSetItem bookSetItem) {
        // Public entry for a set without its series, so it always takes the broadcast path.
        openBookSet(bookSetItem, null, false);
    }

    /**
     * Lists the book's items under R.id.viewer_items, a row each.
     */
    protected void showItems(BookInfo book) {
        ViewGroup list = findViewById(R.id.viewer_items);
        // Old rows are cleared first, so a second call for another book replaces the list instead
        // of appending to it.
        list.removeAllViews();
        for (DownloadTask task : book.downloadTaskList.tasks) {
            // With attachToRoot false, inflate returns the row itself, which is then added by
            // hand. The cast needs item_text_row's root view to be a TextView.
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_text_row, list, false);
            row.setText(task.title);
            list.addView(row);
        }
    }

    protected void showNoNetwork() {
        Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
    }

    /**
     * Screens that hold players, files or connections free them here.
     */
    protected void releaseResources() {
    }
}
