package com.bravano.vvportal.playlist.adapter;

import com.bravano.vvportal.multimedia.adapter.MediaAdapter;
import com.bravano.vvportal.multimedia.model.DownloadTask;

import java.util.List;

/**
 * The player's playlist; its rows are the lesson rows of MediaAdapter.
 */
public class PlaylistAdapter extends MediaAdapter {
    public PlaylistAdapter(List<DownloadTask> items) {
        super(items);
    }
}
