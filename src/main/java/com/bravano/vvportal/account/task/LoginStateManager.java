/*
 * Tracks and acts on the app's login state: parses a login response in the background and reports
 * it through EventBus, answers which loginMode the app is in, and on login or logout retries a
 * pending download and notifies listeners. The mode checks and handleLoginNotify read fields on
 * the VVPApplication singleton and return false or do nothing while it is null. requestLoginInfo
 * posts a LoginResultEvent with the parsed result, or a LoginFailEvent with 0 if parsing throws;
 * the database is closed in either case.
 */
package com.bravano.vvportal.account.task;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.download.DownloadController;
import com.bravano.vvportal.event.ViewerLoginEvent;
import com.bravano.vvportal.login.event.LoginFailEvent;
import com.bravano.vvportal.login.event.LoginResultEvent;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.event.MultimediaRefreshEvent;
import com.bravano.vvportal.network.ApiDataLoader;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LoginStateManager {
    /**
     * The event carries the parsed result plus the caller's ebook name and source group,
     * unchanged, so subscribers can resume what the login was for.
     */
    private static void postLoginResultEvent(int result, String ebookName, String sourceGroup) {
        LoginResultEvent event = new LoginResultEvent(result);
        event.ebookName = ebookName;
        event.sourceGroup = sourceGroup;
        EventBus.getDefault().post(event);
    }

    /**
     * Returns at once; parsing and all database access run on the secondary executor.
     */
    public static void requestLoginInfo(final Map<String, String> headers, final String response, final String ebookName, final String sourceGroup) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection connection = DatabaseManager.getInstance().openDatabase();
            try {
                int result = ApiDataLoader.parseLoginResult(connection, response, headers);
                postLoginResultEvent(result, ebookName, sourceGroup);
            } catch (Exception e) {
                ErrorLogger.logError(e);
                postLoginFailEvent();
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public static boolean hasStateThree() {
        return VVPApplication.instance != null && VVPApplication.instance.appInfo.loginMode == 3;
    }

    /**
     * True for any loginMode outside 1, 2 and 3, for example 0 or 4; false when the instance is
     * null.
     */
    public static boolean isStateNotOneTwoThree() {
        return VVPApplication.instance != null
                && (VVPApplication.instance.appInfo.loginMode != 3
                && VVPApplication.instance.appInfo.loginMode != 1
                && VVPApplication.instance.appInfo.loginMode != 2);
    }

    public static boolean isStateOne() {
        return VVPApplication.instance != null &&
                VVPApplication.instance.appInfo.loginMode == 1;
    }

    public static boolean isStateTwo() {
        return VVPApplication.instance != null &&
                VVPApplication.instance.appInfo.loginMode == 2;
    }

    private static void postLoginFailEvent() {
        LoginFailEvent event = new LoginFailEvent(0);
        EventBus.getDefault().post(event);
    }

    public static void handleLoginNotify() {
        if (VVPApplication.instance != null) {
            // The action is set below, and which one depends on viewerLoginPending.
            Intent intent = new Intent();
            // A positive pendingBookId is retried on both login and logout.
            if (VVPApplication.instance.pendingBookId > 0) {
                DownloadController.retryAsync(VVPApplication.instance.pendingBookId);
            }
            // viewerLoginPending picks the viewer or the global notice and is cleared on both paths; loggedInFromViewer ends
            // true only after a viewer login. The flags change before the broadcast goes out, so
            // receivers reading them see the new values.
            if (VVPApplication.instance.viewerLoginPending) {
                intent.setAction("viewer_login_notify");
                VVPApplication.instance.loggedInFromViewer = true;
                VVPApplication.instance.viewerLoginPending = false;
                EventBus.getDefault().post(new ViewerLoginEvent());
            } else {
                intent.setAction("global_login_notify");
                VVPApplication.instance.loggedInFromViewer = false;
                VVPApplication.instance.viewerLoginPending = false;
            }
            BroadcastSender.sendBroadcast(intent);
            // Posted on both paths, after the broadcast has been sent.
            EventBus.getDefault().post(new MultimediaRefreshEvent());
        }
    }

    /**
     * Unlike handleLoginNotify, the logout_success broadcast is sent even when the instance is
     * null; only the download retry needs it.
     */
    public static void handleLogoutSuccess() {
        if (VVPApplication.instance != null) {
            if (VVPApplication.instance.pendingBookId > 0) {
                DownloadController.retryAsync(VVPApplication.instance.pendingBookId);
            }
        }

        Intent intent = new Intent();
        intent.setAction("logout_success");
        BroadcastSender.sendBroadcast(intent);
    }
}
