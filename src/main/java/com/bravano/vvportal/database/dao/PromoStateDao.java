/*
 * Room DAO for PromoState: insert overwrites a row with the same key, and find returns the first
 * row for the app id and app type pair, or null.
 */
package com.bravano.vvportal.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.bravano.vvportal.promo.entity.PromoState;

@Dao
public interface PromoStateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PromoState promoState);

    @Query("SELECT * FROM promo_state WHERE appId = :appId AND appTypeId = :appTypeId LIMIT 1")
    PromoState find(int appId, int appTypeId);
}
