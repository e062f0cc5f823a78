/*
 * Binds a shared list of lessons to text rows, one per task. An idle lesson shows its title alone,
 * any other shows the title with its progress.
 */
package com.bravano.vvportal.multimedia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.multimedia.model.DownloadTask;

import java.util.List;

/**
 * The lessons of a media book, one row with the title (and download progress) each.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.Holder> {
    public static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.row_text);
        }
    }

    /**
     * Kept by reference and returned as is by getItems, so callers can change a task in place and
     * then call refreshItem to redraw only its row.
     */
    private final List<DownloadTask> items;

    public MediaAdapter(List<DownloadTask> items) {
        this.items = items;
    }

    public List<DownloadTask> getItems() {
        return items;
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // A lesson that is downloading or downloaded shows its progress.
        DownloadTask task = items.get(position);
        // Only status 0 shows the bare title; every other status, even an error or a stopped
        // download, formats the title with the progress number.
        holder.text.setText(task.status == 0 ? task.title
                : holder.text.getContext().getString(R.string.media_row_progress, task.title, task.progress));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
