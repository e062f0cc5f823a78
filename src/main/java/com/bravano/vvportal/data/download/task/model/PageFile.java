/*
 * Pairs a saved file path with the page number and the byte range that file holds, all set by one
 * constructor.
 */
package com.bravano.vvportal.data.download.task.model;

/**
 * Where one page's byte range is saved.
 */
public class PageFile {

    public String path;
    public int page;
    public long start;
    public long end;

    public PageFile(String path, int page, long start, long end) {
        this.path = path;
        this.page = page;
        this.start = start;
        this.end = end;
    }
}
