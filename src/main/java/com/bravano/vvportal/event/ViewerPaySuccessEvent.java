/*
 * A plain event naming the paid book by id and by type, both public mutable fields.
 */
package com.bravano.vvportal.event;

/**
 * Posted when a payment started from the reader has succeeded.
 */
public class ViewerPaySuccessEvent {

    public int bookId;
    public int bookType;

    public ViewerPaySuccessEvent(int bookId, int bookType) {
        this.bookId = bookId;
        this.bookType = bookType;
    }
}
