/*
 * Holds the fields common to exercise entries. The constructor fills time, bid and item, while
 * order and tradingUrl stay at 0 and null until they are assigned.
 */
package com.bravano.vvportal.exercise;

import org.json.JSONObject;

/**
 * Parent of ExerciseInfo: the fetch time, the book id and the JSON the entry was read from.
 * order and tradingUrl are not in the constructor; the parser sets them.
 */
public class ExerciseBase {

    public long time;
    public int bid;
    public JSONObject item;
    public int order;
    public String tradingUrl;

    public ExerciseBase(long time, int bid, JSONObject item) {
        this.time = time;
        this.bid = bid;
        this.item = item;
    }
}
