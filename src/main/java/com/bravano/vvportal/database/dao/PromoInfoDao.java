/*
 * Room DAO for PromoInfo: insert replaces a row with the same key, and find returns the row for an
 * app id and app type id pair, or null.
 */
package com.bravano.vvportal.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.bravano.vvportal.promo.entity.PromoInfo;

@Dao
public interface PromoInfoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PromoInfo promoInfo);

    @Query("SELECT * FROM promo_info WHERE appId = :appId AND appTypeId = :appTypeId LIMIT 1")
    PromoInfo find(int appId, int appTypeId);
}
