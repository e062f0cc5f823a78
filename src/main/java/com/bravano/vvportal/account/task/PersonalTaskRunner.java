/*
 * Runs account-area server requests on the shared secondary executor and reports their outcomes to
 * the UI layer. Most tasks open the main database, call one ApiDataLoader method with it, and
 * close it in finally. The result becomes a local broadcast whose action is picked from a worker
 * flag (80 to 83), or is fixed for activation and service checks. Activation has two stages:
 * ServerApi.active is called first, and its success callback queues activateWithSession, which
 * stores the result and reports either by broadcast or, when a QrResult is present, through
 * QrCodeHelper. The two message requests instead post EventBus events from ServerApi callbacks,
 * and are skipped entirely when ServerApi.isRequestAllowed() is false.
 */
package com.bravano.vvportal.account.task;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activation.ActivationNotifier;
import com.bravano.vvportal.bootstrap.AppModeChecker;
import com.bravano.vvportal.bootstrap.QrCodeHelper;
import com.bravano.vvportal.database.LocalDataStore;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ApiCallback;
import com.bravano.vvportal.network.ApiDataLoader;
import com.bravano.vvportal.network.ServerApi;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.qr.QrResult;

import java.io.Serializable;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class PersonalTaskRunner {

    /**
     * Sends the bare action with no extras, so listeners learn only that activation succeeded.
     */
    private static void broadcastActivateSuccess() {
        Intent intent = new Intent("activate_success");
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * The failing code travels in the API_RESULT extra. notifyServiceFailure supplies either the
     * loader's code or 0 after an exception.
     */
    private static void broadcastActivateFail(int apiError) {
        Intent intent = new Intent("activate_fail");
        intent.putExtra("API_RESULT", apiError);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void broadcastGetServiceSuccess() {
        Intent intent = new Intent("get_service_success");
        BroadcastSender.sendBroadcast(intent);
    }

    private static void broadcastGetServiceFail() {
        Intent intent = new Intent("get_service_fail");
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Maps the worker flag to a fail action: 80 gives personal_user_info_fail, 81
     * personal_message_message_fail, 83 personal_message_personal_fail, 82 personal_buy_list_fail.
     */
    public static void broadcastPersonalFail(int apiError, int workerFlag) {
        Intent intent = new Intent();
        if (workerFlag == 80) {
            intent.setAction("personal_user_info_fail");
        } else if (workerFlag == 81) {
            intent.setAction("personal_message_message_fail");
        } else if (workerFlag == 83) {
            intent.setAction("personal_message_personal_fail");
        } else if (workerFlag == 82) {
            intent.setAction("personal_buy_list_fail");
        }
        // Every call in this class passes 0 as the error code, so only the flag tells receivers
        // what failed.
        intent.putExtra("KEY_WORKER_ERROR_CODE", apiError);
        intent.putExtra("KEY_WORKER_FLAG", workerFlag);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Uses the same flag-to-action mapping as broadcastPersonalFail, with the success suffix.
     */
    public static void broadcastPersonalSuccess(int workerFlag, Object result) {
        Intent intent = new Intent();
        if (workerFlag == 80) {
            intent.setAction("personal_user_info_success");
        } else if (workerFlag == 81) {
            intent.setAction("personal_message_message_success");
        } else if (workerFlag == 83) {
            intent.setAction("personal_message_personal_success");
        } else if (workerFlag == 82) {
            intent.setAction("personal_buy_list_success");
        }

        intent.putExtra("KEY_WORKER_FLAG", workerFlag);
        // The cast requires result to be null or Serializable; any other object makes it throw
        // ClassCastException. The null sent by runPersonalAction and by flag 83 passes the cast,
        // and so does the boxed 0 sent by submitPersonalForm.
        intent.putExtra("KEY_WORKER_DATA", (Serializable) result);
        BroadcastSender.sendBroadcast(intent);
    }

    public static void runPersonalAction(final int workerFlag, final int action, final String navigation) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection cs = DatabaseManager.getInstance().openDatabase();
            try {
                // Only a loader return of exactly 1 counts as success. Any other value, like an
                // exception, is broadcast as a failure with error code 0.
                if (ApiDataLoader.postPersonalAction(cs, navigation, action) == 1) {
                    broadcastPersonalSuccess(workerFlag, null);
                } else {
                    broadcastPersonalFail(0, workerFlag);
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
                broadcastPersonalFail(0, workerFlag);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Opens both the main and the resource database because the two message loaders take both
     * connections. Flag 83 broadcasts success with no data, and flag 81 broadcasts the loaded
     * messages. Any other flag makes no loader call and sends nothing.
     */
    public static void queryPersonalData(String tag, int workerFlag, boolean ignoreOld, int companyId, int pageId) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection cs = DatabaseManager.getInstance().openDatabase();
            ResourceDatabaseConnection resDb = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                if (workerFlag == 83) {
                    ApiDataLoader.loadPersonalMessages(cs, resDb, tag, ignoreOld, companyId, pageId);
                    broadcastPersonalSuccess(workerFlag, null);
                } else if (workerFlag == 81) {
                    Object result = ApiDataLoader.loadMessages(cs, resDb, tag, ignoreOld, companyId, pageId);
                    broadcastPersonalSuccess(workerFlag, result);
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
                broadcastPersonalFail(0, workerFlag);
            } finally {
                // Closes the databases in the reverse order of opening: the resource database
                // first, then the main one.
                ResourceDatabaseManager.getInstance().closeDatabase();
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Service status is reported with fixed actions and no extras, so a loader code other than 1
     * is not passed on.
     */
    public static void checkServiceStatus(String navigation, int type) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection cs = DatabaseManager.getInstance().openDatabase();
            try {
                int apiResult = ApiDataLoader.requestServiceStatus(cs, navigation, type);
                if (apiResult == 1) {
                    broadcastGetServiceSuccess();
                } else {
                    broadcastGetServiceFail();
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
                broadcastGetServiceFail();
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * When any of bookID, orgID or authID is -1, activateWithSession skips the local save.
     * qrResult chooses whether the outcome is broadcast or handed to QrCodeHelper.
     */
    public static void activate(final String code, final int bookID,
                                        final int orgID, final int authID, final int pubID,
                                        final String name, final String cover, final QrResult qrResult) {

        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            try {
                // No database is opened at this stage. Only the success callback leads to database
                // work, by queuing activateWithSession as a new task. Both onError and an
                // exception thrown while starting the call report failure with code 0.
                ServerApi.active(code, new ApiCallback() {
                    @Override
                    public void onSuccess(String s, Map<String, String> map) {
                        activateWithSession(s, bookID, orgID, authID, pubID, name, cover, qrResult, map);
                    }

                    @Override
                    public void onError(Throwable error) {
                        notifyServiceFailure(qrResult, 0);
                    }
                });
            } catch (Exception e) {
                ErrorLogger.logError(e);
                notifyServiceFailure(qrResult, 0);
            }
        });
    }

    /**
     * Without a QrResult, the failure is broadcast with apiCode as given. With one, a code of 0
     * becomes Integer.MIN_VALUE before QrCodeHelper.sendFailBroadcast. So a 0 from an exception is
     * sent as MIN_VALUE, while a loader code such as 5 is passed unchanged.
     */
    private static void notifyServiceFailure(QrResult qrResult, int apiCode) {
        if (qrResult == null) {
            broadcastActivateFail(apiCode);
        } else {
            int respCode = apiCode == 0 ? Integer.MIN_VALUE : apiCode;
            QrCodeHelper.sendFailBroadcast(qrResult, respCode);
        }
    }

    private static void activateWithSession(final String response, final int bookID,
                                            final int orgID, final int authID, final int pubID,
                                            final String name, final String cover, final QrResult qrResult,
                                            final Map<String, String> sessionMap) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection cs = DatabaseManager.getInstance().openDatabase();
            try {
                int resultCode = ApiDataLoader.activate(cs, response, qrResult, true, null, null, sessionMap);
                // Only a return of exactly 1 is treated as activation success. Any other code is
                // forwarded to notifyServiceFailure so the caller's reporting path sees it.
                if (resultCode == 1) {
                    // The local record needs all three IDs set (not -1) and the app mode check to
                    // pass. notifyActivated below runs for every success even when this save is
                    // skipped, and it receives -1 when bookID is -1.
                    if (bookID != -1 && orgID != -1 && authID != -1 && AppModeChecker.isMode3Or5()) {
                        LocalDataStore.saveActivation(bookID, orgID, authID, pubID, name, cover, null);
                    }
                    ActivationNotifier.notifyActivated(bookID);
                    // Follows the same rule as notifyServiceFailure: no QrResult means a plain
                    // broadcast, otherwise QrCodeHelper continues the QR flow with a true flag.
                    if (qrResult == null) {
                        broadcastActivateSuccess();
                    } else {
                        QrCodeHelper.processQr(qrResult, true);
                    }
                } else {
                    notifyServiceFailure(qrResult, resultCode);
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
                notifyServiceFailure(qrResult, 0);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * The loader's outcome is not inspected. If submitForm returns normally, success is broadcast
     * with the boxed Integer 0 as data, and only an exception yields the fail broadcast.
     */
    public static void submitPersonalForm(final int workerFlag, final String navigation, final Map<String, String> formMap) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection cs = DatabaseManager.getInstance().openDatabase();
            try {
                ApiDataLoader.submitForm(cs, navigation, formMap);
                broadcastPersonalSuccess(workerFlag, 0);
            } catch (Exception e) {
                ErrorLogger.logError(e);
                broadcastPersonalFail(0, workerFlag);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * When ServerApi.isRequestAllowed() is false, nothing is queued and no event is posted. With
     * hit set, ServerApi.shouldRequest(cs, 9) decides whether to fetch, and a false answer ends
     * the task without any event.
     */
    public static void requestMessageList(final boolean reset, final boolean hit, final int msgType, final String userID) {
        if (ServerApi.isRequestAllowed()) {
            VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
                DbConnection cs = DatabaseManager.getInstance().openDatabase();
                try {
                    if (!hit || ServerApi.shouldRequest(cs, 9)) {
                        ServerApi.fetchMessageList(userID,
                                msgType,
                                new ApiCallback() {
                                    @Override
                                    public void onSuccess(String s, Map<String, String> map) {
                                        // reset and msgType are echoed into the event so the
                                        // subscriber can match the reply to its request. The raw
                                        // response string is passed unparsed.
                                        EventBus.getDefault().post(new MessageListEvent(reset, msgType, true, s));
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        EventBus.getDefault().post(new MessageListEvent(reset, msgType, false, null));
                                    }
                                });
                    }
                } catch (Exception e) {
                    // An exception while checking or starting the fetch posts the same failed
                    // event as onError.
                    EventBus.getDefault().post(new MessageListEvent(reset, msgType, false, null));
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                }
            });
        }
    }

    /**
     * Uses the same gating as requestMessageList, but with key 4 for shouldRequest. The fetch
     * sends the message time that AppPrefs stores for this type.
     */
    public static void requestDataDownload(final boolean hit, final int type, final String id,
                                           final boolean isFreeLoad, final int count,
                                           final boolean spareEnable,
                                           final int sort) {
        if (ServerApi.isRequestAllowed()) {
            VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
                DbConnection cs = DatabaseManager.getInstance().openDatabase();
                try {
                    if (!hit || ServerApi.shouldRequest(cs, 4)) {
                        long msgTime = AppPrefs.getMsgTime(type);
                        ServerApi.fetchMessages(id,
                                type,
                                msgTime,
                                new ApiCallback() {
                                    @Override
                                    public void onSuccess(String s, Map<String, String> map) {
                                        // The success event carries every request parameter back.
                                        // The failure event, built in onError and in the catch,
                                        // carries only count.
                                        EventBus.getDefault().post(new MessageDataEvent(true, s, isFreeLoad, count, spareEnable, type, sort));
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        EventBus.getDefault().post(new MessageDataEvent(false, count));
                                    }
                                });
                    }
                } catch (Exception e) {
                    EventBus.getDefault().post(new MessageDataEvent(false, count));
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                }
            });
        }
    }

}
