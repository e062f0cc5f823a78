/*
 * Wraps ApiDataLoader.loadItem so that a thrown error becomes a logged false, and a result code
 * other than 1 becomes a fail broadcast for the scan.
 */
package com.bravano.vvportal.account.task;

import com.bravano.vvportal.bootstrap.QrCodeHelper;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ApiDataLoader;
import com.bravano.vvportal.qr.QrResult;

/**
 * Fetches the item a QR code names and saves it locally, so QrCodeHelper can read it back.
 */
public class QrItemLoader {

    /**
     * Returns true when the item was saved. When the request fails (offline) nothing is saved and
     * false comes back; QrCodeHelper then checks connectivity. A refusal is reported here, with
     * its code, as qr_worker_fail.
     */
    public static boolean loadItem(DbConnection db, int itemId, int itemType, int companyId, String companyIdentifier,
                                   String itemIdentifier, QrResult qrResult, boolean save) {
        int code;
        try {
            code = ApiDataLoader.loadItem(db, itemId, itemType, companyId, itemIdentifier, qrResult, save);
        } catch (Exception e) {
            // A thrown error is only logged; unlike a refusal, it sends no fail broadcast.
            ErrorLogger.log(e);
            return false;
        }
        // Any code other than 1 counts as a refusal. It is broadcast whether or not save is set.
        if (code != 1) QrCodeHelper.sendFailBroadcast(qrResult, code);
        // True needs both code 1 and save. With code 1 and save false, the request worked but
        // false comes back.
        return code == 1 && save;
    }
}
