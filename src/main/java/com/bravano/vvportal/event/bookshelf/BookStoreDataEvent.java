/*
 * Wraps a single BookShelfResult as an event object, and subscribers read its public result field
 * directly.
 */
package com.bravano.vvportal.event.bookshelf;

import com.bravano.vvportal.qr.BookShelfResult;

/**
 * A series loaded for the book store.
 */
public class BookStoreDataEvent {

    public BookShelfResult result;

    public BookStoreDataEvent(BookShelfResult result) {
        this.result = result;
    }
}
