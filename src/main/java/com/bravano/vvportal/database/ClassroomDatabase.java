/*
 * Room database that stores book records and pending books in classroom.db at schema version 1,
 * shared as one lazily built instance. Room generates the implementation, including the two DAO
 * getters.
 */
package com.bravano.vvportal.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.bravano.vvportal.database.dao.BookRecordDao;
import com.bravano.vvportal.database.dao.PendingBookDao;
import com.bravano.vvportal.database.entity.BookRecord;
import com.bravano.vvportal.database.entity.PendingBook;

@Database(entities = {BookRecord.class, PendingBook.class}, version = 1, exportSchema = false)
public abstract class ClassroomDatabase extends RoomDatabase {
    // volatile, so a thread that reads a non-null instance also sees a fully built database under
    // the double-checked locking below.
    private static volatile ClassroomDatabase instance;

    public abstract BookRecordDao bookRecordDao();

    public abstract PendingBookDao pendingBookDao();

    public static ClassroomDatabase getInstance(Context context) {
        // The first check, without the lock, keeps later calls cheap. The second check, inside the
        // lock, stops two threads that both saw null from building two databases.
        if (instance == null) {
            synchronized (ClassroomDatabase.class) {
                // The application context is passed to the builder, so the singleton holds no
                // activity or other short-lived context.
                if (instance == null)
                    instance = Room.databaseBuilder(context.getApplicationContext(), ClassroomDatabase.class, "classroom.db").build();
            }
        }
        return instance;
    }
}
