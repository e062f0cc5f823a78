/*
 * Adds mediaId to the inherited download fields, while bookId still names the book the video
 * belongs to.
 */
package com.bravano.vvportal.data.download.task.model;

/**
 * Download of a single video of a book.
 */
public class VideoDownloadItem extends DownloadItem {

    public int mediaId;
}
