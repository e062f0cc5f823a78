/*
 * Fetches extra data on the secondary executor and broadcasts it, appending the caller's suffix to
 * the action so each receiver can listen for its own more_success or more_fail. Both databases are
 * opened before the loader call and closed in finally, the resource one first.
 */
package com.bravano.vvportal.account.task;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ApiDataLoader;

import java.io.Serializable;

public class MoreDataWorker {
    static void notifyMoreFail(final int errorCode, final String suffix) {
        sendMoreFail(errorCode, suffix);
    }

    public static void loadMoreData(final String suffix, final String moreTagList) {
        VVPApplication.instance.cachedExecutorSecondary.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection connection = DatabaseManager.getInstance().openDatabase();
                ResourceDatabaseConnection resourceConnection = ResourceDatabaseManager.getInstance().openDatabase();
                try {
                    // No result code is checked: any return counts as success, and only an
                    // exception leads to more_fail with error code 0.
                    Object moreData = ApiDataLoader.getMoreData(connection, resourceConnection, moreTagList);
                    sendMoreSuccess(moreData, suffix);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    notifyMoreFail(0, suffix);
                } finally {
                    ResourceDatabaseManager.getInstance().closeDatabase();
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        });
    }

    private static void sendMoreFail(int errorCode, String suffix) {
        Intent intent = new Intent("more_fail" + suffix);
        intent.putExtra("KEY_WORKER_ERROR_CODE", errorCode);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void sendMoreSuccess(Object data, String suffix) {
        Intent intent = new Intent("more_success" + suffix);
        // A returned object that is not Serializable throws ClassCastException here, inside the
        // try, so it ends in the failure broadcast instead.
        intent.putExtra("KEY_WORKER_DATA", (Serializable) data);
        BroadcastSender.sendBroadcast(intent);
    }
}
