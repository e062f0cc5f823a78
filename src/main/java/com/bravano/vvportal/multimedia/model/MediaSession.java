/*
 * Two public fields, a media record and a page record, each null until something assigns it.
 */
package com.bravano.vvportal.multimedia.model;

import com.bravano.vvportal.record.MediaRecord;
import com.bravano.vvportal.record.PageRecord;

/**
 * Records held by the media reader until a sync has offered them.
 */
public class MediaSession {

    public MediaRecord pendingMedia;
    public PageRecord pendingPage;
}
