/*
 * Holds chapter titles built from a book's lessons; setChapters replaces the whole list and
 * getChapterTitle reads it by position.
 */
package com.bravano.vvportal.epubx.activity;

import com.bravano.vvportal.epubx.activity.model.EpubChapter;
import com.bravano.vvportal.multimedia.model.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapters of the open EPUB, in reading order.
 */
public class EpubCatalog {
    private final List<EpubChapter> chapters = new ArrayList<>();

    /**
     * Each lesson of the book is a chapter.
     */
    public void setChapters(List<DownloadTask> lessons) {
        // Cleared first, so a second call replaces rather than appends; an empty list leaves no
        // chapters.
        chapters.clear();
        for (DownloadTask lesson : lessons) {
            EpubChapter chapter = new EpubChapter();
            // Only the title is taken from each lesson.
            chapter.title = lesson.title;
            chapters.add(chapter);
        }
    }

    /**
     * Returns null when there is no chapter at this index.
     */
    public String getChapterTitle(int index) {
        return index >= 0 && index < chapters.size() ? chapters.get(index).title : null;
    }
}
