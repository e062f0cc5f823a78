/*
 * Holds the returned object untyped; receivers must cast it themselves.
 */
package com.bravano.vvportal.login.event;

/**
 * What the QQ login listener returned; data is the JSON response.
 */
public class QqLoginResult {

    public Object data;

    public QqLoginResult(Object data) {
        this.data = data;
    }
}
