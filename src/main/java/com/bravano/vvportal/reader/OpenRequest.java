/*
 * Carries a shelf series or a read record to open, plus one static page record that all instances
 * share.
 */
package com.bravano.vvportal.reader;

import com.bravano.vvportal.qr.BookShelfResult;
import com.bravano.vvportal.qr.ReadRecord;
import com.bravano.vvportal.record.PageRecord;

/**
 * A request to open another item from inside the reader.
 */
public class OpenRequest {

    /**
     * The page record offered by the last sync; cleared after each sync.
     */
    public static PageRecord pendingRecord;

    public BookShelfResult shelfResult;
    public ReadRecord readRecord;
}
