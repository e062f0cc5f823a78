/*
 * Keeps audio and subtitle playback settings in their own SharedPreferences file. The two subtitle
 * setters write the same key, subtitle_enable, and the two subtitle getters read it with the same
 * default of true, so any setter and getter agree.
 */
package com.bravano.vvportal.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.VVPApplication;

public final class MultimediaPrefs {

    private static SharedPreferences preferences =
        VVPApplication.instance.getSharedPreferences("com.bravano.vvportal.multimedia",
            Context.MODE_PRIVATE);

    public static int getAudioRepeatMode() {
        // Defaults to 1 when no repeat mode has been saved.
        return preferences.getInt("audio_repeat_mode", 1);
    }

    public static void setAudioRepeatMode(int mode) {
        preferences.edit()
            .putInt("audio_repeat_mode", mode).apply();
    }

    public static void setSubtitleEnabled(boolean enabled) {
        preferences.edit()
            .putBoolean("subtitle_enable", enabled).apply();
    }

    public static void updateSubtitleEnabled(boolean enabled) {
        preferences.edit()
            .putBoolean("subtitle_enable", enabled).apply();
    }

    public static boolean getSubtitleEnabled() {
        return preferences.getBoolean("subtitle_enable", true);
    }

    public static boolean isSubtitleEnabled() {
        return preferences.getBoolean("subtitle_enable", true);
    }
}
