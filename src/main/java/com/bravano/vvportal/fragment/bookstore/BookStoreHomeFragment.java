/*
 * Sets up the store home page and passes the saved state to loadInitialData after the parent's
 * view setup.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.os.Bundle;
import android.view.View;

/**
 * The store's home page.
 */
public class BookStoreHomeFragment extends BookStoreListFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadInitialData(savedInstanceState);
    }
}
