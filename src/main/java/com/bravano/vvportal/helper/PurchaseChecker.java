/*
 * Allows opening with a purchase only outside study mode: always for catalog type 3, and for type
 * 2 only when a user session exists with userType 2.
 */
package com.bravano.vvportal.helper;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.qr.UserSession;

public class PurchaseChecker {

    public static boolean canOpenWithPurchase(boolean isStudy, int catalogType) {
        if (!isStudy) {

            if (catalogType == 3) {
                return true;
            }

            // 类型2还要求当前用户的类型为2
            if (catalogType == 2) {

                UserSession userSession = VVPApplication.instance.userInfo;

                return (userSession != null && userSession.userType == 2);
            }
        }
        return false;
    }
}
