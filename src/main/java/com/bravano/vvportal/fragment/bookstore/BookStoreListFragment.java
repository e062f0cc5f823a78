/*
 * Bookstore list screen base that forwards scan, menu, search and tagged page navigation to the
 * host activity held by the parent class. It fetches initial data only on a fresh start and builds
 * its list adapter from the parent's fields.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.os.Bundle;

import com.bravano.vvportal.list.adapter.BookStoreListAdapter;

public abstract class BookStoreListFragment extends BaseStoreFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void openScanPage() {
        activity.openScanPage();
    }

    @Override
    protected void openMenuPage() {
        activity.openMenuPage();
    }

    @Override
    protected void openSearchPage() {
        activity.openSearchPage();
    }

    @Override
    protected void initExtraViews() {

    }

    @Override
    protected void openPage(String tag) {
        activity.openPage(tag, pageData);
    }

    /**
     * Calls loadData only when there is no saved state, so a fragment restored from a saved state
     * does not fetch again here.
     */
    protected void loadInitialData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            loadData(true, false, false);
        }
    }

    @Override
    protected BookStoreListAdapter createAdapter(int imageSize) {
        // imageSize is passed through unchanged. The activity fills five of the adapter's
        // parameters, after listData and this fragment.
        return new BookStoreListAdapter(imageSize, activity, listData, this, activity, activity, activity, activity, activity);
    }
}
