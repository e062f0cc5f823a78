/*
 * Gives a shelf item's share text, mapping a null name to the empty string so callers can use it
 * without a null check.
 */
package com.bravano.vvportal.bootstrap;

import com.bravano.vvportal.qr.ShelfItem;

public final class BookTextHelper {

    private BookTextHelper() {
    }

    /** The text shared with a book or series: its name, or "" when it has none. */
    public static String getShareText(ShelfItem item) {
        return item.name == null ? "" : item.name;
    }
}
