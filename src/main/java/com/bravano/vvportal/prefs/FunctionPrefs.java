/*
 * Stores a set of numbered values in their own SharedPreferences file, keyed by the digit strings
 * "2" to "12". Keys "9" to "12" are read back as two id-and-text pairs and written together by
 * saveSlotPairs. Keys "7" and "8" are only read here, and the rest have a getter and a setter
 * each.
 */
package com.bravano.vvportal.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.bravano.vvportal.VVPApplication;

public class FunctionPrefs {

    private static final SharedPreferences preferences =
        VVPApplication.instance.getSharedPreferences("com.bravano.vvportal.function",
            Context.MODE_PRIVATE);

    /**
     * Each key must always be written with the type its getter reads. SharedPreferences throws
     * ClassCastException if, for example, "3" held an int but was read with getLong.
     */
    public static boolean isSlotSeven() {
        return preferences.getBoolean("7", false);
    }

    public static int getSlotTwo() {
        return preferences.getInt("2", 0);
    }

    public static void setSlotTwo(int i) {
        preferences.edit().putInt("2", i).apply();
    }

    public static int getSlotFour() {
        return preferences.getInt("4", 0);
    }

    public static void setSlotFour(int i) {
        preferences.edit().putInt("4", i).apply();
    }

    public static int getSlotFive() {
        return preferences.getInt("5", 0);
    }

    public static void setSlotFive(int i) {
        preferences.edit().putInt("5", i).apply();
    }

    public static long getSlotThree() {
        return preferences.getLong("3", 0);
    }

    public static void setSlotThree(long i) {
        preferences.edit().putLong("3", i).apply();
    }

    public static long getSlotSix() {
        return preferences.getLong("6", 0);
    }

    public static void setSlotSix(long i) {
        preferences.edit().putLong("6", i).apply();
    }

    /**
     * Pairs key "9" with key "10", and both pair getters return (-1, "") when nothing has been
     * saved.
     */
    public static Pair<Integer, String> getSlotNinePair() {
        return new Pair<>(preferences.getInt("9", -1), preferences.getString("10", ""));
    }

    public static Pair<Integer, String> getSlotElevenPair() {
        return new Pair<>(preferences.getInt("11", -1), preferences.getString("12", ""));
    }

    /**
     * All four keys go in one edit, so the two pairs are committed together.
     */
    public static void saveSlotPairs(int firstId, String firstText, int secondId, String secondText) {
        preferences.edit()
            .putInt("9", firstId)
            .putString("10", firstText)
            .putInt("11", secondId)
            .putString("12", secondText)
            .apply();
    }

    public static int getSlotEight() {
        // Defaults to 100 when unset.
        return preferences.getInt("8", 100);
    }
}
