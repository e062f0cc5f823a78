/*
 * Holds a message-list reply in public mutable fields, which its one constructor fills in argument
 * order; nothing is checked.
 */
package com.bravano.vvportal.account.task;

/**
 * Reply of a message-list request; data is the raw response, null on failure.
 */
public class MessageListEvent {

    public boolean reset;
    public int msgType;
    public boolean success;
    public String data;

    public MessageListEvent(boolean reset, int msgType, boolean success, String data) {
        this.reset = reset;
        this.msgType = msgType;
        this.success = success;
        this.data = data;
    }
}
