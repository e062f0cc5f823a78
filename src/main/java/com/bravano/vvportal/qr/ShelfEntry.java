/*
 * Serializable shelf row in which the int type tells which ShelfItem subclass item holds.
 */
package com.bravano.vvportal.qr;

import java.io.Serializable;

/**
 * A shelf row. For a single-book type item is a BookInfo, for any other type a BookShelfResult.
 */
public class ShelfEntry implements Serializable {

    public int type;
    public ShelfItem item;
}
