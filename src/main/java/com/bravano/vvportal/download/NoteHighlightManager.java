package com.bravano.vvportal.download;

import com.bravano.vvportal.reader.data.lesson.model.CommentHighlight;
import com.bravano.vvportal.sync.LockManager;

import java.util.ArrayList;

/** Note highlights of the open book, worked on under the shared file lock. */
public class NoteHighlightManager {

    private static volatile NoteHighlightManager instance;

    private NoteHighlightManager() {
    }

    public static NoteHighlightManager getInstance() {
        if (instance == null) {
            synchronized (NoteHighlightManager.class) {
                if (instance == null)
                    instance = new NoteHighlightManager();
            }
        }
        return instance;
    }

    /** The same lock as LockManager's, so highlight work and book file deletion never overlap. */
    public Object getLock() {
        return LockManager.getInstance().getLock();
    }

    /**
     * Hands the note groups of a lesson to the reader's highlight layer. That layer is not written
     * yet, so nothing is drawn.
     */
    public void refreshHighlights(int appId, int bookType, boolean needNotSelectLastPosition, ArrayList<Integer> bookmarkList,
                                  ArrayList<Integer> shareList, ArrayList<Integer> multiCommentList,
                                  ArrayList<CommentHighlight> commentHighlightList) {
    }
}
