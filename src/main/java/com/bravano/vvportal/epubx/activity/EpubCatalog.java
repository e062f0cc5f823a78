package com.bravano.vvportal.epubx.activity;

import com.bravano.vvportal.epubx.activity.model.EpubChapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapters of the open EPUB, in reading order.
 */
public class EpubCatalog {
    private final List<EpubChapter> chapters = new ArrayList<>();

    /**
     * Returns null when there is no chapter at this index.
     */
    public String getChapterTitle(int index) {
        return index >= 0 && index < chapters.size() ? chapters.get(index).title : null;
    }
}
