/*
 * Holds the UserSession reference passed in, in a public field, without copying it.
 */
package com.bravano.vvportal.login.event;

import com.bravano.vvportal.qr.UserSession;

/**
 * The third-party account must be bound first; session may be null.
 */
public class NeedBindEvent {

    public UserSession session;

    public NeedBindEvent(UserSession session) {
        this.session = session;
    }
}
