/*
 * Fields shared by shelf books and shelf series, which both inherit QrResult through this class.
 */
package com.bravano.vvportal.qr;

/**
 * Common base of the items a shelf shows: a single book (BookInfo) or a series (BookShelfResult).
 * It is a QrResult, so a loaded item can be handed on wherever a scan result is expected.
 */
public class ShelfItem extends QrResult {

    /**
     * Ids start at -1 and texts at empty strings until they are filled.
     */
    public int id = -1;
    public int cid = -1;
    public String name = "";
    public int columnId = -1;
    public String fileName = "";
    public String coverHost = "";
    public String coverFile = "";

    public ShelfItem() {
        super(-1, false);
    }
}
