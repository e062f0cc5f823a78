/*
 * Carries three public ints, set by the constructor and writable afterwards; startType is kept as
 * given.
 */
package com.bravano.vvportal.loading.event;

/**
 * type 0 reports the cache at start, 1 the loading progress; progress is at most 100.
 */
public class LoadingEvent {

    public int type;
    public int startType;
    public int progress;

    public LoadingEvent(int type, int startType, int progress) {
        this.type = type;
        this.startType = startType;
        this.progress = progress;
    }
}
