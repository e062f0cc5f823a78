/*
 * A mutable serializable pair of ints; neither field is checked against the book's chapters or
 * text.
 */
package com.bravano.vvportal.epubx.activity.model;

import java.io.Serializable;

/**
 * Where the EPUB reader stands: the chapter, and the character offset in it, which stays valid
 * when the font size changes the pages.
 */
public class EpubPosition implements Serializable {

    public int chapterIndex;
    public int charOffset;
}
