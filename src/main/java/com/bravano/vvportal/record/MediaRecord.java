/*
 * Serializable media id paired with a long time value.
 */
package com.bravano.vvportal.record;

import java.io.Serializable;

/**
 * A playback position synced for one media item.
 */
public class MediaRecord implements Serializable {

    public int mediaId;
    public long timestamp;
}
