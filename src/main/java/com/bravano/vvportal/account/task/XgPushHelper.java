/*
 * Looks up a cached bitmap by a key built from the source string, first in the app's page image
 * loader and then in its book image loader, and returns a 100x100 scaled copy, or null when the
 * source is empty or neither cache holds it. The other methods report whether push settings are
 * present, treating an empty value or "-1" as not set.
 */
package com.bravano.vvportal.account.task;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.CacheKeyUtils;

/**
 * Cached thumbnail lookup and push configuration checks.
 */
public class XgPushHelper {

    public static Bitmap loadThumbnail(String source) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        String imageKey = CacheKeyUtils.buildKey(source);
        Bitmap thumbnail = VVPApplication.instance.pageImageLoader.getBitmap(imageKey);
        
        // Try page loader first, then book loader
        if (thumbnail == null) {
            thumbnail = VVPApplication.instance.bookImageLoader.getBitmap(imageKey);
        }

        // Scale to a fixed 100x100 thumbnail
        if (thumbnail != null) {
            // Both sides are forced to 100 px, so a 200x100 bitmap is squashed rather than
            // cropped; true turns on filtering while scaling.
            return Bitmap.createScaledBitmap(thumbnail, 100, 100, true);
        }

        return null;
    }

    public static boolean isXgConfigured() {
        String accessKey = VVPApplication.instance.getString(R.string.xg_access_key);
        String accessId = VVPApplication.instance.getString(R.string.xg_access_id);

        // Both the key and the id from string resources must be set; if either is empty or "-1",
        // this returns false.
        return !TextUtils.isEmpty(accessKey) && !accessKey.equals("-1")
                && !TextUtils.isEmpty(accessId) && !accessId.equals("-1");
    }

    public static boolean isXgAppIdSet() {
        String xgAppId = "YOUR_APP_ID";
        return !TextUtils.isEmpty(xgAppId);
    }

    public static boolean isMiPushEnabled() {
        String xmAppId = "-1";
        // With the value fixed at "-1" here, this check returns false; the same holds for the
        // Huawei, Vivo and Oppo checks below.
        return !TextUtils.isEmpty(xmAppId) && !xmAppId.equals("-1");
    }

    public static boolean isHuaweiPushEnabled() {
        String hwAppId = "-1";
        return !TextUtils.isEmpty(hwAppId) && !hwAppId.equals("-1");
    }

    public static boolean isVivoPushEnabled() {
        String vcAppId = "-1";
        return !TextUtils.isEmpty(vcAppId) && !vcAppId.equals("-1");
    }

    public static boolean isOppoPushEnabled() {
        String oppoKey = "-1";
        return !TextUtils.isEmpty(oppoKey) && !oppoKey.equals("-1");
    }
}
