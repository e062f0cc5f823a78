/*
 * A plain event with one public, mutable field.
 */
package com.bravano.vvportal.event;

/**
 * Posted with the full URL of the local resource the server returned.
 */
public class LocalResourceEvent {

    public String url;

    public LocalResourceEvent(String url) {
        this.url = url;
    }
}
