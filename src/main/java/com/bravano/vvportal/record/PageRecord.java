/*
 * Serializable reading position whose int type and status feed three small tests.
 */
package com.bravano.vvportal.record;

import java.io.Serializable;

/**
 * A reading position synced for one page, chapter or media page.
 */
public class PageRecord implements Serializable {

    public int pageId;
    /**
     * 1 PDF page, 2 EPUB chapter; 4 is shown like a PDF page.
     */
    public int type;
    /**
     * Page number or chapter index.
     */
    public float progress;
    public long timestamp;
    /**
     * 1 while the record waits to be offered to the reader.
     */
    public int status;

    /**
     * Type 4 fails both isPdfPage and isEpubChapter; only 1 and 2 match.
     */
    public boolean isPdfPage() {
        return type == 1;
    }

    public boolean isEpubChapter() {
        return type == 2;
    }

    /**
     * Any status but 1, including the default 0, is not pending.
     */
    public boolean isPending() {
        return status == 1;
    }
}
