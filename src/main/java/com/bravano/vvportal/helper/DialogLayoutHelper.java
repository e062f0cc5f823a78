/*
 * Sizes and places dialog windows. Each sizing method takes the dialog's window and, if it is not
 * null, sets gravity and a layout taken from dimension resources, DeviceUtil screen metrics or
 * MATCH_PARENT. A dialog without a window is left untouched. The cancel helpers act on a
 * DialogFragment and need its dialog to already exist.
 */
package com.bravano.vvportal.helper;

import android.app.Dialog;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.device.DeviceUtil;

public class DialogLayoutHelper {

    /**
     * Uses one dimension for both width and height, so the dialog is square. Resources come from
     * the application, not from the caller.
     */
    public static void setHelperDialogSize(Dialog dialog) {
        Resources res = VVPApplication.instance.getResources();
        Window window = dialog.getWindow();
        if (null != window) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(res.getDimensionPixelSize(R.dimen.helper_dialog_size),
                    res.getDimensionPixelSize(R.dimen.helper_dialog_size));
        }
    }

    public static void setViewerAudioProgressSize(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (null != window) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(res.getDimensionPixelSize(R.dimen.viewer_audio_progress_view_width),
                    res.getDimensionPixelSize(R.dimen.viewer_audio_progress_view_height));
        }
    }

    /**
     * Passes realTablet and landscape as false, so a tablet gets the fixed resource size and a
     * phone gets the screen width with getScreenHeight.
     */
    public static void setDialogSize(Dialog dialog, Resources res, int type) {
        applyDialogSize(dialog, res, type, false, false);
    }

    /**
     * Three cases. With realTablet the dialog takes the screen width, and its height depends on
     * orientation. Otherwise a tablet takes fixed dimensions, where type 1 selects the
     * mod_password pair and any other type the login pair. A phone falls back to the same
     * screen-based size as realTablet. landscape is ignored on the tablet branch. Example: a
     * tablet with type 2 gets login_dialog_width by login_dialog_height.
     */
    public static void applyDialogSize(Dialog dialog, Resources res, int type, boolean realTablet,
                                       boolean landscape) {
        Window window = dialog.getWindow();
        if (null != window) {

            int width;
            int height;

            if (realTablet) {

                width = DeviceUtil.getScreenWidth();

                if (!landscape) {
                    height = DeviceUtil.getScreenHeight();
                } else {
                    // Landscape uses getFullScreenHeight instead of getScreenHeight.
                    height = DeviceUtil.getFullScreenHeight();
                }

            } else {

                if (DeviceUtil.isTablet()) {

                    if (type == 1) {
                        height = res.getDimensionPixelSize(R.dimen.mod_password_dialog_height);
                        width = res.getDimensionPixelSize(R.dimen.mod_password_dialog_width);
                    } else {
                        height = res.getDimensionPixelSize(R.dimen.login_dialog_height);
                        width = res.getDimensionPixelSize(R.dimen.login_dialog_width);
                    }

                } else {

                    width = DeviceUtil.getScreenWidth();

                    if (!landscape) {
                        height = DeviceUtil.getScreenHeight();
                    } else {
                        height = DeviceUtil.getFullScreenHeight();
                    }
                }
            }
            window.setGravity(Gravity.CENTER);
            window.setLayout(width, height);
        }
    }



    /**
     * Applies one value to both cancel-on-back and cancel-on-touch-outside.
     */
    public static void setDialogCancelable(DialogFragment frag, boolean cancelable) {
        setDialogCancelFlags(frag, cancelable, cancelable);
    }

    public static void setDialogCancelFlags(DialogFragment frag, boolean cancelable, boolean canceledOnTouchOutside) {
        frag.setCancelable(cancelable);
        // getDialog() returns null until the fragment has created its dialog, so call this only
        // after that point.
        frag.getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    public static void setFullScreenDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (null != window) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Tablets and wide screens get a fixed menu width and phones the full width. Either way the
     * dialog spans the full height and is pinned to the start edge, like a side panel.
     */
    public static void setViewerMenuDialogSize(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (null != window) {

            int w;
            if (DeviceUtil.isTablet() || DeviceUtil.isWideScreen()) {
                w = res.getDimensionPixelSize(R.dimen.viewer_menu_dialog_width);
            } else {
                w = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            window.setGravity(Gravity.START);
            window.setLayout(w, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Centered, with width and height both fixed by pay dialog dimensions.
     */
    public static void setPayDialogSize(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (null != window) {

            window.setGravity(Gravity.CENTER);

            window.setLayout(
                    res.getDimensionPixelSize(R.dimen.pay_dialog_width),
                    res.getDimensionPixelSize(R.dimen.pay_dialog_height));
        }
    }

    /**
     * Anchored to the bottom and as wide as the screen, with a height from a resource.
     */
    public static void setShareDialogSize(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (null != window) {

            window.setGravity(Gravity.BOTTOM);

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, res.getDimensionPixelSize(R.dimen.share_dialog_width));
        }
    }
}
