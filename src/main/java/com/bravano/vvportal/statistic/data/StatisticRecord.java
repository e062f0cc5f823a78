/*
 * Room row keyed by type alone, so each type holds at most one setting.
 */
package com.bravano.vvportal.statistic.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A statistics setting from the server, one per type, kept until its expire time. */
@Entity(tableName = "statistic_record")
public class StatisticRecord {
    @PrimaryKey
    public int type;
    // Unix seconds.
    public long expireTime;
}
