/*
 * Value holder for one page of a PageMap. start and end are long, so byte offsets beyond the int
 * range still fit.
 */
package com.bravano.vvportal.data.download.task.model;

/**
 * Byte range of one page inside a large PDF, from the page map.
 */
public class PageEntry {

    public int page;
    public long start;
    public long end;
    public String md5;

    public PageEntry(int page, long start, long end, String md5) {
        this.page = page;
        this.start = start;
        this.end = end;
        this.md5 = md5;
    }
}
