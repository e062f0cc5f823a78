/*
 * Mutable audio clip with a source path and begin and end times as longs.
 */
package com.bravano.vvportal.viewer.audio.model;

/**
 * An audio clip: a source file and the begin and end of the clip in it, in milliseconds.
 */
public class AudioItem {

    public String src;
    public long begin;
    public long end;
}
