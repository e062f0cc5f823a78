/*
 * A note id, its page number and an Android RectF that marks its area.
 */
package com.bravano.vvportal.reader.data.lesson.model;

import android.graphics.RectF;

/**
 * The highlight of a single comment: the rect it marks on its page, in page coordinates.
 */
public class CommentHighlight {

    public int noteId;
    public int page;
    public RectF rect;
}
