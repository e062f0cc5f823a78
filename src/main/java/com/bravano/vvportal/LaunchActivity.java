/*
 * Sends the launcher straight to the home screen, or drives registration as a small state machine
 * keyed by broadcast action. Every action carries a per-launch id as a suffix, so only this
 * instance's broadcasts match its filter. Each success starts the next AppInitHelper call, and any
 * failure goes straight to openHome. openHome unregisters the receiver, starts the intent that the
 * application fills in, and finishes.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bravano.vvportal.bootstrap.AppInitHelper;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.prefs.AppPrefs;

/**
 * The launcher entry. Until the app is registered and has a user it runs AppInitHelper's
 * registration, each step on the broadcast of the one before (app info, token, guest member), then
 * opens the home screen that the application picks for its mode; a failed step opens it as it is.
 */
public class LaunchActivity extends Activity {
    /**
     * Launch time in milliseconds as a string. It is appended to every action and passed to
     * AppInitHelper, so the replies carry it back.
     */
    private final String id = String.valueOf(System.currentTimeMillis());
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppPrefs.isAppEnable() && VVPApplication.instance.userInfo != null) {
            openHome();
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the id suffix by its length. With a 13-digit id, APP_INIT_NET_FAIL plus
                // the id loses its last 13 characters and becomes APP_INIT_NET_FAIL again, which
                // the switch can match.
                onInitStep(intent.getAction().substring(0, intent.getAction().length() - id.length()));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"app_get_app_info_success", "APP_INIT_TOKEN_SUCCESS", "APP_INIT_MEMBER_SUCCESS",
                "app_get_app_info_fail", "APP_INIT_NET_FAIL", "APP_INIT_SERVER_FAIL"}) {
            // Registers the same six actions that onInitStep handles, each with the id appended.
            filter.addAction(action + id);
        }
        BroadcastSender.registerReceiver(receiver, filter);
        // A registered app that has no user goes on to the token and guest steps.
        if (AppPrefs.isAppEnable()) onInitStep("app_get_app_info_success");
        else AppInitHelper.startInit(id, id);
    }

    private void onInitStep(String step) {
        switch (step) {
            case "app_get_app_info_success":
                AppInitHelper.startInitWithTokens(id, System.currentTimeMillis(), id);
                break;
            case "APP_INIT_TOKEN_SUCCESS":
                if (VVPApplication.instance.userInfo == null) {
                    AppInitHelper.loadCachedAppState(DatabaseManager.getInstance().openDatabase(), id, id, true);
                    // Closed right after the call, so it pairs with the openDatabase above.
                    DatabaseManager.getInstance().closeDatabase();
                    break;
                }
                // With a stored user, the start goes on as after the guest member.
            case "APP_INIT_MEMBER_SUCCESS":
                VVPApplication.instance.cachedExecutor.execute(() -> {
                    try {
                        VVPApplication.loadStatisticCache();
                    } finally {
                        // In finally, so the home screen opens even when loading the statistic
                        // cache throws; runOnUiThread moves openHome from the executor thread to
                        // the main thread.
                        runOnUiThread(this::openHome);
                    }
                });
                break;
            default:
                // Reached by the three fail actions, so a failed step still leaves the launcher.
                openHome();
        }
    }

    private void openHome() {
        // Unregistered before leaving, so replies that arrive later do not reach a finished
        // activity.
        BroadcastSender.unregisterReceiver(receiver);
        Intent intent = new Intent();
        VVPApplication.instance.resolveHomeIntent(intent);
        startActivity(intent);
        // Finished, so Back from the home screen does not return to the launcher.
        finish();
    }
}
