/*
 * Carries a single boolean, set by the constructor and public for reading.
 */
package com.bravano.vvportal.login.event;

/**
 * The login state changed; isWeb tells a web login from an app one.
 */
public class LoginStateEvent {

    public boolean isWeb;

    public LoginStateEvent(boolean isWeb) {
        this.isWeb = isWeb;
    }
}
