/*
 * Serializable pair of a store page's numeric id and its display name.
 */
package com.bravano.vvportal.qr;

import java.io.Serializable;

/**
 * A store page: its id and the name it shows.
 */
public class PageConfig implements Serializable {

    public int id;
    public String name;
}
