/*
 * Mutable holder whose only state is an int position, shared through BookActivity.currentRecord.
 */
package com.bravano.vvportal.pdf;

/**
 * The PDF reader's current reading position, saved with the last-read book.
 */
public class ReadingRecord {
    public int position;
}
