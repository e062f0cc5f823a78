/*
 * Serializable category record holding its id, its name and its count of books.
 */
package com.bravano.vvportal.qr;

import java.io.Serializable;

public class CategoryItem implements Serializable {

    public int id;
    public String name;
    public int bookCount;
}
