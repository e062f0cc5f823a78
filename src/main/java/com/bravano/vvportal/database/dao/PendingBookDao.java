/*
 * Room DAO that removes every pending_book row for one book id.
 */
package com.bravano.vvportal.database.dao;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface PendingBookDao {
    @Query("DELETE FROM pending_book WHERE bookId = :bookId")
    void deleteByBookId(int bookId);
}
