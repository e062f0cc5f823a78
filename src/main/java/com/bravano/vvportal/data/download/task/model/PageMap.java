/*
 * Holds a file's page table plus its total page count, size and checksum. SparseArray maps int
 * page numbers to entries without boxing the keys.
 */
package com.bravano.vvportal.data.download.task.model;

import android.util.SparseArray;

/**
 * Page table of a large PDF, keyed by page number from 1.
 */
public class PageMap {

    public SparseArray<PageEntry> pages;
    public int pageNumber;
    public long fileSize;
    public String md5;

    public PageMap(SparseArray<PageEntry> pages, int pageNumber, long fileSize, String md5) {
        this.pages = pages;
        this.pageNumber = pageNumber;
        this.fileSize = fileSize;
        this.md5 = md5;
    }
}
