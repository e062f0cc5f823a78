/*
 * Builds and shows the app's dialog fragments from string resources and caller data. Message
 * dialogs all come from MessageDialogFragment.newInstance with a tag, title, message, button
 * labels and two booleans; the variants differ in which resources fill those slots and whether a
 * callback or extra state is set before showing. Several show methods first look the tag up in the
 * fragment manager and do nothing if a fragment is already there, so repeated calls do not stack
 * copies; showActionDialog and showOptionDialog skip that check. Share dialogs funnel through
 * showShareDialog, which shows a fragment under FRAG_VVP_SHARE only when
 * ShareDialogFragment.canShare accepts the arguments.
 */
package com.bravano.vvportal.account.task;

import android.content.res.Resources;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bootstrap.BookTextHelper;
import com.bravano.vvportal.fragment.dialog.MessageDialogFragment;
import com.bravano.vvportal.fragment.dialog.PayDialogFragment;
import com.bravano.vvportal.fragment.dialog.ShareDialogFragment;
import com.bravano.vvportal.image.ImageUrlHelper;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.BookShelfResult;
import com.bravano.vvportal.qr.OrderInfo;

import java.util.ArrayList;

public class DialogLauncher {
    /**
     * Passes null for the title and the second button, so only the message and one button label
     * are supplied; both flags are true.
     */
    public static void showSimpleDialog(Resources r, FragmentManager fragmentManager, String tag) {
        if (fragmentManager.findFragmentByTag(tag) == null) {
            MessageDialogFragment.newInstance(tag, null, r.getString(R.string.sts_12019), r.getString(R.string.sts_14028), null, true, true)
                    .show(fragmentManager, tag);
        }
    }

    /**
     * Uses the newInstance overload with one more string than the other dialogs: a title, a null
     * second field and three further strings, with both flags false where the simple dialog passes
     * true.
     */
    public static void showConfirmDialog(Resources r, FragmentManager fragmentManager, String tag, MessageDialogFragment.MessageCallback callback) {
        if (fragmentManager.findFragmentByTag(tag) == null) {
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(tag, r.getString(R.string.sts_14041)
                    , null, r.getString(R.string.sts_14043), r.getString(R.string.sts_14044), r.getString(R.string.sts_14042)
                    , false, false);
            // The callback is set before show, so it is in place when the fragment is added.
            messageDialogFragment.setCallback(callback);
            messageDialogFragment.show(fragmentManager, tag);
        }
    }

    /**
     * There is no tag check here, so each call adds a new dialog even if one with the same tag is
     * showing. The hint, identifier, type and url are handed to the fragment through setActionData
     * before it is shown.
     */
    public static void showActionDialog(Resources r, FragmentManager fragmentManager, String tag,
                                        MessageDialogFragment.MessageCallback callback, String msgHint, String directiveIdentifier,
                                        int type, String url) {
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(tag, null, r.getString(R.string.sts_12018)
                , r.getString(R.string.sts_14008), r.getString(R.string.sts_14027), true, true);
        messageDialogFragment.setActionData(msgHint, directiveIdentifier, type, url);
        messageDialogFragment.setCallback(callback);
        messageDialogFragment.show(fragmentManager, tag);
    }

    public static void showOptionDialog(Resources r, FragmentManager fragmentManager, String tag,
                                        boolean clearToDo, MessageDialogFragment.MessageCallback callback) {
        String title = r.getString(R.string.sts_20004);
        String msg = r.getString(R.string.sts_20005);
        String btn1, btn2;
        // clearToDo picks the buttons: true gives a single sts_14028 button and a null second one,
        // false gives two buttons. The same flag is also stored on the fragment through
        // setClearToDo.
        if(clearToDo) {
            btn1 = r.getString(R.string.sts_14028);
            btn2 = null;
        } else {
            btn1 = r.getString(R.string.sts_20007);
            btn2 = r.getString(R.string.sts_20006);
        }
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(
                tag
                , title, msg, btn1, btn2, false, false);
        messageDialogFragment.setClearToDo(clearToDo);
        messageDialogFragment.setCallback(callback);
        messageDialogFragment.show(fragmentManager, tag);
    }

    /**
     * Looks up the same FRAG_VVP_SHARE tag that showShareDialog uses; dismissAllowingStateLoss
     * lets the dismissal go through even after the host's state has been saved.
     */
    public static void dismissShareDialog(FragmentManager fragmentManager) {
        ShareDialogFragment shareDialogFragment = (ShareDialogFragment)
                fragmentManager.findFragmentByTag("FRAG_VVP_SHARE");
        if (shareDialogFragment != null) {
            shareDialogFragment.dismissAllowingStateLoss();
        }
    }

    public static void showPayDialog(FragmentManager fragmentManager,
                                     int btn1, int btn2, int moneyType, String money, int btnType,
                                     String orderPrice, String orderNo, String bookId, PayDialogFragment.PayCallback callback,
                                     OrderInfo orderInfo, String payScene, String orderName, ArrayList<DownloadTask> taskList,
                                     int purchaseType, boolean canUseZft) {
        // show(transaction, tag) adds the fragment through this transaction and commits it; when a
        // FRAG_PAY fragment already exists, nothing is shown.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        PayDialogFragment payDialogFragment = (PayDialogFragment) fragmentManager.findFragmentByTag("FRAG_PAY");

        if (payDialogFragment == null) {
            // The argument order differs from this method's parameter list: btnType comes before
            // orderPrice, and money comes after orderNo.
            payDialogFragment = PayDialogFragment.newInstance(btn1, btn2, moneyType,
                    btnType, orderPrice, orderNo, money, bookId, orderInfo, payScene, orderName, taskList, purchaseType, canUseZft);
            payDialogFragment.setCallback(callback);
            payDialogFragment.show(transaction, "FRAG_PAY");
        }
    }

    /**
     * Shares a bookshelf entry with shareType 2, building the cover URL from its host, name and
     * file; tab, currentTime and columnIndex are all 0.
     */
    public static void showShareBookDialog(FragmentManager fragmentManager, BookShelfResult book) {
        String imgUrl = ImageUrlHelper.getCoverUrl(book.coverHost, book.name, book.coverFile);
        String txt = BookTextHelper.getShareText(book);
        showShareDialogWithDefaults(fragmentManager, false,
                -1, -1, book.id, book.name,
                2, book.columnId, txt, imgUrl, book.fileName, 0, 0L, 0);
    }

    /**
     * Same as shareBookWithProgress with tab 0 and currentTime 0.
     */
    public static void shareBook(FragmentManager fragmentManager, BookInfo book) {
        shareBookWithProgress(fragmentManager, book, 0, 0L);
    }

    /**
     * BookInfo shares use shareType 1 and pass the caller's tab and currentTime together with the
     * book's columnIndex.
     */
    public static void shareBookWithProgress(FragmentManager fragmentManager, BookInfo book, int tab, long currentTime) {
        String imgUrl = ImageUrlHelper.getCoverUrl(book);
        String txt = BookTextHelper.getShareText(book);
        showShareDialogWithDefaults(fragmentManager,
                false, -1, -1, book.id, book.name,
                1, book.columnId, txt, imgUrl, book.fileName, tab, currentTime, book.columnIndex);
    }

    /**
     * Takes the button label from the application instance instead of a passed Resources, so it
     * needs VVPApplication.instance to be set.
     */
    public static void showMessageDialog(FragmentManager fragmentManager, String tag, String msg, MessageDialogFragment.MessageCallback callback) {
        if (fragmentManager.findFragmentByTag(tag) == null) {
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(tag, null, msg, VVPApplication.instance.getString(R.string.sts_14028), null, true, true);
            messageDialogFragment.show(fragmentManager, tag);
            messageDialogFragment.setCallback(callback);
        }
    }

    /**
     * Both book share paths come through here with switchBk false and moment ids -1; this fills in
     * isWrap as 1 and sourceName as an empty string.
     */
    private static void showShareDialogWithDefaults(FragmentManager fragmentManager, boolean switchBk,
                                                    int momentId, int momentCircleId, int isbn, String ebookName,
                                                    int shareType, int columnId, String momentContent, String imgURL, String fileName,
                                                    int tab, long currentTime, int columnIndex) {
        showShareDialog(fragmentManager, switchBk,
                momentId, momentCircleId, isbn, ebookName,
                shareType, columnId, momentContent, imgURL, fileName,
                tab, currentTime, 1, "", columnIndex);
    }

    public static void showShareDialog(FragmentManager fragmentManager, boolean switchBk,
                                       int momentId, int momentCircleId, int isbn, String ebookName,
                                       int shareType, int columnId, String momentContent, String imgURL, String fileName,
                                       int tab, long currentTime, int isWrap, String sourceName, int columnIndex) {
        // canShare sees only some of the arguments; when it returns false the method does nothing
        // and reports nothing to the caller.
        if (ShareDialogFragment.canShare(switchBk, momentId, momentCircleId, isbn, ebookName, shareType, columnId, fileName)) {
            ShareDialogFragment shareDialogFragment = ShareDialogFragment.newInstance(switchBk,
                    momentId, momentCircleId, isbn, ebookName, shareType, columnId, momentContent, imgURL, fileName,
                    tab, currentTime, isWrap, sourceName, columnIndex);
            shareDialogFragment.show(fragmentManager, "FRAG_VVP_SHARE");
        }
    }

    /**
     * Null title and null second button, so only a message and one button; both flags are false.
     */
    public static void showInfoDialog(Resources resources, FragmentManager fragmentManager, String tag) {
        if (fragmentManager.findFragmentByTag(tag) == null) {
            MessageDialogFragment.newInstance(tag, null, resources.getString(R.string.sts_14045), resources.getString(R.string.sts_14046)
                    , null, false, false)
                    .show(fragmentManager, tag);
        }
    }
}
