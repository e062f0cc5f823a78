/*
 * Mutable holder of the theme's pixel colour, its background colour and the login cover URL.
 */
package com.bravano.vvportal.qr;

/**
 * Theme values held in memory; ThemePrefs stores them and pushes them here.
 */
public class ThemeColors {

    /**
     * Colour of the one-pixel theme image.
     */
    public int pixel;
    public int backgroundColor;
    public String loginCoverUrl;

    /**
     * Sets two values together and leaves pixel as it was.
     */
    public void setTheme(int backgroundColor, String loginCoverUrl) {
        this.backgroundColor = backgroundColor;
        this.loginCoverUrl = loginCoverUrl;
    }
}
