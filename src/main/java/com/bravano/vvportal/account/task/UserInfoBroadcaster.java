/*
 * Saves edits to the user's info and parses edit and logout responses, reporting each result
 * through broadcasts. submitEditInfo sends the edit on the secondary executor; a successful server
 * reply goes to handleEditInfoResponse, which queues parsing back on the executor to use the
 * database. Edit results carry flag 50 and the info type under KEY_WORKER_DATA_2; logout results
 * carry the parsed code under KEY_WORKER_DATA. Every failure path sends error code 0.
 */
package com.bravano.vvportal.account.task;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ApiCallback;
import com.bravano.vvportal.network.ApiDataLoader;
import com.bravano.vvportal.network.ServerApi;

import java.io.Serializable;
import java.util.Map;

public class UserInfoBroadcaster {

    private static void broadcastLogoutFail(int errorCode) {
        Intent intent = new Intent();
        intent.setAction("setting_logout_fail");
        intent.putExtra("KEY_WORKER_DATA", errorCode);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Public, so other flows can report edit failures with their own flag; only flag 50 adds the
     * info type extra.
     */
    public static void broadcastEditInfoFail(int errorCode, int flag, int infoType) {
        Intent intent = new Intent();
        intent.setAction("edit_info_fail");
        intent.putExtra("KEY_WORKER_ERROR_CODE", errorCode);
        intent.putExtra("KEY_WORKER_FLAG", flag);
        // flag 50 also carries the edited info type
        if (flag == 50) {
            intent.putExtra("KEY_WORKER_DATA_2", infoType);
        }
        BroadcastSender.sendBroadcast(intent);
    }

    public static void submitEditInfo(final int type, final Object info) {
        VVPApplication.instance.cachedExecutorSecondary.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.saveUserInfo(type, info, new ApiCallback() {
                        @Override
                        public void onSuccess(String value, Map<String, String> headers) {
                            // Parsing and database work are queued on the executor instead of
                            // running inside the callback.
                            handleEditInfoResponse(50, value, type, headers);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // retry once when the error allows it
                            if (ServerApi.isRetryable(e)) {
                                try {
                                    // The retry passes this same callback, so its response or
                                    // error is handled exactly like the first attempt's. isRetryable
                                    // turns SSL off when it answers true, so a second SSL error fails.
                                    ServerApi.saveUserInfo(type, info, this);
                                } catch (Exception ex) {
                                    ErrorLogger.logError(ex);
                                    // A throw from the retry call itself also ends in a failure
                                    // broadcast with flag 50.
                                    broadcastEditInfoFail(0, 50, type);
                                }
                            } else {
                                broadcastEditInfoFail(0, 50, type);
                            }
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    broadcastEditInfoFail(0, 50, type);
                }
            }
        });
    }

    /**
     * The data is cast to Serializable; the caller here passes an int result code, which is boxed
     * to Integer.
     */
    public static void broadcastEditInfoSuccess(Object data, int flag, int infoType) {
        Intent intent = new Intent();
        intent.setAction("edit_info_success");
        intent.putExtra("KEY_WORKER_DATA", (Serializable) data);
        intent.putExtra("KEY_WORKER_FLAG", flag);
        if (flag == 50) {
            intent.putExtra("KEY_WORKER_DATA_2", infoType);
        }
        BroadcastSender.sendBroadcast(intent);
    }

    private static void broadcastLogoutSuccess(int data) {
        Intent intent = new Intent();
        intent.setAction("setting_logout_success");
        intent.putExtra("KEY_WORKER_DATA", data);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Success is broadcast whenever parsing does not throw, whatever code it returns, and that
     * code becomes the payload.
     */
    private static void handleEditInfoResponse(int flag, String value, int infoType, Map<String, String> headers) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection connection = DatabaseManager.getInstance().openDatabase();
            try {
                int resultCode = ApiDataLoader.parseEditInfoResult(connection, value, headers);
                broadcastEditInfoSuccess(resultCode, flag, infoType);
            } catch (Exception e) {
                ErrorLogger.logError(e);
                broadcastEditInfoFail(0, flag, infoType);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Any parsed code is broadcast as setting_logout_success; only an exception gives
     * setting_logout_fail with 0.
     */
    public static void requestLogout(String response, Map<String, String> headers) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection connection = DatabaseManager.getInstance().openDatabase();
            try {
                int resultCode = ApiDataLoader.parseLogoutResult(connection, response, headers);
                broadcastLogoutSuccess(resultCode);
            } catch (Exception e) {
                ErrorLogger.logError(e);
                broadcastLogoutFail(0);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }
}
