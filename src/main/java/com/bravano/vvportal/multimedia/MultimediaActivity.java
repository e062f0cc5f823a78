package com.bravano.vvportal.multimedia;

import android.os.Bundle;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.activity.ViewerActivity;
import com.bravano.vvportal.multimedia.model.DownloadTaskList;

/**
 * The audio, video and course player. Its layout holds the video toolbar container; loading the
 * lessons and playing them is not part of this build yet, so the task list stays empty.
 */
public class MultimediaActivity extends ViewerActivity {
    private final DownloadTaskList taskList = new DownloadTaskList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
    }

    public DownloadTaskList getTaskList() {
        return taskList;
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
