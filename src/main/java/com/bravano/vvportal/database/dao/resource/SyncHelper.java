/*
 * Runs two start-up passes over resource.db. syncLocalData resets downloads that the previous run
 * left interrupted, and syncRemoteData resets finished downloads whose book folder no longer
 * exists. Each pass writes in one transaction, so the download and lesson tables change together.
 */
package com.bravano.vvportal.database.dao.resource;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.helper.FileCacheUtil;

import java.io.File;
import java.util.ArrayList;

/** Brings resource.db in line with the app's state at start. */
public final class SyncHelper {
    private static volatile SyncHelper instance;

    private SyncHelper() {
    }

    public static SyncHelper getInstance() {
        if (instance == null) {
            synchronized (SyncHelper.class) {
                if (instance == null)
                    instance = new SyncHelper();
            }
        }
        return instance;
    }

    /**
     * Nothing downloads right after start, so downloads left downloading or waiting by the last
     * run are marked stopped.
     */
    public void syncLocalData(ResourceDatabaseConnection conn) {
        SQLiteDatabase db = conn.getDatabase();
        db.beginTransaction();
        try {
            // Both tables turn 1 (downloading) and 4 (waiting) into 2 (stopped); rows that are
            // stopped, done or in error are left as they are.
            db.execSQL("UPDATE download SET state=2 WHERE state IN (1,4)");
            db.execSQL("UPDATE lesson SET state=2 WHERE state IN (1,4)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A finished download whose folder is gone from storage goes back to not downloaded, so the
     * book is fetched from the server again.
     */
    public void syncRemoteData(ResourceDatabaseConnection conn) {
        SQLiteDatabase db = conn.getDatabase();
        ArrayList<Integer> missing = new ArrayList<>();
        // The cursor is only read here, and the updates run after it is closed.
        try (Cursor c = db.rawQuery("SELECT book_id FROM download WHERE state=3", null)) {
            File storage = FileCacheUtil.getBookStorageDir();
            while (c.moveToNext()) {
                int bookId = c.getInt(0);
                // The folder is the book id under the storage dir, so book 42 is expected at
                // storage/42.
                if (!new File(storage, String.valueOf(bookId)).exists()) missing.add(bookId);
            }
        }
        if (missing.isEmpty()) return;
        db.beginTransaction();
        try {
            for (Integer bookId : missing) {
                Object[] args = {bookId};
                // State 0 and progress 0 mean not downloaded, for the book and every one of its
                // lessons; book_file names are kept.
                db.execSQL("UPDATE download SET state=0,progress=0 WHERE book_id=?", args);
                db.execSQL("UPDATE lesson SET state=0,progress=0 WHERE book_id=?", args);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
