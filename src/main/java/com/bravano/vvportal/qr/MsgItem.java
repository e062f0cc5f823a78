/*
 * Serializable message with an id, a type, a title, text content and a long time value.
 */
package com.bravano.vvportal.qr;

import java.io.Serializable;

public class MsgItem implements Serializable {

    public int id;
    public int type;
    public String title;
    public String content;
    /**
     * Message time; lists are sorted on it, newest first.
     */
    public long time;
}
