/*
 * A plain event carrying only an integer failure code.
 */
package com.bravano.vvportal.event;

public class LocalResourceFailEvent {

    public int code;

    public LocalResourceFailEvent(int code) {
        this.code = code;
    }
}
