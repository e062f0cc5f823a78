/*
 * Turns download broadcasts and the finished-download event into status or progress changes of
 * single lessons in the host activity's task list, through VideoToolbarHelper. It listens from
 * onCreate until onDestroy. Every lookup goes through the host MultimediaActivity, so the fragment
 * must be attached to one. The adapter built by showList is the one the helper updates, and the
 * same task list backs both the rows and the updates.
 */
package com.bravano.vvportal.multimedia.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.VvpBaseFragment;
import com.bravano.vvportal.account.task.VideoToolbarHelper;
import com.bravano.vvportal.download.event.DownloadProgressEvent;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.multimedia.MediaListUtils;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.playlist.adapter.PlaylistAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Arrays;
import java.util.List;

/**
 * The video player's toolbar, added under R.id.frag_container_video_toolbar by
 * VideoToolbarHelper: the playlist of its reader's lessons, where choosing one plays it. The
 * download broadcasts and events update the lessons and their rows through VideoToolbarHelper.
 */
public class VideoToolbarFragment extends VvpBaseFragment {
    // The lesson broadcasts of DownloadController.updateMediaStatus, each at the index of its state.
    private static final List<String> STATE_ACTIONS = Arrays.asList("", "lesson_download_start", "lesson_download_stop", "",
            "lesson_download_wait", "lesson_download_error");

    /**
     * Created in onCreateView and used as the whole view of the fragment.
     */
    private RecyclerView list;
    /**
     * Replaced on every showList call, so the helper calls always update the newest adapter.
     */
    private PlaylistAdapter adapter;

    /**
     * Receives only the actions that onCreate adds to the filter. A download_stop is handled for
     * the whole book, and every other action for a single lesson.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // requireActivity throws if a broadcast arrives while the fragment is detached,
            // because the receiver stays registered from onCreate to onDestroy.
            MultimediaActivity host = (MultimediaActivity) requireActivity();
            if ("download_stop".equals(intent.getAction())) {
                // A download_stop names its book in KEY_DOWNLOAD_ID, and an absent extra reads as
                // -1. For the host's book, every task of the list goes to markItemsStatus with
                // false.
                if (intent.getIntExtra("KEY_DOWNLOAD_ID", -1) == host.bookId) {
                    VideoToolbarHelper.markItemsStatus(host.getTaskList().tasks, adapter, false);
                }
                return;
            }
            // Lesson broadcasts name the lesson by book and media id. findMedia gives null for
            // another book or an unknown media, so those broadcasts are dropped.
            DownloadTask task = findMedia(intent.getIntExtra("KEY_BOOK_ID", -1), intent.getIntExtra("KEY_MEDIA_ID", -1));
            if (task == null) return;
            if ("lesson_download_update_progress".equals(intent.getAction())) {
                // The float progress is cast to int, which truncates it, e.g. 42.9 becomes 42.
                VideoToolbarHelper.updateListItemProgress(task.id, (int) intent.getFloatExtra("KEY_SINGLE_VIDEO_PROGRESS", 0),
                        host.getBook(), host.getTaskList(), adapter);
            } else {
                // The action's index in STATE_ACTIONS is the state passed on, e.g.
                // lesson_download_wait gives 4 and lesson_download_error gives 5. Indices 0 and 3
                // hold empty strings that are never registered, so this line never passes them.
                VideoToolbarHelper.setTaskStatus(task.id, STATE_ACTIONS.indexOf(intent.getAction()), host.getTaskList(), adapter);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // download_stop and the progress action are handled apart from the state table, so they
        // are added first.
        IntentFilter filter = new IntentFilter("download_stop");
        filter.addAction("lesson_download_update_progress");
        // The empty strings only keep the indices lined up with the states and must not be added
        // as actions.
        for (String action : STATE_ACTIONS) {
            if (!action.isEmpty()) filter.addAction(action);
        }
        BroadcastSender.registerReceiver(downloadReceiver, filter);
        // The subscription is needed for onDownloadProgress, and it lives as long as the receiver
        // does.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code with a vertical LinearLayoutManager; no layout file is
        // inflated.
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        showList();
        return list;
    }

    @Override
    public void onDestroy() {
        // Unregistering mirrors onCreate, so both listeners span the fragment's whole life rather
        // than just its view's.
        EventBus.getDefault().unregister(this);
        BroadcastSender.unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /** Shows the reader's lessons as they now stand. */
    public void showList() {
        MultimediaActivity host = (MultimediaActivity) requireActivity();
        // Each call wraps the host's current task list in a new adapter. Choosing a row calls the
        // host's playItem.
        adapter = new PlaylistAdapter(host.getTaskList().tasks, host::playItem);
        list.setAdapter(adapter);
    }

    /** A media item of the reader's book finished downloading. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadProgress(DownloadProgressEvent event) {
        DownloadTask task = findMedia(event.bookId, event.mediaId);
        // Only media downloads count; an event with isMedia false for the same book is ignored. A
        // finished download sets state 3, the slot left empty in STATE_ACTIONS.
        if (event.isMedia && task != null) {
            VideoToolbarHelper.setTaskStatus(task.id, 3, ((MultimediaActivity) requireActivity()).getTaskList(), adapter);
        }
    }

    /** The reader's lesson of this media item, or null when the item is not of the reader's book. */
    private DownloadTask findMedia(int bookId, int mediaId) {
        MultimediaActivity host = (MultimediaActivity) requireActivity();
        // The book check comes first, so the lessons of other books are never searched.
        if (bookId != host.bookId) return null;
        return MediaListUtils.findByResource(host.getTaskList(), mediaId);
    }
}
