/*
 * Room DAO for book_record rows: insert replaces a row whose key collides, and delete removes the
 * rows matching the user, book and cid triple.
 */
package com.bravano.vvportal.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.bravano.vvportal.database.entity.BookRecord;

@Dao
public interface BookRecordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(BookRecord record);

    @Query("DELETE FROM book_record WHERE userId = :userId AND bookId = :bookId AND cid = :cid")
    void delete(int userId, int bookId, int cid);
}
