package com.bravano.vvportal.network;

import com.bravano.vvportal.qr.BookInfo;

/**
 * Loads a book's data from the server for the reader.
 */
public class BookLoader {
    private static volatile BookLoader instance;

    private BookLoader() {
    }

    public static BookLoader getInstance() {
        if (instance == null) {
            synchronized (BookLoader.class) {
                if (instance == null)
                    instance = new BookLoader();
            }
        }
        return instance;
    }

    /**
     * timestamp tags the load. Minimal for now: the book requests come with a later issue, so
     * nothing is loaded.
     */
    public void loadBook(BookInfo bookInfo, long timestamp) {
    }
}
