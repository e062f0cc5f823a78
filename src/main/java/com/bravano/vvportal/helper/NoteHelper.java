/*
 * Reads note ids from the resource database and sorts them into lists by their type column.
 */
package com.bravano.vvportal.helper;

import android.database.Cursor;

import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;

import java.util.ArrayList;

public final class NoteHelper {

    private NoteHelper() {
    }

    /**
     * The note ids on a lesson's first size pages (resource.db's note table) in four groups:
     * bookmarks, shares, multi-page comments and single comments. PDF and EPUB lessons keep their
     * notes by page index alike.
     */
    public static ArrayList<ArrayList<Integer>> splitNoteIds(int appId, int lessonId, boolean isPDF, int size) {
        ArrayList<ArrayList<Integer>> groups = new ArrayList<>();
        for (int i = 0; i < 4; i++) groups.add(new ArrayList<>());
        // openDatabase is paired with closeDatabase in the finally block, so the connection is
        // released even when the query throws.
        ResourceDatabaseConnection conn = ResourceDatabaseManager.getInstance().openDatabase();
        // Pages 0 to size-1 count; the ids come in ascending order, so each group ends up sorted
        // too.
        try (Cursor c = conn.getDatabase().rawQuery("SELECT type,note_id FROM note WHERE book_id=? AND lesson_id=? AND page<? ORDER BY note_id",
                new String[]{String.valueOf(appId), String.valueOf(lessonId), String.valueOf(size)})) {
            while (c.moveToNext()) groups.get(c.getInt(0)).add(c.getInt(1));
        } finally {
            ResourceDatabaseManager.getInstance().closeDatabase();
        }
        return groups;
    }
}
