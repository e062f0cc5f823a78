/*
 * Plain record of a queue entry with public fields and no constructor, so every field starts at 0
 * or false until a caller sets it, status included.
 */
package com.bravano.vvportal.data.download.task.model;

/**
 * One entry of the download queue: a book, or a group of books when isGroup is set.
 */
public class DownloadItem {

    public int bookId;
    public int groupId;
    public boolean isGroup;
    public int type;
    /**
     * Same codes as the download database: 1 downloading, 2 stopped, 3 done, 4 waiting, 5 error.
     */
    public int status;
    public int progress;
    /**
     * The user the download is for; a big PDF's page size is stored for this user.
     */
    public int userId;
}
