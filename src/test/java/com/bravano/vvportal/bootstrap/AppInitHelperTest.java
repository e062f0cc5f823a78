/*
 * Checks that each app-initialisation step, from app info and token to the guest member and
 * statistic settings, ends in its success or fail broadcast. The caller's id is appended to each
 * action, so the receivers listen for names ending in 7 or 8. Steps run in order within one test,
 * and next counts the broadcasts cumulatively. Local resource answers are checked through the
 * events posted on the event bus, and resolveRole is checked directly.
 */
package com.bravano.vvportal.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.StatisticDatabase;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.event.LocalResourceEvent;
import com.bravano.vvportal.event.LocalResourceFailEvent;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.statistic.data.StatisticRecord;

import org.junit.Test;

import java.util.List;

/** Each registration flow ends in its broadcast or event, with the caller's id. */
public class AppInitHelperTest extends AppTest {

    /**
     * count is cumulative for the receiver list, so each step is expected to add exactly one
     * broadcast before the next index is read.
     */
    private Intent next(List<Intent> received, int count) {
        await("broadcast " + count, () -> received.size() >= count);
        return received.get(count - 1);
    }

    @Test
    public void registrationStepsEndInTheirSuccessBroadcasts() throws Exception {
        List<Intent> received = receive("app_get_app_info_success7", "APP_INIT_TOKEN_SUCCESS7", "APP_INIT_MEMBER_SUCCESS7");
        // The app-info step also switches on book-store mode and marks the app as enabled.
        AppInitHelper.startInit("tag", "7");
        assertEquals("app_get_app_info_success7", next(received, 1).getAction());
        assertTrue(AppModeChecker.isBookStoreMode());
        assertTrue(AppPrefs.isAppEnable());

        AppInitHelper.startInitWithTokens("tag", System.currentTimeMillis(), "7");
        assertEquals("APP_INIT_TOKEN_SUCCESS7", next(received, 2).getAction());
        assertNotNull(app.appInfo.token);

        DbConnection db = DatabaseManager.getInstance().openDatabase();
        // With the last flag true the call returns false and sends the member-success broadcast,
        // which creates a guest user.
        assertFalse(AppInitHelper.loadCachedAppState(db, "tag", "7", true));
        assertEquals("APP_INIT_MEMBER_SUCCESS7", next(received, 3).getAction());
        int guestId = app.userInfo.userId;
        app.userInfo = null;
        // With a null user and the flag false it returns true and restores the same guest id from
        // the database, without broadcasting.
        assertTrue(AppInitHelper.loadCachedAppState(db, null, null, false));
        DatabaseManager.getInstance().closeDatabase();
        assertEquals(guestId, app.userInfo.userId);

        // requestAppInfo asks again, whatever the time of the last fetch.
        AppInitHelper.requestAppInfo("tag", "7");
        assertEquals("app_get_app_info_success7", next(received, 4).getAction());

        app.statisticSetting = null;
        // The cache is loaded on the executor and the call waits for it. await then covers any
        // further work until both the type 1 and type 2 settings are filled.
        app.cachedExecutor.submit(VVPApplication::loadStatisticCache).get();
        await("the statistic settings", () -> app.statisticSetting != null && app.statisticSettingSecond != null);
        assertEquals(1, app.statisticSetting.type);
        assertEquals(2, app.statisticSettingSecond.type);
        // An expired record is asked for again.
        StatisticRecord expired = new StatisticRecord();
        expired.type = 1;
        // expireTime is in seconds, and this value lies one second in the past.
        expired.expireTime = System.currentTimeMillis() / 1000 - 1;
        app.cachedExecutor.submit(() -> StatisticDatabase.getInstance(app).statisticDao().insert(expired)).get();
        app.statisticSetting = null;
        app.cachedExecutor.submit(VVPApplication::loadStatisticCache).get();
        // The expired record leads to a new setting whose expiry lies in the future.
        await("the renewed setting", () -> app.statisticSetting != null
                && app.statisticSetting.expireTime > System.currentTimeMillis() / 1000);

        AppInitHelper.postLocalResource("{\"code\":1,\"data\":\"res/logo.png\"}");
        // A code 1 answer has its relative path joined to baseUrl with a '/'.
        assertEquals(app.appInfo.baseUrl + "/res/logo.png", awaitEvent(LocalResourceEvent.class).url);
    }

    @Test
    public void failuresEndInTheirFailBroadcasts() throws Exception {
        List<Intent> received = receive("app_get_app_info_fail8", "APP_INIT_NET_FAIL8", "APP_INIT_SERVER_FAIL8");
        // Within an hour of the last fetch nothing is asked.
        AppPrefs.setGetAppInfoTime(System.currentTimeMillis() / 1000L - 3000);
        AppInitHelper.startInit("tag", "8");
        assertEquals("app_get_app_info_fail8", next(received, 1).getAction());
        // The failed app-info step leaves the app disabled.
        assertFalse(AppPrefs.isAppEnable());

        // A token the server never issued: the guest request is refused.
        app.appInfo.token = "forged.token";
        DbConnection db = DatabaseManager.getInstance().openDatabase();
        AppInitHelper.loadCachedAppState(db, "tag", "8", true);
        assertEquals("APP_INIT_SERVER_FAIL8", next(received, 2).getAction());
        // A refused guest request leaves no user set.
        assertNull(app.userInfo);

        goOffline();
        AppInitHelper.startInitWithTokens("tag", 1L, "8");
        assertEquals("APP_INIT_NET_FAIL8", next(received, 3).getAction());
        // Offline, the cached-state step also ends in the net-fail action.
        AppInitHelper.loadCachedAppState(db, "tag", "8", true);
        assertEquals("APP_INIT_NET_FAIL8", next(received, 4).getAction());
        DatabaseManager.getInstance().closeDatabase();
        // With the last-fetch time at 0 the hour gate is cleared, so this failure comes from being
        // offline.
        AppPrefs.setGetAppInfoTime(0);
        AppInitHelper.startInit("tag", "8");
        assertEquals("app_get_app_info_fail8", next(received, 5).getAction());

        // A malformed answer.
        AppInitHelper.postLocalResource("<html>busy</html>");
        // An answer that is not JSON posts a fail event with code -1.
        assertEquals(-1, awaitEvent(LocalResourceFailEvent.class).code);
    }

    @Test
    public void roleThreeOnViewZeroBecomesFive() {
        // Role 3 with view 0 becomes 5. With view 1 it stays 3, and other roles with view 0 are
        // unchanged.
        assertEquals(5, AppInitHelper.resolveRole(3, 0));
        assertEquals(3, AppInitHelper.resolveRole(3, 1));
        assertEquals(4, AppInitHelper.resolveRole(4, 0));
    }
}
