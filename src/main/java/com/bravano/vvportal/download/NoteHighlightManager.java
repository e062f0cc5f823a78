/*
 * One process-wide holder of the open book's highlight groups: refreshHighlights swaps the book
 * fields and all four lists in one block under LockManager's lock, so a reader that takes
 * getLock() sees them all from the same refresh.
 */
package com.bravano.vvportal.download;

import com.bravano.vvportal.reader.data.lesson.model.CommentHighlight;
import com.bravano.vvportal.sync.LockManager;

import java.util.ArrayList;

/** Note highlights of the open book, worked on under the shared file lock. */
public class NoteHighlightManager {

    /**
     * volatile for the double-checked getInstance.
     */
    private static volatile NoteHighlightManager instance;

    /** The open book's note groups, as the last refresh left them; the reader draws these. */
    public int bookId = -1;
    public int bookType;
    public boolean needNotSelectLastPosition;
    /**
     * The lists start empty, so a read before the first refresh finds no highlights rather than
     * null.
     */
    public ArrayList<Integer> bookmarks = new ArrayList<>();
    public ArrayList<Integer> shares = new ArrayList<>();
    public ArrayList<Integer> multiComments = new ArrayList<>();
    public ArrayList<CommentHighlight> commentHighlights = new ArrayList<>();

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
     * Keeps the note groups of a lesson as the open book's highlights, replacing the last ones.
     */
    public void refreshHighlights(int appId, int bookType, boolean needNotSelectLastPosition, ArrayList<Integer> bookmarkList,
                                  ArrayList<Integer> shareList, ArrayList<Integer> multiCommentList,
                                  ArrayList<CommentHighlight> commentHighlightList) {
        synchronized (getLock()) {
            // bookId stays -1 until the first refresh.
            this.bookId = appId;
            this.bookType = bookType;
            this.needNotSelectLastPosition = needNotSelectLastPosition;
            // The caller's lists are kept by reference, not copied, so later changes to them show
            // here; a null argument is stored as null.
            bookmarks = bookmarkList;
            shares = shareList;
            multiComments = multiCommentList;
            commentHighlights = commentHighlightList;
        }
    }
}
