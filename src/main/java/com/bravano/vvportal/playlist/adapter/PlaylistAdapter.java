/*
 * Adds click-to-play on top of MediaAdapter's rows. Each bound row gets a listener that reports
 * the row's current position to the listener given at construction.
 */
package com.bravano.vvportal.playlist.adapter;

import com.bravano.vvportal.multimedia.adapter.MediaAdapter;
import com.bravano.vvportal.multimedia.model.DownloadTask;

import java.util.List;

/**
 * The player's playlist; its rows are the lesson rows of MediaAdapter, and choosing one plays it.
 */
public class PlaylistAdapter extends MediaAdapter {
    /** Plays the lesson at this position of the list. */
    public interface OnPlayListener {
        void onPlay(int position);
    }

    private final OnPlayListener onPlayListener;

    public PlaylistAdapter(List<DownloadTask> items, OnPlayListener onPlayListener) {
        super(items);
        this.onPlayListener = onPlayListener;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        super.onBindViewHolder(holder, position);
        // getAdapterPosition is read at click time, so a row that moved after binding reports
        // where it is now; it can be NO_POSITION (-1) while the list is changing.
        holder.itemView.setOnClickListener(v -> onPlayListener.onPlay(holder.getAdapterPosition()));
    }
}
