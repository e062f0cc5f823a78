/*
 * Decides from a book's free flag and its order's paid state whether the book is unlocked; a book
 * with no order counts as unpaid.
 */
package com.bravano.vvportal.account.task;

import com.bravano.vvportal.qr.BookInfo;

public final class PlaybackPolicy {

    private PlaybackPolicy() {
    }

    /** Every lesson of a free book, or of one whose order is paid, may be played and downloaded. */
    public static boolean isUnlocked(BookInfo book) {
        return book.isFree || (book.orderInfo != null && book.orderInfo.isPaid());
    }
}
