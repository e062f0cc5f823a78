/*
 * Wraps an ordered task list, empty but not null on creation, and a maxIndex that starts at 0.
 */
package com.bravano.vvportal.multimedia.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The lessons of a book, in order.
 */
public class DownloadTaskList implements Serializable {

    public ArrayList<DownloadTask> tasks = new ArrayList<>();
    /**
     * Highest index that may be played without unlocking the book.
     */
    public int maxIndex;
}
