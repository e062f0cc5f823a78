/*
 * Holds a message-data reply in public fields. The two-argument constructor leaves data null,
 * isFreeLoad and spareEnable false, and type and sort at 0, so readers must check success before
 * using them.
 */
package com.bravano.vvportal.account.task;

/**
 * Reply of a message-data request; on failure only count is set.
 */
public class MessageDataEvent {

    public boolean success;
    public String data;
    public boolean isFreeLoad;
    public int count;
    public boolean spareEnable;
    public int type;
    public int sort;

    public MessageDataEvent(boolean success, int count) {
        this.success = success;
        this.count = count;
    }

    public MessageDataEvent(boolean success, String data, boolean isFreeLoad, int count, boolean spareEnable, int type, int sort) {
        this.success = success;
        this.data = data;
        this.isFreeLoad = isFreeLoad;
        this.count = count;
        this.spareEnable = spareEnable;
        this.type = type;
        this.sort = sort;
    }
}
