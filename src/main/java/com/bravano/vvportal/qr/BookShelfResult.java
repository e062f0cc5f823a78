/*
 * A shelf series item that keeps its books in a list that starts empty.
 */
package com.bravano.vvportal.qr;

import java.util.ArrayList;

/**
 * A series on the shelf, with the books it holds.
 */
public class BookShelfResult extends ShelfItem {

    public ArrayList<BookInfo> books = new ArrayList<>();
}
