/*
 * Wraps one int result code in a public field set at construction.
 */
package com.bravano.vvportal.login.event;

/**
 * Result code of a bind request; 0 also stands for an exception.
 */
public class BindResultEvent {

    public int result;

    public BindResultEvent(int result) {
        this.result = result;
    }
}
