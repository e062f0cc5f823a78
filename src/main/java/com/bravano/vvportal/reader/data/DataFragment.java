/*
 * Retained fragment that keeps the reader's ViewerTask across configuration changes.
 */
package com.bravano.vvportal.reader.data;

import android.os.Bundle;

import com.bravano.vvportal.VvpBaseFragment;
import com.bravano.vvportal.reader.task.ViewerTask;

/**
 * A view-less fragment retained across recreation that keeps the reader's running ViewerTask.
 */
public class DataFragment extends VvpBaseFragment {
    private ViewerTask viewerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps this instance, and with it viewerTask, when the activity is
        // recreated; without it the field would start as null in each new fragment.
        setRetainInstance(true);
    }

    public ViewerTask getViewerTask() {
        return viewerTask;
    }

    public void setViewerTask(ViewerTask viewerTask) {
        this.viewerTask = viewerTask;
    }
}
