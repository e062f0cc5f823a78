package com.bravano.vvportal.helper;

import java.util.ArrayList;

public final class NoteHelper {

    private NoteHelper() {
    }

    /**
     * The note ids on a lesson's pages in four groups: bookmarks, shares, multi-page comments and
     * single comments. The note store these come from is not written yet, so all four groups are
     * empty and callers skip the highlight refresh.
     */
    public static ArrayList<ArrayList<Integer>> splitNoteIds(int appId, int lessonId, boolean isPDF, int size) {
        ArrayList<ArrayList<Integer>> groups = new ArrayList<>();
        for (int i = 0; i < 4; i++) groups.add(new ArrayList<>());
        return groups;
    }
}
