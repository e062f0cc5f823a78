/*
 * Runs the step after login, registration, account binding and password change on the shared
 * secondary executor, handing each server response and its headers to the matching ApiDataLoader
 * method. Every task opens the main database, passes that connection to the loader, and closes it
 * in a finally block, so the close happens whether the loader returns or throws. The outcome goes
 * back to subscribers as a result event on the default EventBus. When the loader throws, the error
 * is logged and the event carries 0 in place of the loader's code.
 */
package com.bravano.vvportal.account.task;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.login.event.BindResultEvent;
import com.bravano.vvportal.login.event.LoginResultEvent;
import com.bravano.vvportal.login.event.PasswordResultEvent;
import com.bravano.vvportal.login.event.RegisterResultEvent;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ApiDataLoader;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LoginTaskRunner {

    /**
     * isMobile is never given to the loader. It is only copied into the LoginResultEvent, on
     * success and on failure alike, so the subscriber can tell the two kinds of request apart.
     */
    public static void postLoginResult(final boolean isMobile, final String response, final Map<String, String> headers) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection connection = DatabaseManager.getInstance().openDatabase();
            try {
                // The loader's int return goes into the event unchanged. 0 is the value the catch
                // branch sends, so a subscriber cannot tell a loader that returned 0 from one that
                // threw.
                int result = ApiDataLoader.login(connection, response, headers);
                EventBus.getDefault().post(new LoginResultEvent(result, isMobile));
            } catch (Exception e) {
                ErrorLogger.logError(e);
                EventBus.getDefault().post(new LoginResultEvent(0, isMobile));
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public static void postRegisterResult(final String response, final Map<String, String> headers) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection connection = DatabaseManager.getInstance().openDatabase();
            try {
                int result = ApiDataLoader.register(connection, response, headers);
                EventBus.getDefault().post(new RegisterResultEvent(result));
            } catch (Exception e) {
                // Here the event is posted before the error is logged, while the other three tasks
                // log first. Either way the subscriber receives 0.
                EventBus.getDefault().post(new RegisterResultEvent(0));
                ErrorLogger.logError(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public static void postBindResult(final String response, final Map<String, String> headers) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection connection = DatabaseManager.getInstance().openDatabase();
            try {
                int result = ApiDataLoader.bind(connection, response, headers);
                EventBus.getDefault().post(new BindResultEvent(result));
            } catch (Exception e) {
                ErrorLogger.logError(e);
                EventBus.getDefault().post(new BindResultEvent(0));
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public static void postPasswordResult(final String response, final Map<String, String> headers) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection connection = DatabaseManager.getInstance().openDatabase();
            try {
                int result = ApiDataLoader.changePassword(connection, response, headers);
                EventBus.getDefault().post(new PasswordResultEvent(result));
            } catch (Exception e) {
                ErrorLogger.logError(e);
                EventBus.getDefault().post(new PasswordResultEvent(0));
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

}
