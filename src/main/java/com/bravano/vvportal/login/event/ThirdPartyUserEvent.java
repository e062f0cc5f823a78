/*
 * Carries the UserSession reference given to the constructor in a public field, as is.
 */
package com.bravano.vvportal.login.event;

import com.bravano.vvportal.qr.UserSession;

/**
 * A third-party session that is kept in memory only.
 */
public class ThirdPartyUserEvent {

    public UserSession session;

    public ThirdPartyUserEvent(UserSession session) {
        this.session = session;
    }
}
