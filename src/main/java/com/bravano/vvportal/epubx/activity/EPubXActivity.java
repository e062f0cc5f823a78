package com.bravano.vvportal.epubx.activity;

import android.os.Bundle;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.activity.ViewerActivity;

/**
 * The EPUB reader. Loading and laying out the book is not part of this build yet, so its catalog
 * stays empty.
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
}
