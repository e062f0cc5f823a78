/*
 * Shared base for store list pages. Subclasses provide the adapter and the navigation targets,
 * while this class wires the title bar buttons, owns the list data and keeps it in step with the
 * activity's HomeDataFragment. The view registers a receiver in onViewCreated and drops it in
 * onDestroyView. Replies make showData read the list from the data fragment itself, not from the
 * intent, and an update notice sends a new request that forces a database read.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VvpBaseFragment;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.list.adapter.BookStoreListAdapter;
import com.bravano.vvportal.qr.BookSetItem;
import com.bravano.vvportal.qr.PageConfig;

import java.util.ArrayList;

/**
 * A store page: a title bar with scan, search and menu, and the list of book sets that the
 * activity's HomeDataFragment loads. Requests and replies go through local broadcasts.
 */
public abstract class BaseStoreFragment extends VvpBaseFragment implements BookStoreListAdapter.OnPageClickListener {
    /**
     * Set only between onAttach and onDetach, and showData and the adapter's context depend on it
     * being non-null.
     */
    protected BookStoreActivity activity;
    /**
     * Cleared and refilled in place on every showData call, so references to this list stay valid.
     */
    protected final ArrayList<BookSetItem> listData = new ArrayList<>();
    protected PageConfig pageData;

    private BookStoreListAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private BroadcastReceiver dataReceiver;

    protected abstract void openScanPage();

    protected abstract void openMenuPage();

    protected abstract void openSearchPage();

    protected abstract void initExtraViews();

    protected abstract void openPage(String tag);

    protected abstract BookStoreListAdapter createAdapter(int imageSize);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BookStoreActivity; any other host throws ClassCastException here.
        activity = (BookStoreActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_store_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.store_btn_scan).setOnClickListener(v -> openScanPage());
        view.findViewById(R.id.store_btn_search).setOnClickListener(v -> openSearchPage());
        view.findViewById(R.id.store_btn_menu).setOnClickListener(v -> openMenuPage());
        emptyView = view.findViewById(R.id.store_empty);
        recyclerView = view.findViewById(R.id.store_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The image size is a quarter of the screen width, so a screen 1080 px wide gives 270.
        adapter = createAdapter(getResources().getDisplayMetrics().widthPixels / 4);
        recyclerView.setAdapter(adapter);
        // Runs after the layout manager and adapter are in place.
        initExtraViews();

        // Replies only signal that new data exists; what is shown is always read back from
        // HomeDataFragment in showData.
        dataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Changed store tables (update_item_list_success) are asked for again.
                if ("update_item_list_success".equals(intent.getAction())) loadData(true, false, false);
                else showData(intent.getBooleanExtra("WHETHER_SCROLL_RV", false));
            }
        };
        IntentFilter filter = new IntentFilter("return_book_set_data");
        filter.addAction("update_item_list_success");
        // The receiver is registered once per view and removed in onDestroyView, so only one is
        // live for each view.
        BroadcastSender.registerReceiver(dataReceiver, filter);
        // The data fragment is retained, so after recreation its cached list is shown at once.
        showData(false);
    }

    @Override
    public void onDestroyView() {
        // This must mirror the registration in onViewCreated, or replies would reach a destroyed
        // view.
        BroadcastSender.unregisterReceiver(dataReceiver);
        super.onDestroyView();
    }

    @Override
    public void onPageClick(String tag) {
        // Tag clicks from the adapter go straight to the subclass.
        openPage(tag);
    }

    /**
     * Asks HomeDataFragment for the book sets; it answers with "return_book_set_data". With
     * whetherGetDbData false, a cached non-empty list is sent back without a query.
     */
    protected void loadData(boolean whetherGetDbData, boolean whetherClearPagerPosition, boolean whetherScrollToTop) {
        // The three flags travel as extras, and the receiver reads the same WHETHER_SCROLL_RV
        // extra from the reply to decide on scrolling.
        Intent intent = new Intent("get_book_set_data");
        intent.putExtra("WHETHER_GET_DB_DATA", whetherGetDbData);
        intent.putExtra("WHETHER_CLEAR_PAGER_POSITION", whetherClearPagerPosition);
        intent.putExtra("WHETHER_SCROLL_RV", whetherScrollToTop);
        BroadcastSender.sendBroadcast(intent);
    }

    private void showData(boolean scrollToTop) {
        // The page config and the list are read straight from the activity's data fragment, so an
        // attached activity is required.
        pageData = activity.getHomeDataFragment().getPageConfig();
        ArrayList<BookSetItem> bookSets = activity.getHomeDataFragment().getBookSetList();
        listData.clear();
        // A null list is treated as empty, which makes the empty view show.
        if (bookSets != null) listData.addAll(bookSets);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(listData.isEmpty() ? View.VISIBLE : View.GONE);
        // Scrolls only when asked, so a plain refresh keeps the current position.
        if (scrollToTop) recyclerView.scrollToPosition(0);
    }
}
