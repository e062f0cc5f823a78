package com.bravano.vvportal.pdf;

import android.content.Intent;
import android.os.Bundle;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.activity.ViewerActivity;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;

/**
 * The PDF reader. The book and lesson to open are handed over statically by BookOpener; the page
 * rendering itself is not part of this build yet.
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
    protected void onPayItemSuccess(int id, int type) {
    }

    @Override
    protected void onLoginNotify() {
    }

    @Override
    protected void onViewerTouch() {
    }

    /**
     * Stops the page media and forgets the current page and lesson before the reader is left.
     */
    public void prepareForExit() {
        stopService(new Intent(this, PDFMediaService.class));
        currentRecord = null;
        currentTask = null;
    }
}
