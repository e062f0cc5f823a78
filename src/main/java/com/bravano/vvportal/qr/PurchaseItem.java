/*
 * Serializable purchase entry with an id, a type, a name, a double price and a long time.
 */
package com.bravano.vvportal.qr;

import java.io.Serializable;

/**
 * A bought item: a book (type 1) or a series (type 2). time is in Unix seconds.
 */
public class PurchaseItem implements Serializable {

    public int id;
    public int type;
    public String name;
    public double price;
    public long time;
}
