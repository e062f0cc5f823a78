/*
 * A shelf book with its identifier texts, its download state and its lesson download lists.
 */
package com.bravano.vvportal.qr;

import com.bravano.vvportal.multimedia.model.DownloadTaskList;

import java.util.ArrayList;

/**
 * One book. cidf and idf are the company and book identifiers that go with cid and id.
 */
public class BookInfo extends ShelfItem {

    public String cidf = "";
    public String idf = "";
    public int columnIndex;

    /**
     * Same codes as the download database: 1 downloading, 2 stopped, 3 done, 4 waiting, 5 error.
     */
    public int downloadState;

    /**
     * Starts as a new DownloadTaskList rather than null, and ViewerTask.readRecords reads its
     * tasks without a null check.
     */
    public DownloadTaskList downloadTaskList = new DownloadTaskList();
    /**
     * Ids of the downloaded lessons, as strings.
     */
    public ArrayList<String> downloadedIds = new ArrayList<>();
    public int maxPosition;
}
