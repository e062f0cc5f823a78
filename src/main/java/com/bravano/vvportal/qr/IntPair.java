/*
 * Holds two ints set by the constructor and a third, extra, that stays 0 until assigned.
 */
package com.bravano.vvportal.qr;

public class IntPair {
    public int first;
    public int second;
    public int extra;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
