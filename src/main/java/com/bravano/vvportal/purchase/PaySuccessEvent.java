/*
 * Event holding a book id and a book type, both set by its constructor.
 */
package com.bravano.vvportal.purchase;

public class PaySuccessEvent {

    public int bookId;
    public int bookType;

    public PaySuccessEvent(int bookId, int bookType) {
        this.bookId = bookId;
        this.bookType = bookType;
    }
}
