/*
 * Binds a list of book sets to RecyclerView rows that show each set's name, every row at least
 * imageSize tall. A click on a row is routed by the set's pageId, either to the page listener or
 * to the book set listener, so the adapter itself opens nothing.
 */
package com.bravano.vvportal.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.provider.BookSetProvider;
import com.bravano.vvportal.provider.CategoryProvider;
import com.bravano.vvportal.provider.SearchProvider;
import com.bravano.vvportal.provider.ServiceProvider;
import com.bravano.vvportal.qr.BookSetItem;

import java.util.List;

/**
 * The store page: one row per book set. Clicks go to the listeners; the fragment takes page
 * actions and the hosting activity opens what was clicked.
 */
public class BookStoreListAdapter extends RecyclerView.Adapter<BookStoreListAdapter.Holder> {
    public interface OnPageClickListener {
        void onPageClick(String tag);
    }

    public interface OnBookSetClickListener {
        void onBookSetClick(BookSetItem item);
    }

    /**
     * Keeps the row's text view so that binding does not search the layout again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.row_text);
        }
    }

    private final int imageSize;
    private final Context context;
    /**
     * The list is kept by reference, not copied; whoever changes it must call the adapter's notify
     * methods for the rows to follow.
     */
    private final List<BookSetItem> items;
    private final OnPageClickListener pageListener;
    private final OnBookSetClickListener bookSetListener;

    /**
     * The providers serve the rows that show a set's content and the page's other sections; book
     * set items carry no content yet, so only whole sets are listed.
     */
    public BookStoreListAdapter(int imageSize, Context context, List<BookSetItem> items,
                                OnPageClickListener pageListener, OnBookSetClickListener bookSetListener,
                                BookSetProvider bookSetProvider, CategoryProvider categoryProvider,
                                SearchProvider searchProvider, ServiceProvider serviceProvider) {
        this.imageSize = imageSize;
        this.context = context;
        this.items = items;
        this.pageListener = pageListener;
        this.bookSetListener = bookSetListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_book_set, parent, false);
        // The minimum height on the inflated row keeps rows at least imageSize tall even when the
        // name is short.
        view.setMinimumHeight(imageSize);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        BookSetItem item = items.get(position);
        holder.text.setText(item.name);
        // A set that links a store page opens that page (its id is the page's tag).
        holder.itemView.setOnClickListener(v -> {
            if (item.pageId > 0) pageListener.onPageClick(String.valueOf(item.pageId));
            else bookSetListener.onBookSetClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
