/*
 * Mutable pair of a width and a height, both set by the constructor.
 */
package com.bravano.vvportal.qr;

public class PageSize {

    public int width;
    public int height;

    public PageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
