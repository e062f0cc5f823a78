/*
 * Delivers app-wide events as local broadcasts through the LocalBroadcastManager bound to the
 * application instance, so delivery stays inside the process. Each sender builds an Intent with a
 * fixed action string and optional extras, which receivers must read back under the same keys.
 * Receivers register and unregister through the same manager. Payment success also posts EventBus
 * events and updates shared fields on the application object. Series purchases additionally start
 * a background database query that sends a follow-up broadcast listing the series' book ids.
 */
package com.bravano.vvportal.helper;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bootstrap.ItemTypeUtil;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.event.ViewerPaySuccessEvent;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.purchase.PaySuccessEvent;
import com.bravano.vvportal.qr.OrderInfo;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public final class BroadcastSender {

    /**
     * A no-argument Handler binds to the looper of the thread that first loads this class, so the
     * delayed quit broadcast runs on that thread, whichever executor thread schedules it.
     */
    public static Handler handler = new Handler();

    /**
     * Receivers learn which item changed from the ITEM_ID and ITEM_TYPE extras.
     */
    public static void sendUpdateItemSuccess(int itemId, int itemType) {
        Intent intent = new Intent("update_item_success");
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("ITEM_TYPE", itemType);
        sendBroadcast(intent);
    }

    /**
     * Common tail of both pay-success paths: the id, type and order info go under the KEY_DETAIL_*
     * keys before sending.
     */
    private static void sendWithDetail(int bookId, int bookType, Intent intent, OrderInfo setInfo) {
        intent.putExtra("KEY_DETAIL_ITEM_ID", bookId);
        intent.putExtra("KEY_DETAIL_ITEM_TYPE", bookType);
        intent.putExtra("KEY_DETAIL_PERIOD_GOODS", setInfo);
        sendBroadcast(intent);
    }

    /**
     * Reads the payFromViewer flag and then clears it. A viewer payment records the result on the
     * application object, posts ViewerPaySuccessEvent and then broadcasts. Any other payment picks
     * a book or series action, broadcasts, posts PaySuccessEvent and notifies MultimediaService,
     * in that order.
     */
    public static void sendPaySuccess(int bookId, int bookType, OrderInfo setInfo) {
        VVPApplication app = VVPApplication.instance;
        boolean fromViewer = app.payFromViewer;
        // The flag is cleared before branching, so a viewer flag set for one payment is consumed
        // once and cannot steer the next call.
        app.payFromViewer = false;
        if (fromViewer) {
            app.viewerPaySuccess = true;
            app.lastBookId = bookId;
            app.defaultBookSetInfo = setInfo;
            Intent intent = new Intent("viewer_book_pay_success");
            EventBus.getDefault().post(new ViewerPaySuccessEvent(bookId, bookType));
            sendWithDetail(bookId, bookType, intent, setInfo);
        } else {
            app.viewerPaySuccess = false;

            Intent intent = new Intent();
            if (ItemTypeUtil.isBook(bookType))
                intent.setAction("book_pay_success");
            else {
                intent.setAction("series_pay_success");
                // The lookup is queued before the series_pay_success broadcast below, but it runs
                // on an executor thread, so receivers must not assume which broadcast arrives
                // first.
                sendSeriesBuySuccessForBook(bookId);
            }

            sendWithDetail(bookId, bookType, intent, setInfo);

            EventBus.getDefault().post(new PaySuccessEvent(bookId, bookType));

            MultimediaService.onItemPurchased(bookId, bookType);
        }
    }

    /**
     * Runs on the cached executor. It queries the ids of the books in the series for bookId,
     * passed as a string, and broadcasts that list. An exception is logged and nothing is sent.
     * The finally block closes the database so every openDatabase is paired with a close even when
     * the query throws.
     */
    private static void sendSeriesBuySuccessForBook(final int bookId) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            DbConnection c = DatabaseManager.getInstance().openDatabase();
            try {
                ArrayList<String> resultList = BookStoreQuery.getInstance().getSeriesBookIds(c, String.valueOf(bookId));

                Intent intent = new Intent("series_buy_success_for_book");
                intent.putExtra("KEY_SERIES_BOOK_ID_LIST", resultList);

                sendBroadcast(intent);

            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Shares its action with sendUpdateItemList and sendUpdateItemListNoRefresh. Receivers tell
     * this one apart by the presence of PAGE_DATA_ID.
     */
    public static void sendPageDataUpdated(int pageId) {
        Intent intent = new Intent("update_item_list_success");
        intent.putExtra("PAGE_DATA_ID", pageId);
        sendBroadcast(intent);
    }

    // 用户被踢
    public synchronized static void sendBeenKicked() {
        Intent intent = new Intent("been_kick");
        sendBroadcast(intent);
    }

    // 更新书籍详情
    public static void sendBookDetailLoaded() {
        Intent intent = new Intent("has_get_book_detail");
        sendBroadcast(intent);
    }

    // 更新购买行为信息
    public static void sendPurchaseGot() {
        Intent intent = new Intent("has_got_purchase");
        sendBroadcast(intent);
    }

    public static void sendQuitViewerDelayed() {
        // The executor only schedules the post. The 500 ms delay is measured by the handler, and
        // the broadcast is sent from the handler's thread.
        VVPApplication.instance.cachedExecutor.execute(() -> handler.postDelayed(() -> {
            Intent intent = new Intent("quit_viewer");
            sendBroadcast(intent);
        }, 500));
    }

    public static void sendCancelDataFragTask() {
        Intent intent = new Intent("cancel_data_frag_task");
        sendBroadcast(intent);
    }

    // 更新UI
    public static void sendUpdateItemList() {
        // Sent with no extras, so a receiver reading PAGE_DATA_ID or the no-refresh flag gets its
        // default value.
        Intent intent = new Intent("update_item_list_success");
        sendBroadcast(intent);
    }

    // 更新UI
    public static void sendUpdateItemListNoRefresh() {
        Intent intent = new Intent("update_item_list_success");
        // Only this sender of update_item_list_success sets this flag, so receivers can pick a
        // path that skips refreshing the view.
        intent.putExtra("UPDATE_ITEM_LIST_SUCCESS_NOT_REFRESH_VIEW", true);
        sendBroadcast(intent);
    }

    public static void sendRecRefreshDataToBs() {
        Intent intent = new Intent("rec_refresh_data_to_bs");
        sendBroadcast(intent);
    }

    // 添加收藏到书架
    public static void sendAddCollToBs() {
        Intent intent = new Intent("add_coll_to_bs");
        sendBroadcast(intent);
    }

    // 书籍详情中收藏书籍
    public static void sendBookDetailAddColl(int bookId) {
        // Uses the same KEY_DETAIL_ITEM_ID key as the pay-success broadcasts, so one detail screen
        // can match on the id.
        Intent intent = new Intent("book_detail_add_coll_success");
        intent.putExtra("KEY_DETAIL_ITEM_ID", bookId);
        sendBroadcast(intent);
    }

    // 启用多媒体播放按钮
    public static void sendMultimediaPlayEnable() {
        Intent intent = new Intent("multimedia_play_btn_enable");
        sendBroadcast(intent);
    }

    // 书籍详情中取消收藏书籍
    public static void sendBookDetailDelColl(int bookId) {
        Intent intent = new Intent("book_detail_del_coll_success");
        intent.putExtra("KEY_DETAIL_ITEM_ID", bookId);
        sendBroadcast(intent);
    }

    // 专辑详情中收藏
    public static void sendSeriesDetailAddColl(int bookId) {
        Intent intent = new Intent("series_detail_add_coll_success");
        intent.putExtra("KEY_DETAIL_ITEM_ID", bookId);
        sendBroadcast(intent);
    }

    // 专辑详情中取消收藏
    public static void sendSeriesDetailDelColl(int bookId) {
        Intent intent = new Intent("series_detail_del_coll_success");
        intent.putExtra("KEY_DETAIL_ITEM_ID", bookId);
        sendBroadcast(intent);
    }

    // 切换到购买页面
    public static void sendPurchaseSwitch(boolean independent) {
        Intent intent = new Intent("personal_switch_to_purchase");
        intent.putExtra("KEY_INDEPENDENT", independent);
        sendBroadcast(intent);
    }

    public static void sendNoWifiAlert(boolean forceShow) {
        Intent intent = new Intent("action_net_connection_no_wifi");
        intent.putExtra("FORCE_SHOW_NO_WIFI_ALERT", forceShow);
        sendBroadcast(intent);
    }

    public static void sendNoWifiDenyClick() {
        Intent intent = new Intent("action_no_wifi_deny_click");
        sendBroadcast(intent);
    }

    public static void sendCloseSeriesDialog() {
        Intent intent = new Intent("close_series_dialog");
        sendBroadcast(intent);
    }

    public static void sendBroadcast(Intent intent) {
        // Every sender above funnels through here. The manager comes from the application context,
        // so no activity is kept alive by sending.
        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // A receiver registered here must be removed through unregisterReceiver with the same
        // instance, or it stays registered with the manager.
        LocalBroadcastManager.getInstance(VVPApplication.instance).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        // A null receiver is ignored, so teardown code can call this even when registration never
        // happened.
        if (receiver != null) LocalBroadcastManager.getInstance(VVPApplication.instance).unregisterReceiver(receiver);
    }
}
