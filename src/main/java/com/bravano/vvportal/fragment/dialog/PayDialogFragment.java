/*
 * Shows an order name as the title and its money text as the message, with pay and cancel buttons
 * whose callbacks receive the order number. Only the order number, name, money and the two button
 * resources reach the arguments, and the hint and third button are always hidden. The callback is
 * a plain field, so after recreation it is null and clicks then only close the dialog.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.helper.DialogLayoutHelper;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.qr.OrderInfo;

import java.util.ArrayList;

/**
 * Stand-in for the billing dialog (pay channels are a billing service, not rebuilt here): it shows
 * an order's name and amount with a pay and a cancel button and only reports the user's choice.
 * No payment is ever made through it, so every order stays unpaid.
 */
public class PayDialogFragment extends AppDialog {
    public interface PayCallback {
        void onPay(String orderNo);

        void onPayCancel(String orderNo);
    }

    private PayCallback callback;

    /**
     * btn1 and btn2 are string resources for the pay and the cancel button; 0 hides the button.
     * The pay channel details (money and button type, price, book, order, scene, lessons,
     * purchase type, ZFT) are not shown by this plain dialog.
     */
    public static PayDialogFragment newInstance(int btn1, int btn2, int moneyType, int btnType, String orderPrice,
                                                String orderNo, String money, String bookId, OrderInfo orderInfo,
                                                String payScene, String orderName, ArrayList<DownloadTask> taskList,
                                                int purchaseType, boolean canUseZft) {
        Bundle args = new Bundle();
        args.putInt("KEY_BTN1", btn1);
        args.putInt("KEY_BTN2", btn2);
        args.putString("KEY_ORDER_NO", orderNo);
        args.putString("KEY_ORDER_NAME", orderName);
        args.putString("KEY_MONEY", money);
        PayDialogFragment fragment = new PayDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(PayCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        Bundle args = requireArguments();
        // The order number is read once here and captured by both button listeners.
        String orderNo = args.getString("KEY_ORDER_NO");
        setText(root, R.id.dialog_title, args.getString("KEY_ORDER_NAME"));
        setText(root, R.id.dialog_message, args.getString("KEY_MONEY"));
        // Passing null hides the hint and the third button of the shared layout.
        setText(root, R.id.dialog_hint, null);
        setText(root, R.id.dialog_btn3, null);
        setButton(root, R.id.dialog_btn1, buttonText(args.getInt("KEY_BTN1")), v -> {
            if (callback != null) callback.onPay(orderNo);
            dismissAllowingStateLoss();
        });
        setButton(root, R.id.dialog_btn2, buttonText(args.getInt("KEY_BTN2")), v -> {
            if (callback != null) callback.onPayCancel(orderNo);
            dismissAllowingStateLoss();
        });
    }

    private String buttonText(int resId) {
        // A resource id of 0 maps to null, which hides the button, so a btn2 of 0 leaves only the
        // pay button.
        return resId == 0 ? null : getString(resId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizes the window on each start, after the dialog exists.
        DialogLayoutHelper.setPayDialogSize(getDialog(), getResources());
    }
}
