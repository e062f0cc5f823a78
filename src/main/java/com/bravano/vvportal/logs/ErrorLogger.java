/*
 * Sends messages and throwables to Android's log under one tag, at debug, warning or error level.
 * It also installs an uncaught-exception handler that logs before passing the error on.
 */
package com.bravano.vvportal.logs;

import android.util.Log;

/** The app's one place for logging messages and caught errors. */
public final class ErrorLogger {
    private static final String TAG = "VVPortal";
    private static volatile boolean initialized;

    private ErrorLogger() {
    }

    /** Logs any error that no thread catches before the default handler ends the process. */
    public static synchronized void init() {
        // The flag makes repeated calls do nothing; without it each call would wrap the handler
        // again and log every crash several times.
        if (initialized) return;
        initialized = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e(TAG, "uncaught in " + thread.getName(), throwable);
            // Passing on to the previous handler keeps its behaviour; when there was none, the
            // error is only logged.
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(Throwable throwable) {
        Log.w(TAG, String.valueOf(throwable), throwable);
    }

    public static void logError(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
