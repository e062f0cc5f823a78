/*
 * Room database stored in statistic.db with one StatisticRecord table. It is opened once per
 * process through getInstance and read or written only through statisticDao.
 */
package com.bravano.vvportal.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.bravano.vvportal.statistic.data.StatisticDao;
import com.bravano.vvportal.statistic.data.StatisticRecord;

@Database(entities = {StatisticRecord.class}, version = 1, exportSchema = false)
public abstract class StatisticDatabase extends RoomDatabase {
    private static volatile StatisticDatabase instance;

    public abstract StatisticDao statisticDao();

    // Built lazily under a lock on the class; the volatile field makes the finished instance
    // visible to other threads without taking the lock again.
    public static StatisticDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (StatisticDatabase.class) {
                if (instance == null)
                    instance = Room.databaseBuilder(context.getApplicationContext(), StatisticDatabase.class, "statistic.db").build();
            }
        }
        return instance;
    }
}
