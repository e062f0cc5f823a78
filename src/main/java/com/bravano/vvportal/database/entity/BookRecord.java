/*
 * Room entity whose composite key gives each user one row per book and cid.
 */
package com.bravano.vvportal.database.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/** The last time a user opened a book, one row per user, book and company. */
@Entity(tableName = "book_record", primaryKeys = {"userId", "bookId", "cid"})
public class BookRecord {
    public int userId;
    public int bookId;
    public int cid;
    // Non-null with an empty default, so Room can map these strings to NOT NULL columns.
    @NonNull
    public String cidf = "";
    @NonNull
    public String idf = "";
    public int openType;
    // Unix seconds.
    public long openTime;
}
