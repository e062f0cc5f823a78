/*
 * Room access for statistics settings, with one read by type and one write that replaces.
 */
package com.bravano.vvportal.statistic.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface StatisticDao {
    /**
     * Room returns null when no row has this type.
     */
    @Query("SELECT * FROM statistic_record WHERE type = :type LIMIT 1")
    StatisticRecord findByType(int type);

    // Replaces the stored setting of the same type (ApiDataLoader.saveStatSetting).
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(StatisticRecord record);
}
