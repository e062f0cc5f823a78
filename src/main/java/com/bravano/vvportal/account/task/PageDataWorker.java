/*
 * Loads one page of a column in the background through a lazily created singleton and reports the
 * outcome with page_data_success or page_data_fail broadcasts. A non-empty tag is appended to the
 * action so callers can tell their requests apart; an empty or null tag gives the bare action. On
 * success a second broadcast reports the updated column id.
 */
package com.bravano.vvportal.account.task;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ApiDataLoader;

public class PageDataWorker {

    private PageDataWorker(){}

    /**
     * INSTANCE is created the first time getInstance loads Holder, and class initialisation in the
     * JVM makes that creation happen once even across threads.
     */
    private static class Holder {
        private static final PageDataWorker INSTANCE = new PageDataWorker();
    }

    public static PageDataWorker getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * For example, tag "_home" gives "page_data_fail_home", while "" or null gives
     * "page_data_fail"; both calls in this class pass error code 0.
     */
    private void sendPageDataFail(int errorCode, String tag) {
        Intent intent;
        if (!TextUtils.isEmpty(tag)) {
            intent = new Intent("page_data_fail" + tag);
        } else {
            intent = new Intent("page_data_fail");
        }
        intent.putExtra("KEY_WORKER_ERROR_CODE", errorCode);
        BroadcastSender.sendBroadcast(intent);
    }

    private void sendPageDataSuccess(String tag) {
        Intent intent;
        if (!TextUtils.isEmpty(tag)) {
            intent = new Intent("page_data_success" + tag);
        } else {
            intent = new Intent("page_data_success");
        }
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Unlike BuyListWorker.requestPageData, the tab, column id and column index come from the
     * caller; the last two loader arguments stay fixed at 0 and "".
     */
    public void loadPageData(final String pageIndex, final int tab,
                             final int columnId, final int columnIndex, final String tag) {
        VVPApplication.instance.cachedExecutorSecondary.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection connection = DatabaseManager.getInstance().openDatabase();
                ResourceDatabaseConnection resourceConnection = ResourceDatabaseManager.getInstance().openDatabase();
                try {
                    // the first value of the result pair is the result code
                    int resultCode = ApiDataLoader.getPageData(connection, resourceConnection, pageIndex, tab
                            , columnId, columnIndex, 0, "").first;

                    if (resultCode == 1) {
                        sendPageDataSuccess(tag);
                        BroadcastSender.sendPageDataUpdated(columnId);
                    } else {
                        sendPageDataFail(0, tag);
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    sendPageDataFail(0, tag);
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                    ResourceDatabaseManager.getInstance().closeDatabase();
                }
            }
        });
    }
}
