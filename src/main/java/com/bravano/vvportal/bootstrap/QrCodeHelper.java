/*
 * Turns scanned QR text into a QrResult and resolves it. parseQrContent splits the text after "//"
 * into "?"-separated key=value pieces, fills the result piece by piece, then stores any valid
 * promotion and distributor data in the promo database and on the application instance.
 * processQrAsync loads the referenced item on the cached executor and reports a qr_worker_success
 * or qr_worker_fail broadcast carrying the result and either the loaded item or an error code.
 * Cached promotion and distributor records are read back as empty objects when none is stored.
 */
package com.bravano.vvportal.bootstrap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.device.DeviceUtil;
import com.bravano.vvportal.config.AppConfig;
import com.bravano.vvportal.database.PromoDatabase;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.network.ServerApi;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.promo.entity.PromoInfo;
import com.bravano.vvportal.promo.entity.PromoState;
import com.bravano.vvportal.qr.QrResult;
import com.bravano.vvportal.account.task.QrItemLoader;

import java.io.Serializable;

public final class QrCodeHelper {

    /**
     * Returns everything after the first "=": "itemid=42" gives "42" and "code=a=b" gives "a=b".
     * Without "=", indexOf returns -1 and the whole string comes back.
     */
    private static String extractParamValue(String keyEqValue) {
        int index = keyEqValue.indexOf("=");
        return keyEqValue.substring(index + 1);
    }
    public static Bitmap encodeQrCode(String content, Bitmap logo) {
        DisplayMetrics metrics = DeviceUtil.getDisplayMetrics();
        // 250 dp converted to pixels, e.g. 500 px at density 2.0.
        int imgQr_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, metrics);

        return QRCodeEncoder.syncEncodeQRCode(content, imgQr_width
                , Color.BLACK, logo);
    }

    public static QrResult parseQrContent(String qrCode, int currentViewFlag, boolean isQrWork) {
        QrResult qrResult = null;
        String[] parts = qrCode.split("//");
        if (parts.length == 2) {
            qrResult = new QrResult(currentViewFlag, isQrWork);

            String[] paramsStrings = parts[1].split("\\?");
            for (String content : paramsStrings) {
                applyQrParam(qrResult, content);
            }
        }

        // Both cache helpers return early on null, so an unparsed code writes nothing, and this
        // method returns null for callers to check.
        cachePromotion(qrResult);
        cacheDistributor(qrResult);
        return qrResult;
    }


    private static void failIfOffline() {
        // Sends a fail broadcast with Integer.MIN_VALUE only when offline; when online it sends
        // nothing.
        if (!ServerApi.isNetworkConnected()) {
            sendFailBroadcast(null, Integer.MIN_VALUE);
        }
    }

    private static void cacheDistributor(QrResult qrResult) {
        if (qrResult == null) return;
        PromoState distributor = qrResult.promoState;
        // A valid distributor is inserted into the promo database and also set as the
        // application's current promoState.
        if (distributor != null && distributor.isValid()) {
            PromoDatabase.getInstance(VVPApplication.instance)
                    .promoStateDao()
                    .insert(qrResult.promoState);
            VVPApplication.instance.promoState = qrResult.promoState;
        }
    }

    public static void sendFailBroadcast(QrResult qrResult, int errCode) {
        Intent intent = new Intent("qr_worker_fail");
        intent.putExtra("QR_ENTITY", qrResult);
        // QR_DATA holds an int error code on failure but a Serializable item, possibly null, on
        // success under the same key.
        intent.putExtra("QR_DATA", errCode);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void sendSuccessBroadcast(QrResult qrResult, Serializable serializable) {
        Intent intent = new Intent("qr_worker_success");
        intent.putExtra("QR_ENTITY", qrResult);
        intent.putExtra("QR_DATA", serializable);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void applyQrParam(QrResult qrResult, String content) {
        try {
            String value = extractParamValue(content);
            boolean empty = TextUtils.isEmpty(value);

            // An empty value makes numeric fields -1. A non-numeric value throws, is logged, and
            // leaves that field as it was; later pieces are still applied, since each call catches
            // its own exception. The promo keys need promoInfo and promoState to be non-null.
            if (content.startsWith("itemid=")) {
                qrResult.itemId = !empty ? Integer.parseInt(value) : -1;
            } else if (content.startsWith("itemtype=")) {
                // One itemtype value feeds both itemType and itemKind through ItemTypeUtil.
                int cate = !empty ? Integer.parseInt(value) : -1;
                qrResult.itemType = ItemTypeUtil.toItemType(cate);
                qrResult.itemKind = ItemTypeUtil.toItemKind(cate);
            } else if (content.startsWith("itemidentifier=")) {
                qrResult.itemIdentifier = value;
            } else if (content.startsWith("compyid=")) {
                qrResult.companyId = !empty ? Integer.parseInt(value) : -1;
            } else if (content.startsWith("compyidentifier=")) {
                qrResult.companyIdentifier = value;
            } else if (content.startsWith("opentype=")) {
                qrResult.openType = !empty ? Integer.parseInt(value) : -1;
            } else if (content.startsWith("code=")) {
                qrResult.code = value;
            } else if (content.startsWith("lessonid=")) {
                qrResult.lessonId = !empty ? Integer.parseInt(value) : -1;
            } else if (content.startsWith("status=")) {
                qrResult.status = !empty ? Integer.parseInt(value) : -1;
            } else if (content.startsWith("messagecode=")) {
                qrResult.messageCode = !empty ? Integer.parseInt(value) : -1;
            } else if (content.startsWith("qr_code=")) {
                qrResult.qrCode = value;
            } else if (content.startsWith("c_id=")) {
                qrResult.promoInfo.cId = value;
            } else if (content.startsWith("c_u_id=")) {
                qrResult.promoInfo.cUserId = value;
            } else if (content.startsWith("d_id=")) {
                qrResult.promoInfo.dId = value;
            } else if (content.startsWith("start_time=")) {
                qrResult.promoInfo.startTime = value;
            } else if (content.startsWith("end_time=")) {
                qrResult.promoInfo.endTime = value;
            } else if (content.startsWith("distributor_id=")) {
                qrResult.promoState.distributorId = value;
            } else if (content.startsWith("promotion_id=")) {
                qrResult.promoState.promotionId = value;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }


    }

    public static void processQrAsync(QrResult qrResult, boolean shouldCheck, boolean onAppInit) {
        // Set before the task is queued, so the broadcast carries it.
        qrResult.shouldCheck = shouldCheck;

        // For openType 3 or 4, the item is dispatched even when loadItem reports false.
        boolean shouldCheckConnectivity = qrResult.openType != 3 && qrResult.openType != 4;

        VVPApplication.instance.cachedExecutor.execute(() -> {
            DbConnection db = DatabaseManager.getInstance().openDatabase();
            ResourceDatabaseConnection resDb = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                boolean saved = QrItemLoader.loadItem(
                        db,
                        qrResult.itemId,
                        qrResult.itemType,
                        qrResult.companyId,
                        qrResult.companyIdentifier,
                        qrResult.itemIdentifier,
                        qrResult,
                        true
                );
                // Trace: openType 1 and not saved send a fail broadcast when offline and nothing
                // when online; openType 3 and not saved go to queryAndDispatch. Any exception
                // sends a fail broadcast with a null entity.
                if (shouldCheckConnectivity && !saved) {
                    failIfOffline();
                } else {
                    queryAndDispatch(db, resDb, qrResult);
                }
            } catch (Exception e) {
                sendFailBroadcast(null, Integer.MIN_VALUE);
            } finally {
                // Both databases are closed whatever the outcome.
                DatabaseManager.getInstance().closeDatabase();
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public static void processQr(QrResult qrResult, boolean shouldCheck) {
        processQrAsync(qrResult, shouldCheck, false);
    }

    /**
     * Only book items are fetched; for any other type, the success broadcast carries null data.
     * The connections passed in are not closed here.
     */
    public static void queryAndDispatch(DbConnection db, ResourceDatabaseConnection resDb, QrResult qrResult) {
        try {
            Serializable serializable = null;
            if (ItemTypeUtil.isBook(qrResult.itemType)) {
                serializable = BookStoreQuery.getInstance().getBook(db, resDb, qrResult.itemId);
            }
            sendSuccessBroadcast(qrResult, serializable);
        } catch (Exception e) {
            ErrorLogger.log(e);
            sendFailBroadcast(null, Integer.MIN_VALUE);
        }
    }

    public static PromoState loadCachedDistributor() {
        // Looked up by a fixed key and AppConfig.appTypeId. A missing record yields a new
        // PromoState, so this never returns null.
        PromoState promoState = PromoDatabase.getInstance(VVPApplication.instance).promoStateDao().find(1542691681, AppConfig.appTypeId);
        if (promoState == null) {
            promoState = new PromoState();
        }
        return promoState;
    }

    public static boolean isQrCode(String qrCode) {
        // A substring match anywhere in the text, so "qr_codes" also counts.
        return qrCode.contains("qr_code");
    }

    private static void cachePromotion(QrResult qrResult) {
        if (qrResult == null) return;
        PromoInfo info = qrResult.promoInfo;
        // A valid promotion is inserted and also assigned to defaultBookSet on the application
        // instance.
        if (info != null && info.isValid()) {
            PromoDatabase.getInstance(VVPApplication.instance)
                    .promoInfoDao()
                    .insert(qrResult.promoInfo);
            VVPApplication.instance.defaultBookSet = qrResult.promoInfo;
        }
    }

    public static PromoInfo loadCachedPromotion() {
        PromoInfo promoInfo = PromoDatabase.getInstance(VVPApplication.instance).promoInfoDao().find(1542691681, AppConfig.appTypeId);
        if (promoInfo == null) {
            promoInfo = new PromoInfo();
        }
        return promoInfo;
    }
}
