/*
 * Keeps one int result code in a public field set by the constructor.
 */
package com.bravano.vvportal.login.event;

/**
 * Result code of a register request; 0 also stands for an exception.
 */
public class RegisterResultEvent {

    public int result;

    public RegisterResultEvent(int result) {
        this.result = result;
    }
}
