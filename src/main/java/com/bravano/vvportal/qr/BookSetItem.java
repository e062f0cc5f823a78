/*
 * Serializable store entry for a book set, holding its id, name, cover file, channel and linked
 * page.
 */
package com.bravano.vvportal.qr;

import java.io.Serializable;

/**
 * A book set (a series) as a store page lists it, under the page column (channel) that shows it.
 */
public class BookSetItem implements Serializable {

    public int id;
    public String name;
    public String coverFile;
    public int channelId;
    /** The store page that the set links to, or 0. */
    public int pageId;
}
