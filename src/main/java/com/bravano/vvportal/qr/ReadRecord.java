/*
 * Serializable pair of a book and its optional order.
 */
package com.bravano.vvportal.qr;

import java.io.Serializable;

public class ReadRecord implements Serializable {

    public BookInfo book;

    /**
     * Null when the record has no order.
     */
    public OrderInfo order;
}
