/*
 * Keeps the e-book reader's display settings in a separate SharedPreferences file, with one static
 * getter and setter per key. Each getter returns its own default when nothing has been saved, and
 * each setter commits through apply().
 */
package com.bravano.vvportal.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.VVPApplication;

public class EpubPrefs {

    /**
     * Opened when the class first loads, so VVPApplication.instance must be set before then.
     */
    private static SharedPreferences preferences =
        VVPApplication.instance.getSharedPreferences("epubSetting",
            Context.MODE_PRIVATE);

    /**
     * An unset line height reads as 0f, and an unset font family as an empty string.
     */
    public static float getFontLineHeight() {
        return preferences.getFloat("kEpubFontLineHeight", 0f);
    }

    public static void setFontLineHeight(float fontLineHeight) {
        preferences.edit().putFloat("kEpubFontLineHeight", fontLineHeight).apply();
    }

    public static String getFontFamily() {
        return preferences.getString("kEpubFontFamily", "");
    }

    public static void setFontFamily(String fontFamily) {
        preferences.edit().putString("kEpubFontFamily", fontFamily).apply();
    }

    /**
     * Font size defaults to 18 and brightness to 68; neither setter checks the range of the value
     * it stores.
     */
    public static int getFontSize() {
        return preferences.getInt("kEpubFontSize", 18);
    }

    public static void setFontSize(int fontSize) {
        preferences.edit().putInt("kEpubFontSize", fontSize).apply();
    }

    public static boolean isNightMode() {
        return preferences.getBoolean("kEpubNightMode", false);
    }

    public static void setNightMode(boolean nightMode) {
        preferences.edit().putBoolean("kEpubNightMode", nightMode).apply();
    }

    /**
     * The color is stored as a string, with "#f6f5f1" returned until a color is saved.
     */
    public static String getPageColor() {
        return preferences.getString("kEpubPageColor", "#f6f5f1");
    }

    public static void setPageColor(String color) {
        preferences.edit().putString("kEpubPageColor", color).apply();
    }

    public static int getBrightness() {
        return preferences.getInt("kEpubBrightness", 68);
    }

    public static void setBrightness(int brightness) {
        preferences.edit().putInt("kEpubBrightness", brightness).apply();
    }

    public static int getBrightnessMode() {
        // Defaults to 1 when no mode has been saved.
        return preferences.getInt("kEpubBrightnessMode", 1);
    }

    public static void setBrightnessMode(int mode) {
        preferences.edit().putInt("kEpubBrightnessMode", mode).apply();
    }
}
