/*
 * Two parallel lists of page and media records, both starting empty, which ViewerTask.readRecords
 * fills in matching order.
 */
package com.bravano.vvportal.sync;

import com.bravano.vvportal.record.MediaRecord;
import com.bravano.vvportal.record.PageRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading records synced for one book.
 */
public class BookRecordSet {

    public List<PageRecord> records = new ArrayList<>();
    public List<MediaRecord> mediaRecords = new ArrayList<>();
}
