/*
 * Looks up download tasks by task id or resource id with linear scans, skipping null entries and
 * accepting a null list.
 */
package com.bravano.vvportal.multimedia;

import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.multimedia.model.DownloadTaskList;

import java.util.List;

public final class MediaListUtils {

    private MediaListUtils() {
    }

    /** The task with this id, or null when the list is null or holds none. */
    public static DownloadTask findTask(DownloadTaskList list, int id) {
        if (list == null || list.tasks == null) return null;
        // The first match wins, so duplicate ids return the earliest task.
        for (DownloadTask task : list.tasks) {
            if (task != null && task.id == id) return task;
        }
        return null;
    }

    /** The first task of this resource id, or null when the list is null or holds none. */
    public static DownloadTask findByResource(DownloadTaskList list, int resourceId) {
        if (list == null || list.tasks == null) return null;
        // Several tasks may share one resource; the earliest in list order is returned.
        for (DownloadTask task : list.tasks) {
            if (task != null && task.resourceId == resourceId) return task;
        }
        return null;
    }

    /** Position of the task with this id, or -1 when the list is null or holds none. */
    public static int indexOf(List<? extends DownloadTask> items, int id) {
        if (items == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            DownloadTask task = items.get(i);
            if (task != null && task.id == id) return i;
        }
        return -1;
    }
}
