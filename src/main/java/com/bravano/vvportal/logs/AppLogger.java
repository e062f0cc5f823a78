/*
 * Logs one info line at start-up with the app version, app mode, SDK level and device model.
 */
package com.bravano.vvportal.logs;

import android.util.Log;

import com.bravano.vvportal.VVPApplication;

/** Writes a start line with the app and device facts that help reading later logs. */
public final class AppLogger {
    private static final String TAG = "VVPortal";

    private AppLogger() {
    }

    public static void init() {
        String version = com.bravano.vvportal.config.AppVersion.versionName;
        // Mode is -1 while the application instance is not set, so init can run before it without
        // failing.
        int mode = VVPApplication.instance != null ? VVPApplication.instance.appInfo.appMode : -1;
        Log.i(TAG, "start: version=" + version + " mode=" + mode
                + " sdk=" + android.os.Build.VERSION.SDK_INT + " device=" + android.os.Build.MODEL);
    }
}
