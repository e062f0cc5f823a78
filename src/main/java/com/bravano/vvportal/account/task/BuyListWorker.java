/*
 * Runs two server fetches on the application's secondary executor and reports each outcome as a
 * broadcast whose action names the request and its result. Each task opens the shared database
 * before the loader call and closes it in a finally block, so the open is paired with a close
 * whether the call returns a code or throws. A loader result of 1 counts as success; any other
 * code and any exception both lead to the failure action. Page data success also sends an
 * item-list update broadcast.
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

public class BuyListWorker {
    /**
     * The tag and delta go unchanged to the loader; the method returns at once and the outcome
     * arrives only as a get_buy_list_success or get_buy_list_fail broadcast.
     */
    public static void requestBuyList(final String tag, final int delta) {
        VVPApplication.instance.cachedExecutorSecondary.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection connection = DatabaseManager.getInstance().openDatabase();
                try {
                    int resultCode = ApiDataLoader.getBuyList(connection, tag, delta);
                    // Only code 1 is success, so a code of 0 or 2 sends the same failure action as
                    // a thrown exception.
                    if (resultCode == 1) {
                        notifySuccess("get_buy_list_success");
                    } else {
                        notifyFailure("get_buy_list_fail");
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    notifyFailure("get_buy_list_fail");
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Both notify helpers send a bare Intent carrying only the action, with no extras.
     */
    static void notifySuccess(String action) {
        dispatchAction(action);
    }

    static void notifyFailure(String action) {
        sendAction(action);
    }

    private static void sendAction(String action) {
        BroadcastSender.sendBroadcast(new Intent(action));
    }

    private static void dispatchAction(String action) {
        BroadcastSender.sendBroadcast(new Intent(action));
    }

    public static void requestPageData(final String pageIndex) {
        VVPApplication.instance.cachedExecutorSecondary.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection connection = DatabaseManager.getInstance().openDatabase();
                // Both the main and the resource database are opened, and both are closed in
                // finally.
                ResourceDatabaseConnection resourceConnection = ResourceDatabaseManager.getInstance().openDatabase();
                try {
                    // the first value of the result pair is the result code
                    int resultCode = ApiDataLoader.getPageData(connection, resourceConnection, pageIndex, 8,
                            5, 1542691681, 0, "").first;
                    if (resultCode == 1) {
                        notifySuccess("get_page_data_success");
                        // Sent after the success action, so the update follows the page data
                        // success broadcast.
                        BroadcastSender.sendUpdateItemList();
                    } else {
                        notifyFailure("get_page_data_fail");
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    notifyFailure("get_page_data_fail");
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                    ResourceDatabaseManager.getInstance().closeDatabase();
                }
            }
        });
    }
}
