/*
 * Builds on ViewerActivity: after the base onCreate it sets the viewer layout, and on each load it
 * fills the EpubCatalog from the book's lessons before the base class handles the load, then syncs
 * the reading records passed as data.
 */
package com.bravano.vvportal.epubx.activity;

import android.os.Bundle;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.activity.ViewerActivity;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.sync.BookRecordSet;
import com.bravano.vvportal.viewer.questionbank.data.model.QuestionAnswer;

import java.util.HashMap;

/**
 * The EPUB reader. Its chapters are the book's lessons; laying out their text is a renderer's
 * work, so the chapter's title stands in for it.
 */
public class EPubXActivity extends ViewerActivity {
    private final EpubCatalog catalog = new EpubCatalog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
    }

    public EpubCatalog getCatalog() {
        return catalog;
    }

    @Override
    public void setupLayout() {
        setContentView(R.layout.activity_viewer);
    }

    @Override
    public int[] getTabIds() {
        // An empty array: this reader shows no tabs.
        return new int[0];
    }

    @Override
    public void onItemsLoaded(BookInfo book, Object data, int paymentId, boolean isQuestionBankOpen,
                              HashMap<Integer, Boolean> questionPayStatusMap, HashMap<String, QuestionAnswer> answerMap) {
        // A null book leaves the chapters of the previous load in place.
        if (book != null) catalog.setChapters(book.downloadTaskList.tasks);
        super.onItemsLoaded(book, data, paymentId, isQuestionBankOpen, questionPayStatusMap, answerMap);
        // data must be a BookRecordSet when not null; any other type throws ClassCastException
        // here.
        if (data != null) syncRecords((BookRecordSet) data, null);
    }

    @Override
    protected void onPayItemSuccess(int id, int type) {
        showBought(id);
    }

    @Override
    protected void onLoginNotify() {
        loadItems();
    }

    /**
     * Touches on the viewer do nothing in this reader.
     */
    @Override
    protected void onViewerTouch() {
    }
}
