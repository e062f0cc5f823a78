/*
 * Room database stored in promo.db with the PromoInfo and PromoState tables. Callers get one
 * shared instance from getInstance and reach the tables only through the two DAOs.
 */
package com.bravano.vvportal.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.bravano.vvportal.database.dao.PromoInfoDao;
import com.bravano.vvportal.database.dao.PromoStateDao;
import com.bravano.vvportal.promo.entity.PromoInfo;
import com.bravano.vvportal.promo.entity.PromoState;

/** Keeps the last promotion and distributor that a QR code brought in. */
@Database(entities = {PromoInfo.class, PromoState.class}, version = 1, exportSchema = false)
public abstract class PromoDatabase extends RoomDatabase {
    private static volatile PromoDatabase instance;

    public abstract PromoInfoDao promoInfoDao();

    public abstract PromoStateDao promoStateDao();

    // Double-checked locking: the volatile field lets later calls skip the lock, and the second
    // null test inside it keeps two racing first callers from building two databases. The
    // application context is kept rather than the one passed in.
    public static PromoDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (PromoDatabase.class) {
                if (instance == null)
                    instance = Room.databaseBuilder(context.getApplicationContext(), PromoDatabase.class, "promo.db").build();
            }
        }
        return instance;
    }
}
