/*
 * Two constructors, one taking the code; the field is public and writable.
 */
package com.bravano.vvportal.login.event;

/**
 * A failed login. code is 0 unless the poster gives one.
 */
public class LoginFailEvent {

    public int code;

    public LoginFailEvent() {
    }

    public LoginFailEvent(int code) {
        this.code = code;
    }
}
