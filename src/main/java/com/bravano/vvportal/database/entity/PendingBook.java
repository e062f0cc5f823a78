/*
 * Room entity keyed by bookId alone, so a book can be pending only once, whichever userId added
 * it.
 */
package com.bravano.vvportal.database.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A book queued in the classroom; its row goes when the book is removed. */
@Entity(tableName = "pending_book")
public class PendingBook {
    @PrimaryKey
    public int bookId;
    public int userId;
    // Unix seconds.
    public long addTime;
}
