package com.bravano.vvportal.qr;

import java.io.Serializable;

public class MsgItem implements Serializable {

    /**
     * Message time; lists are sorted on it, newest first.
     */
    public long time;
}
