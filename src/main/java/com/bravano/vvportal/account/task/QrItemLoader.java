package com.bravano.vvportal.account.task;

import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.qr.QrResult;

/**
 * Fetches the item a QR code names and saves it locally, so QrCodeHelper can read it back.
 */
public class QrItemLoader {

    /**
     * Returns true when the item was saved. Minimal for now: the item request comes with a later
     * issue, so nothing is saved and false comes back; QrCodeHelper then checks connectivity.
     */
    public static boolean loadItem(DbConnection db, int itemId, int itemType, int companyId, String companyIdentifier,
                                   String itemIdentifier, QrResult qrResult, boolean save) {
        return false;
    }
}
