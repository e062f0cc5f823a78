/*
 * Holds a lesson's ids, title, download status, progress and reading time as public fields;
 * isReady and isCompleted compare status with 0 and 3.
 */
package com.bravano.vvportal.multimedia.model;

import java.io.Serializable;

/**
 * One lesson or media item of a book and its download state.
 */
public class DownloadTask implements Serializable {

    public int id;
    public int lessonId;
    public int resourceId;
    public String title;
    /**
     * 0 idle, 1 downloading, 2 stopped, 3 done, 4 waiting, 5 error.
     */
    public int status;
    public int progress;
    /**
     * When the lesson was last read (Unix seconds, 0 never), and 1 while it is still being read.
     */
    public long readTime;
    public int reading;

    /**
     * Idle: neither queued nor downloading, so it can be played from the network.
     */
    public boolean isReady() {
        // A new task starts with status 0, so it counts as ready until a download changes it.
        return status == 0;
    }

    public boolean isCompleted() {
        return status == 3;
    }
}
