/*
 * Wraps one int result code in a public field the constructor sets.
 */
package com.bravano.vvportal.login.event;

/**
 * Result code of a password change request; 0 also stands for an exception.
 */
public class PasswordResultEvent {

    public int result;

    public PasswordResultEvent(int result) {
        this.result = result;
    }
}
