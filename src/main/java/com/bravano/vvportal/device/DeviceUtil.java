/*
 * Static screen queries, all read through the static VVPApplication.instance, which has to be set
 * before any of them runs; width and height follow the current orientation, while
 * getFullScreenHeight and isTablet describe the display itself.
 */
package com.bravano.vvportal.device;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bravano.vvportal.VVPApplication;

/** Screen facts of this device, read from the application's resources and display. */
public final class DeviceUtil {

    /**
     * Only static methods; no instance is made.
     */
    private DeviceUtil() {
    }

    public static DisplayMetrics getDisplayMetrics() {
        return VVPApplication.instance.getResources().getDisplayMetrics();
    }

    /** Usable width in pixels for the current orientation. */
    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    /** Usable height in pixels for the current orientation, without the system bars. */
    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    /** Height in pixels of the whole display, system bars included. */
    public static int getFullScreenHeight() {
        WindowManager wm = (WindowManager) VVPApplication.instance.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the full height cannot be read, so the usable height stands in.
        if (wm == null) return getScreenHeight();
        DisplayMetrics real = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(real);
        return real.heightPixels;
    }

    /** A tablet's shorter side is at least 600 dp. */
    public static boolean isTablet() {
        // smallestScreenWidthDp does not change on rotation, so this answer is the same in both
        // orientations, unlike isWideScreen.
        return VVPApplication.instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The current width is at least 600 dp, e.g. a large phone in landscape. */
    public static boolean isWideScreen() {
        Configuration config = VVPApplication.instance.getResources().getConfiguration();
        return config.screenWidthDp >= 600;
    }

    /** Screen diagonal in inches, to one decimal. */
    public static double getScreenSize() {
        DisplayMetrics dm = getDisplayMetrics();
        double w = dm.widthPixels / (double) dm.xdpi;
        double h = dm.heightPixels / (double) dm.ydpi;
        // Each side in inches is pixels over that axis's dpi; 1080 by 1920 pixels at 440 dpi gives
        // 2.45 and 4.36, a diagonal of 5.007, rounded to 5.0.
        return Math.round(Math.sqrt(w * w + h * h) * 10) / 10.0;
    }
}
