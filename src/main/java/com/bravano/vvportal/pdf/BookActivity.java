/*
 * A ViewerActivity with no tabs that reacts to base-class events. Loaded items that carry a record
 * set are synced, a paid item is shown as bought, a login reloads the items, and viewer touches
 * are ignored. The static fields carry state between screens without an Intent, so they live as
 * long as the process. That is why prepareForExit must clear the current page and lesson.
 */
package com.bravano.vvportal.pdf;

import android.content.Intent;
import android.os.Bundle;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.activity.ViewerActivity;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.sync.BookRecordSet;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.questionbank.data.model.QuestionAnswer;

import java.util.HashMap;

/**
 * The PDF reader. The book and lesson to resume are handed over statically by BookOpener; drawing
 * the pages is a renderer's work, so the page's name stands in for it.
 */
public class BookActivity extends ViewerActivity {
    public static BookInfo pendingBookInfo;
    public static DownloadTask pendingLesson;
    public static ReadingRecord currentRecord;
    public static DownloadTask currentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
    }

    @Override
    public void setupLayout() {
        setContentView(R.layout.activity_viewer);
    }

    @Override
    public int[] getTabIds() {
        return new int[0];
    }

    @Override
    public void onItemsLoaded(BookInfo book, Object data, int paymentId, boolean isQuestionBankOpen,
                              HashMap<Integer, Boolean> questionPayStatusMap, HashMap<String, QuestionAnswer> answerMap) {
        super.onItemsLoaded(book, data, paymentId, isQuestionBankOpen, questionPayStatusMap, answerMap);
        // data is cast to BookRecordSet, so only that type may arrive here; a null means there is
        // nothing to sync and is skipped.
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

    @Override
    protected void onViewerTouch() {
    }

    /**
     * Stops the page media and forgets the current page and lesson before the reader is left.
     */
    public void prepareForExit() {
        // Stopping the service when it is not running just returns false, so this can be called
        // more than once.
        stopService(new Intent(this, PDFMediaService.class));
        // Cleared so that the next reader start does not pick up the page and lesson of the book
        // just left.
        currentRecord = null;
        currentTask = null;
    }
}
