/*
 * Drives the launcher through fresh, repeat, failed and offline starts and checks which home
 * screen it opens. launch, restartApp, rewriteUrls and goOffline come from AppTest: a restart
 * keeps stored preferences and sessions, so each test's first start sets up what its next start
 * reads. Home screens are built from the launcher's own intent and awaited until their texts
 * appear.
 */
package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.qr.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * The launcher registers the app through AppInitHelper and opens the home screen that
 * resolveHomeIntent picks, which shows its data.
 */
public class StartTest extends AppTest {

    @Test
    public void freshInstallRegistersAGuestAndOpensTheStore() throws Exception {
        // A first start registers the app and returns the intent of the home it opens.
        Intent home = launch();
        assertEquals(BookStoreActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(AppPrefs.isAppEnable());
        // The second stored session is the guest that the first start registered.
        UserSession guest = storedSessions()[1];
        assertTrue(guest.isVisitor());
        assertEquals(guest.userId, app.userInfo.userId);
        // The statistic settings arrive after the start, so they are awaited, not asserted.
        await("the statistic settings", () -> app.statisticSetting != null && app.statisticSettingSecond != null);
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, home).setup().get();
        // The store's set names come from the network, so the check waits until all three are
        // shown.
        await("the store's book sets", () -> texts(store).containsAll(List.of("童话书集", "课程书集", "精选")));

        // The next start finds the app registered and its user stored: home at once.
        restartApp();
        // After the restart the user is read back from storage, with no new registration.
        assertEquals(guest.userId, app.userInfo.userId);
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // With nothing left to register, the launcher finishes during setup itself, with no looper
        // idling.
        assertTrue(launcher.isFinishing());
        assertEquals(BookStoreActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOtherAppModesOpenTheirHomeWithItsData() throws Exception {
        launch();
        // App info sets the mode that the next start opens.
        AppPrefs.setAppTypeAndNotify(3);
        restartApp();
        // App type 3 makes the next start open the book set screen; type 9, below, the micro
        // library.
        Activity sets = home(BookSetActivity.class);
        await("the book sets", () -> texts(sets).containsAll(List.of("书集", "童话书集", "课程书集", "精选")));
        AppPrefs.setAppTypeAndNotify(9);
        restartApp();
        Activity microLib = home(MicroLibActivity.class);
        await("the micro library's books", () -> texts(microLib).containsAll(List.of("童话书集", "小王子", "格林童话", "绘画课")));
    }

    /**
     * Checks that the launch intent names the expected screen before building that screen from the
     * intent.
     */
    private static Activity home(Class<? extends Activity> type) {
        Intent intent = launch();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void aStartAfterAFailedGuestStepRegistersTheGuest() throws Exception {
        // The backend goes away after the app info: home opens registered, with no user.
        rewriteUrls(url -> url.contains("/app/info") ? url : url.replaceFirst("//[^/]+", "//127.0.0.1:1"));
        launch();
        assertTrue(AppPrefs.isAppEnable());
        // The app counts as enabled, yet no user is set.
        assertNull(app.userInfo);
        // The next start, within the hour of the app info, goes on to the token and the guest.
        restartApp();
        // The backend is not rewritten back, yet the start that follows completes the guest step.
        launch();
        assertTrue(app.userInfo.isVisitor());
    }

    @Test
    public void offlineStartOpensTheStoredHome() {
        goOffline();
        // Without network the launcher falls back to the stored home, the book set screen, and
        // neither enables the app nor sets a user.
        assertEquals(BookSetActivity.class.getName(), launch().getComponent().getClassName());
        assertFalse(AppPrefs.isAppEnable());
        assertNull(app.userInfo);
    }
}
