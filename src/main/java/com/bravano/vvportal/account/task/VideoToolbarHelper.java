/*
 * Static helpers that keep DownloadTask status and progress in step with the list adapters that
 * show them, format millisecond durations as mm:ss, scale pixel sizes, and add or look up the
 * video toolbar fragment under one shared tag. Progress updates pass through a gate
 * (PlaybackPolicy.isUnlocked or an index limit), leave tasks at status 2 or 5 alone, move other
 * tasks to status 1 while progress is below 100, then refresh the adapter row whose item matches
 * the id. Tasks are changed in place, and adapters are only notified.
 */
package com.bravano.vvportal.account.task;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.multimedia.MediaListUtils;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.multimedia.model.DownloadTaskList;
import com.bravano.vvportal.multimedia.adapter.MediaAdapter;
import com.bravano.vvportal.multimedia.video.VideoToolbarFragment;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.playlist.adapter.PlaylistAdapter;

import java.util.List;

/**
 * 视频媒体控制器视图辅助方法
 */
public class VideoToolbarHelper {

    /**
     * Float division keeps the fraction before rounding, e.g. refPx 50, screenPx 1080,
     * scaledScreenPx 720 gives 50/1080*720 = 33.3, so 33; integer division would give 0.
     */
    public static int scaleValue(int refPx, int screenPx, int scaledScreenPx) {
        return Math.round(refPx * 1.0f / screenPx * scaledScreenPx);
    }

    /**
     * Uses the same tag that addVideoToolbar registers; returns null if no fragment has that tag.
     */
    public static VideoToolbarFragment findVideoToolbar(FragmentManager fragmentManager) {
        return (VideoToolbarFragment) fragmentManager.findFragmentByTag("FRAG_VIDEO_TOOLBAR");
    }

    public static void setItemStatus(int id, int status, BookInfo bookInfo, PlaylistAdapter adapter) {
        DownloadTask item = MediaListUtils.findTask(bookInfo.downloadTaskList, id);
        if (item != null) {
            item.status = status;
            if (adapter != null) {
                // The row is found by matching the id against the adapter's items, so the task's
                // place in bookInfo's list does not matter.
                int position = MediaListUtils.indexOf(adapter.getItems(), id);
                if (position >= 0) adapter.notifyItemChanged(position);
            }
        }
    }

    public static void updateListItemProgress(int id, int progress, BookInfo bookInfo, DownloadTaskList taskList, MediaAdapter adapter) {
        // Fetches the entry straight from tasks by id instead of going through
        // MediaListUtils.findTask as the other methods do.
        DownloadTask item = taskList.tasks.get(id);
        if (item != null) {
            // A task is updated if the book is unlocked, if its id is at most maxIndex, or if its
            // id as a string is in downloadedIds.
            if (PlaybackPolicy.isUnlocked(bookInfo) || id <= taskList.maxIndex || bookInfo.downloadedIds.contains(String.valueOf(item.id))) {
                if (item.status == 2 || item.status == 5) {
                    return;
                }

                item.progress = progress;
                // Progress of 100 or more leaves the status unchanged.
                if (progress < 100 && item.status != 1) {
                    item.status = 1;
                }

                if (adapter != null) {
                    int position = MediaListUtils.indexOf(adapter.getItems(), id);
                    if (position >= 0) adapter.refreshItem(position);
                }
            }
        }
    }
    public static void setTaskStatus(int id, int status, DownloadTaskList taskList, MediaAdapter adapter) {
        DownloadTask item = MediaListUtils.findTask(taskList, id);
        if (item != null) {
            item.status = status;
        }

        // Unlike setItemStatus, the adapter row is refreshed even when no task with this id was
        // found.
        if (adapter != null) {
            int position = MediaListUtils.indexOf(adapter.getItems(), id);
            if (position >= 0) adapter.refreshItem(position);
        }
    }

    public static void saveRecord(int position, BookInfo bookInfo, DownloadTask task, DownloadTaskList taskList) {
        BookOpener.getInstance().saveRecord(position, bookInfo, task, taskList);
    }

    public static void setDurationText(TextView tvDuration, int duration) {
        // Integer division drops partial seconds, e.g. 125999 ms becomes 125 s and shows "02:05".
        int seconds = duration / 1000;
        setFormattedTime(tvDuration, seconds);
    }

    private static void setFormattedTime(TextView tvTime, int time) {
        // Minutes are not folded into hours, so 3725 s shows "62:05".
        int min = time / 60;
        int sec = time % 60;
        String tMin = min < 10 ? "0" + min : "" + min;
        String tSec = sec < 10 ? "0" + sec : "" + sec;
        tvTime.setText(tMin + ":" + tSec);
    }

    public static void addVideoToolbar(FragmentTransaction transaction, Fragment fragment) {
        transaction.add(R.id.frag_container_video_toolbar, fragment, "FRAG_VIDEO_TOOLBAR");
        // commitAllowingStateLoss does not throw if the activity state has already been saved, but
        // the add can then be lost when that state is restored.
        transaction.commitAllowingStateLoss();
    }

    public static void markItemsStatus(List<DownloadTask> list, RecyclerView.Adapter
            adapter, boolean isDownload) {
        if (list != null) {
            for (DownloadTask item : list) {
                // With isDownload every task becomes status 2; otherwise tasks at status 3 or 0
                // keep their status.
                if (isDownload) {
                    item.status = 2;
                } else if (item.status != 3 && item.status != 0) {
                    item.status = 2;
                }
            }
        }

        // The whole adapter is refreshed once, even when list is null.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public static void updateItemProgress(int id, int progress, BookInfo bookInfo, PlaylistAdapter adapter) {
        // This gate uses bookInfo.maxPosition and has no downloadedIds check, unlike
        // updateListItemProgress.
        if (PlaybackPolicy.isUnlocked(bookInfo) || id <= bookInfo.maxPosition) {
            DownloadTask item = MediaListUtils.findTask(bookInfo.downloadTaskList, id);
            if (item != null) {
                if (item.status == 2 || item.status == 5) return;

                item.progress = progress;
                if (progress < 100 && item.status != 1) {
                    item.status = 1;
                }

                if (adapter != null) {
                    int position = MediaListUtils.indexOf(adapter.getItems(), id);
                    if (position >= 0) adapter.notifyItemChanged(position);
                }
            }
        }
    }
}
