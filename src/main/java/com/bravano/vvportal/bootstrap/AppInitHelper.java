/*
 * Runs app start-up against the server: requesting an init token, app info, stat config and member
 * info, each on the shared secondary executor. Outcomes go out as broadcasts whose action is a
 * fixed prefix followed by the caller's id, so listeners can tell calls apart. No network callback
 * parses anything itself. It hands the response to a new task on the same executor, which opens
 * the main database, parses and stores through ApiDataLoader, and closes the database in finally,
 * so every open has a close. Parsed sessions land in shared fields on the application instance,
 * while local-resource results are posted as EventBus events instead of broadcasts.
 */
package com.bravano.vvportal.bootstrap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.qr.UserSession;
import com.bravano.vvportal.database.dao.main.UserSessionDao;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.event.LocalResourceEvent;
import com.bravano.vvportal.event.LocalResourceFailEvent;
import com.bravano.vvportal.network.ServerApi;
import com.bravano.vvportal.network.ApiDataLoader;
import com.bravano.vvportal.network.ApiCallback;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.helper.CacheKeyUtils;

import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public final class AppInitHelper {

    /**
     * Maps role 3 to 5 only when currentView is 0; e.g. (3, 0) gives 5, while (3, 1) gives 3 and
     * (2, 0) gives 2.
     */
    public static int resolveRole(int role, int currentView) {
        if (AppModeChecker.isMode3(role) && 0 == currentView)
            return 5;
        else
            return role;
    }

    /**
     * Each value is package name + random UUID + current millis, and deviceToken also gets a fixed suffix.
     * Both are then hashed, so every call yields fresh values. Nothing is sent, and no broadcast
     * goes out, if tag or id is null.
     */
    public static void startInitWithTokens(final String tag, final long ts, final String id) {
        String oldToken = VVPApplication.instance.getPackageName() + UUID.randomUUID().toString() + System.currentTimeMillis();
        String deviceToken = VVPApplication.instance.getPackageName() + UUID.randomUUID().toString() + System.currentTimeMillis() + "1542691681";

        oldToken = CacheKeyUtils.hash(oldToken);
        deviceToken = CacheKeyUtils.hash(deviceToken);

        // The request runs later on the secondary executor, so this method returns before any
        // token broadcast is sent.
        if (tag != null && id != null)
            requestInitToken(tag, oldToken, deviceToken, String.valueOf(ts), id);
    }

    public static void startInit(String tag, String id) {
        // Offline goes straight to the app-info fail broadcast, which sendGetAppInfoFail only
        // sends for a non-empty id, so a caller with a null or empty id hears nothing.
        if (!ServerApi.isNetworkConnected()) {
            sendGetAppInfoFail(id);
            return;
        }

        long time = AppPrefs.getGetAppInfoTime();
        // Millis are divided by 1000 before subtracting, so the stored time must be in seconds.
        // E.g. saved 1000 s ago gives 1000 < 3600 and a fail broadcast with no request; saved 4000
        // s ago triggers requestAppInfo.
        if (System.currentTimeMillis() / 1000L - time < 3600L) {
            sendGetAppInfoFail(id);
        } else {
            requestAppInfo(tag, id);
        }

    }

    /**
     * Returns true only when a cached session was loaded. On first init with tag and id present,
     * the cache is skipped and member info is requested. Slot 0 is preferred for userInfo, while
     * slot 1 always becomes userInfoSecond, even when null.
     */
    public static boolean loadCachedAppState(DbConnection db, String tag, String id, boolean isFirstInit) {
        if (isFirstInit && tag != null && id != null) {
            requestMemberInfo(tag, id);
            return false;
        } else {
            // Slots 0 and 1 are read directly, so the DAO must return an array of at least two
            // entries.
            UserSession[] userInfoArr = UserSessionDao.getInstance().loadSessions(db);
            if (userInfoArr[0] == null && userInfoArr[1] == null) {
                if (tag != null && id != null) {
                    requestMemberInfo(tag, id);
                }
                return false;
            } else {
                // E.g. slots [null, B] give userInfo B and userInfoSecond B; slots [A, null] give
                // userInfo A and userInfoSecond null.
                VVPApplication.instance.userInfo = userInfoArr[0] != null ? userInfoArr[0] : userInfoArr[1];
                VVPApplication.instance.userInfoSecond = userInfoArr[1];

                return true;
            }
        }
    }

    private static void requestInitToken(String tag, String oldToken, String deviceToken, String ts, String id) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            try {
                // Connectivity is checked inside the task, so it reflects the state when the task
                // runs. An exception while starting the call is logged and reported as a network
                // failure.
                if (ServerApi.isNetworkConnected()) {
                    // setToken takes the tokens as (deviceToken, oldToken), but
                    // handleTokenResponse takes them as (oldToken, deviceToken); keep both orders
                    // in step when changing either signature.
                    ServerApi.setToken(deviceToken, oldToken, tag, new ApiCallback() {
                        @Override
                        public void onSuccess(String response, Map<String, String> headers) {
                            handleTokenResponse(headers, response, oldToken, deviceToken, ts, id);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            ErrorLogger.log(throwable);
                            sendNetInitFailIntent(id);
                        }
                    });
                } else {
                    sendNetInitFailIntent(id);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                sendNetInitFailIntent(id);
            }
        });
    }

    private static void handleTokenResponse(Map<String, String> headers, String response, String oldToken, String deviceToken, String ts, String id) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection db = DatabaseManager.getInstance().openDatabase();
            try {
                int re = ApiDataLoader.parseToken(db, headers, response, oldToken, deviceToken, ts);
                // Only a parse result of 1 is success; any other code or an exception sends the
                // server-fail broadcast. The preference is written before the success broadcast,
                // so listeners reacting to it see the flag already set.
                if (re == 1) {
                    AppPrefs.setNotVersion22(true);
                    sendTokenSuccess(id);
                } else
                    sendServerInitFail(id);
            } catch (Exception e) {
                ErrorLogger.log(e);
                sendServerInitFail(id);
            } finally {
                // Runs even when parsing throws, keeping each openDatabase paired with one
                // closeDatabase.
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    private static void handleInfoResponse(String response, String id, Map<String, String> headers) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection db = DatabaseManager.getInstance().openDatabase();
            try {
                // Unlike the token path, a parse failure here yields the app-info fail broadcast,
                // not the server-fail one.
                if (ApiDataLoader.parseAppInfo(db, response, headers).isSuccess()) {
                    sendGetAppInfoSuccess(id);
                } else
                    sendGetAppInfoFail(id);
            } catch (Exception e) {
                ErrorLogger.log(e);
                sendGetAppInfoFail(id);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public static void postLocalResource(String response) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection db = DatabaseManager.getInstance().openDatabase();
            try {
                String path = ApiDataLoader.parseLocalResource(db, response);
                // The path is joined to appInfo.baseUrl with a single slash, e.g. base "h" and
                // path "x/y" give "h/x/y". A null or empty path, or any exception, posts
                // LocalResourceFailEvent(-1) instead.
                if (!TextUtils.isEmpty(path))
                    EventBus.getDefault().post(new LocalResourceEvent(VVPApplication.instance.appInfo.baseUrl + "/" + path));
                else
                    EventBus.getDefault().post(new LocalResourceFailEvent(-1));
            } catch (Exception e) {
                EventBus.getDefault().post(new LocalResourceFailEvent(-1));
                ErrorLogger.log(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    private static void requestMemberInfo(String tag, String id) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            try {
                if (ServerApi.isNetworkConnected()) {
                    // Same shape as requestInitToken: callback errors, offline state and
                    // exceptions while starting the call all send the net-fail broadcast.
                    ServerApi.getGuestUserId(tag, new ApiCallback() {
                        @Override
                        public void onSuccess(String response, Map<String, String> headers) {
                            handleMemberResponse(response, id, headers);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            ErrorLogger.log(throwable);
                            sendNetInitFailIntent(id);
                        }
                    });
                } else
                    sendNetInitFailIntent(id);
            } catch (Exception e) {
                ErrorLogger.log(e);
                sendNetInitFailIntent(id);
            }

        });
    }

    private static void handleMemberResponse(String response, String id, Map<String, String> headers) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection db = DatabaseManager.getInstance().openDatabase();
            try {
                VVPApplication.instance.userInfo = ApiDataLoader.parseMemberInfo(db, response, headers);
                // Both fields get the same parsed object, unlike loadCachedAppState, where they
                // can differ. A null parse leaves both null and sends server-fail.
                VVPApplication.instance.userInfoSecond = VVPApplication.instance.userInfo;
                if (VVPApplication.instance.userInfo == null) {
                    sendServerInitFail(id);
                } else {
                    sendMemberSuccess(id);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                sendServerInitFail(id);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    private static void sendGetAppInfoFail(String id) {
        // Only the two app-info senders skip empty ids. The four APP_INIT senders below always
        // broadcast, and a null id is concatenated as the text "null".
        if (!TextUtils.isEmpty(id)) {
            BroadcastSender.sendBroadcast(new Intent("app_get_app_info_fail" + id));
        }
    }

    /**
     * The lint suppression covers the ignored return value of subscribe below.
     */
    @SuppressLint("CheckResult")
    public static void requestAppInfo(final String tag, final String id) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            try {
                // Errors reported to this callback send the app-info fail broadcast directly.
                ServerApi.getAppInfo(tag, new ApiCallback() {
                    @Override
                    public void onSuccess(String response, Map<String, String> headers) {
                        handleInfoResponse(response, id, headers);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        sendGetAppInfoFail(id);
                    }
                });
            } catch (Exception e) {
                ErrorLogger.log(e);
                sendGetAppInfoFail(id);
            }
        });

        // The stat-config fetch is a separate task; its outcome never affects the app-info
        // broadcasts.
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            try {
                ServerApi.getStatConfig()
                        .subscribe( (pair, throwable) -> {
                            // The callback receives either a result or an error. Only a non-null
                            // result is saved, and errors are dropped without logging.
                            if (pair != null) {
                                ApiDataLoader.saveStatConfig(pair);
                            }
                        });
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        });
    }

    private static void sendGetAppInfoSuccess(String id) {
        if (!TextUtils.isEmpty(id)) {
            BroadcastSender.sendBroadcast(new Intent("app_get_app_info_success" + id));
        }
    }

    private static void sendNetInitFailIntent(String id) {
        BroadcastSender.sendBroadcast(new Intent("APP_INIT_NET_FAIL" + id));
    }

    private static void sendServerInitFail(String id) {
        BroadcastSender.sendBroadcast(new Intent("APP_INIT_SERVER_FAIL" + id));
    }

    private static void sendTokenSuccess(String id) {
        BroadcastSender.sendBroadcast(new Intent("APP_INIT_TOKEN_SUCCESS" + id));
    }

    private static void sendMemberSuccess(String id) {
        BroadcastSender.sendBroadcast(new Intent("APP_INIT_MEMBER_SUCCESS" + id));
    }
}
