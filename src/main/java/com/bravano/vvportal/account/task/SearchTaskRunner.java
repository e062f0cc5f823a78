/*
 * Runs a keyword search and a keyword-list lookup on the shared secondary executor and reports
 * each outcome as a local broadcast. Each task opens the databases it needs, calls ApiDataLoader,
 * and closes them in finally, and the result list rides in KEY_WORKER_DATA. The action is chosen
 * by flag, with 90 meaning keywords, and the caller's tag is appended to it. As a result, only a
 * receiver registered for that exact tagged action gets the reply.
 */
package com.bravano.vvportal.account.task;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ApiDataLoader;
import com.bravano.vvportal.qr.BookInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchTaskRunner {

    /**
     * Flag 90 selects the keyword action, and every other flag selects the search action.
     * callerTag is appended to the action. For example, callerTag "A" gives
     * "search_keyword_successA", and a null callerTag appends the text "null".
     */
    private static void broadcastSearchSuccess(int workFlag, Object result, String callerTag) {
        Intent intent = new Intent();
        if (workFlag == 90) {
            intent.setAction("search_keyword_success" + callerTag);
        } else {
            intent.setAction("search_search_success" + callerTag);
        }
        intent.putExtra("KEY_WORKER_FLAG", workFlag);
        intent.putExtra("KEY_WORKER_DATA", (Serializable) result);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Mirrors the success rule with the fail suffix; for example, flag 91 and tag "B" give
     * "search_search_failB". Both calls in this class pass 0 as the error code.
     */
    private static void broadcastSearchFail(int apiResult, int flag, String callerTag) {
        Intent intent = new Intent();
        if (flag == 90) {
            intent.setAction("search_keyword_fail" + callerTag);
        } else {
            intent.setAction("search_search_fail" + callerTag);
        }
        intent.putExtra("KEY_WORKER_ERROR_CODE", apiResult);
        intent.putExtra("KEY_WORKER_FLAG", flag);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * flag only picks the action name; the data is always the result of ApiDataLoader.search. A
     * flag of 90 would therefore label search results with the keyword action.
     */
    public static void runSearch(int flag, String keyWords, String callerTag) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection cs = DatabaseManager.getInstance().openDatabase();
            ResourceDatabaseConnection resDb = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                // Search takes both database connections, and the finally block closes them in
                // reverse order of opening.
                ArrayList<BookInfo> result = ApiDataLoader.search(cs, resDb, keyWords);
                broadcastSearchSuccess(flag, result, callerTag);
            } catch (Exception e) {
                ErrorLogger.logError(e);
                broadcastSearchFail(0, flag, callerTag);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public static void searchKeywords(final int flag, final String locale, final String callerTag) {
        VVPApplication.instance.cachedExecutorSecondary.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection cs = DatabaseManager.getInstance().openDatabase();
                try {
                    // Only the main database is opened here. The ArrayList is Serializable, which
                    // the broadcast's cast requires.
                    ArrayList<String> result = ApiDataLoader.loadKeywords(cs, locale);
                    broadcastSearchSuccess(flag, result, callerTag);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    broadcastSearchFail(0, flag, callerTag);
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        });
    }

}
