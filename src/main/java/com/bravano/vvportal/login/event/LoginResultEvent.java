/*
 * Holds a login result code and a mobile flag. The constructors set only result and isMobile
 * (false with the first), and leave ebookName and sourceGroup null until they are assigned
 * directly.
 */
package com.bravano.vvportal.login.event;

/**
 * Result code of a login. ebookName and sourceGroup are set by the poster when the login
 * came from a page that asked for it.
 */
public class LoginResultEvent {

    public int result;
    public boolean isMobile;
    public String ebookName;
    public String sourceGroup;

    public LoginResultEvent(int result) {
        this.result = result;
    }

    public LoginResultEvent(int result, boolean isMobile) {
        this.result = result;
        this.isMobile = isMobile;
    }
}
