/*
 * Keeps one manager per process for resource.db, created through VVPApplication.instance, and
 * hands out the opened database as a ResourceDatabaseConnection. ResourceDbHelper defines every
 * table when the file is first created. The version stays at 1 and onUpgrade is empty, so a change
 * to these tables reaches only newly created files.
 */
package com.bravano.vvportal.database.helper.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.VVPApplication;

/**
 * resource.db: downloads, lessons, files, reading progress, EPUB positions, notes and book states.
 */
public class ResourceDatabaseManager extends SharedDatabase<ResourceDatabaseConnection> {
    /**
     * volatile, so the double-checked read in getInstance sees a fully built manager.
     */
    private static volatile ResourceDatabaseManager instance;

    private ResourceDatabaseManager(Context context) {
        super(new ResourceDbHelper(context.getApplicationContext()));
    }

    /**
     * The first call needs VVPApplication.instance set, because its application context opens the
     * helper.
     */
    public static ResourceDatabaseManager getInstance() {
        if (instance == null) {
            synchronized (ResourceDatabaseManager.class) {
                if (instance == null)
                    instance = new ResourceDatabaseManager(VVPApplication.instance);
            }
        }
        return instance;
    }

    /**
     * Each call wraps the given database in a new connection object, and all of them share that
     * one database.
     */
    @Override
    ResourceDatabaseConnection connect(SQLiteDatabase database) {
        return new ResourceDatabaseConnection(database);
    }

    private static final class ResourceDbHelper extends SQLiteOpenHelper {
        ResourceDbHelper(Context context) {
            // Version 1 with an empty onUpgrade means an existing file never receives schema
            // changes made in onCreate.
            super(context, "resource.db", null, 1);
        }

        /**
         * Runs only when resource.db doesn't exist yet; the DEFAULTs fill the columns the DAOs
         * leave out of inserts, so a lesson inserted by saveLesson starts with state 0.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Download state codes: 0 none, 1 downloading, 2 stopped, 3 done, 4 waiting, 5 error.
            db.execSQL("CREATE TABLE download(" +
                    "book_id INTEGER PRIMARY KEY," +
                    "group_id INTEGER DEFAULT 0," +
                    "state INTEGER DEFAULT 0," +
                    "progress INTEGER DEFAULT 0" +
                    ")");
            // Index for lookups by group_id; the DAOs here filter by book_id, which is already the
            // primary key.
            db.execSQL("CREATE INDEX tbl_download_gi ON download(group_id)");

            // One row per lesson of a book; resource_id is the lesson's media item.
            db.execSQL("CREATE TABLE lesson(" +
                    "book_id INTEGER DEFAULT 0," +
                    "lesson_id INTEGER DEFAULT 0," +
                    "resource_id INTEGER DEFAULT 0," +
                    "lesson_order INTEGER DEFAULT 0," +
                    "title TEXT DEFAULT ''," +
                    "state INTEGER DEFAULT 0," +
                    "progress INTEGER DEFAULT 0," +
                    "status INTEGER DEFAULT 0," +
                    "reading INTEGER DEFAULT 0," +
                    "read_time INTEGER DEFAULT 0," +
                    "PRIMARY KEY(book_id,lesson_id)" +
                    ")");

            // lesson_page has no book_id, so BookResourceDao reaches its rows through the lesson
            // table.
            db.execSQL("CREATE TABLE lesson_page(" +
                    "lesson_id INTEGER DEFAULT 0," +
                    "user_id INTEGER DEFAULT 0," +
                    "page_width INTEGER DEFAULT 0," +
                    "page_height INTEGER DEFAULT 0," +
                    "PRIMARY KEY(lesson_id,user_id)" +
                    ")");

            // serial_id is the resource id of the lesson whose file this is.
            db.execSQL("CREATE TABLE book_file(" +
                    "serial_id INTEGER PRIMARY KEY," +
                    "file_name TEXT DEFAULT ''" +
                    ")");

            // position keeps the reader's float index as text, so it matches exactly.
            db.execSQL("CREATE TABLE reading_progress(" +
                    "book_id INTEGER DEFAULT 0," +
                    "lesson_id INTEGER DEFAULT 0," +
                    "position TEXT DEFAULT ''," +
                    "local_page INTEGER DEFAULT 0," +
                    "is_page INTEGER DEFAULT 0," +
                    "percent TEXT DEFAULT ''," +
                    "speed INTEGER DEFAULT 0," +
                    "PRIMARY KEY(book_id,lesson_id,position,local_page,is_page)" +
                    ")");

            // position holds the serialized EpubPosition.
            db.execSQL("CREATE TABLE epub_position(" +
                    "book_id INTEGER DEFAULT 0," +
                    "lesson_id INTEGER DEFAULT 0," +
                    "position BLOB," +
                    "PRIMARY KEY(book_id,lesson_id)" +
                    ")");

            // Notes on a lesson's pages; type is NoteHelper's group (0 bookmark, 1 share, 2 multi-page
            // comment, 3 single comment), and a single comment's highlight is its rect on the page.
            db.execSQL("CREATE TABLE note(" +
                    "note_id INTEGER PRIMARY KEY," +
                    "book_id INTEGER DEFAULT 0," +
                    "lesson_id INTEGER DEFAULT 0," +
                    "type INTEGER DEFAULT 0," +
                    "page INTEGER DEFAULT 0," +
                    "rect_left REAL DEFAULT 0," +
                    "rect_top REAL DEFAULT 0," +
                    "rect_right REAL DEFAULT 0," +
                    "rect_bottom REAL DEFAULT 0" +
                    ")");

            // One row per book; markBooks sets marked, and updateBookState inserts the row with
            // marked 0 when none exists.
            db.execSQL("CREATE TABLE book_state(" +
                    "book_id INTEGER PRIMARY KEY," +
                    "state INTEGER DEFAULT 0," +
                    "marked INTEGER DEFAULT 0" +
                    ")");
        }

        /**
         * Never runs while the version stays 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
