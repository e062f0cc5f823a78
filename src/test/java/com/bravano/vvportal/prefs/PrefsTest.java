/*
 * Saves values through the five settings classes, restarts the app and reads them back. The app
 * config travels in ExerciseInfo's general-named fields, as the inline comments map them, and
 * order and tradingUrl are set after it is built. The theme is checked three times. It shows at
 * once after saving, reads 0 in the restarted app, and comes back only after notifyThemeChanged.
 */
package com.bravano.vvportal.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.util.Pair;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.exercise.ExerciseInfo;

import android.content.Intent;

import org.junit.Test;

/**
 * Each settings class keeps what it is given across a restart of the app; the app config
 * that the server sends as an ExerciseInfo picks the home screen of the next start.
 */
public class PrefsTest extends AppTest {

    @Test
    public void settingsStayAcrossARestart() throws Exception {
        // Positional arguments: only the annotated ones, the two version strings and the feedback
        // URL carry values read back below.
        ExerciseInfo config = new ExerciseInfo(0L, 0, null, 0, 0, 0, 0,
                1, // index: the app type
                "", "",
                2, // duration: the login page state
                0, "2.30.0", "2.28.0", 0, "http://127.0.0.1/app.apk", 0, "", 0, 0, 0, 0, 0, "", 0, null,
                2, // mode: the web open status
                "", 0, "", null, null, null, "", 0, null, 0, 0, 0, 0, "", "", "",
                9, // type: the statistics post count
                "http://127.0.0.1/feedback", null);
        // Set after construction; it comes back from getRelOtherCompanyId.
        config.order = 31;
        config.tradingUrl = "http://127.0.0.1/trading";
        AppPrefs.saveAppConfig(config);
        EpubPrefs.setFontSize(22);
        // 5,000,000,000 is beyond int range, so this shows the slot keeps a full long.
        FunctionPrefs.setSlotThree(5_000_000_000L);
        // Two pairs go in, (4, "four") and (6, "six"); the slot eleven pair read back is the
        // second one.
        FunctionPrefs.saveSlotPairs(4, "four", 6, "six");
        MultimediaPrefs.setSubtitleEnabled(false);
        ThemePrefs.saveTheme(Color.RED, "http://127.0.0.1/login.png");
        assertEquals(Color.RED, app.themeColors.backgroundColor);

        restartApp();
        assertEquals(1, app.appInfo.appMode);
        Intent home = new Intent();
        // resolveHomeIntent fills in the target component: app type 1 leads to BookStoreActivity.
        app.resolveHomeIntent(home);
        assertEquals(BookStoreActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(2, AppPrefs.getLoginPageState());
        assertEquals("2.30.0", AppPrefs.getForceUpdateVersion());
        assertEquals(9, AppPrefs.getStatPostCount());
        assertEquals("http://127.0.0.1/trading", AppPrefs.getTradingUrl());
        assertEquals(31, AppPrefs.getRelOtherCompanyId());
        assertEquals(2, AppPrefs.getCategoryType());
        assertEquals(22, EpubPrefs.getFontSize());
        assertEquals(5_000_000_000L, FunctionPrefs.getSlotThree());
        assertEquals(Pair.create(6, "six"), FunctionPrefs.getSlotElevenPair());
        assertFalse(MultimediaPrefs.isSubtitleEnabled());
        // The saved theme is not applied on start; it stays 0 until notifyThemeChanged loads it.
        assertEquals(0, app.themeColors.backgroundColor);
        ThemePrefs.notifyThemeChanged();
        assertEquals(Color.RED, app.themeColors.backgroundColor);
        assertEquals("http://127.0.0.1/login.png", app.themeColors.loginCoverUrl);
    }
}
