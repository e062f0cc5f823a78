/*
 * Checks canOpenWithPurchase against the signed-in user, then AppModeChecker against the app type
 * saved through AppPrefs.
 */
package com.bravano.vvportal.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.bootstrap.AppModeChecker;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.qr.UserSession;

import org.junit.Test;

/**
 * The purchase check answers by the signed-in user, the mode checks by the app info.
 */
public class ChecksTest extends AppTest {

    @Test
    public void checksAnswerByUserAndAppInfo() {
        // With no user set, only (false, 3) passes; the arguments matter, since (true, 3) and
        // (false, 2) both fail.
        assertTrue(PurchaseChecker.canOpenWithPurchase(false, 3));
        assertFalse(PurchaseChecker.canOpenWithPurchase(true, 3));
        assertFalse(PurchaseChecker.canOpenWithPurchase(false, 2));
        app.userInfo = new UserSession(12, 2, 0, 0, 0, "u12", "t", "n", "", "", "", "", 0, 0, 0, 0, "");
        // The session built above makes type 2 pass, and setting its userType to 1 makes it fail
        // again.
        assertTrue(PurchaseChecker.canOpenWithPurchase(false, 2));
        app.userInfo.userType = 1;
        assertFalse(PurchaseChecker.canOpenWithPurchase(false, 2));

        // A fresh install is app type 3, the book set home.
        assertTrue(AppModeChecker.isMode3Or5() && !AppModeChecker.isBookStoreMode());
        // Saving app type 9 switches the mode checks at once, with no restart.
        AppPrefs.setAppTypeAndNotify(9);
        assertTrue(AppModeChecker.isMicroLibMode() && !AppModeChecker.isBookStoreMode());
    }
}
