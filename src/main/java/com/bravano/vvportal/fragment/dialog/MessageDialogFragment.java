/*
 * Shows a titled message whose texts and flags live entirely in the fragment arguments, so a
 * dialog recreated by the system rebuilds the same view. Extra data such as records, the hint and
 * the action fields can be added to the arguments after newInstance and before the view is
 * created. The first button reads the records at click time and hands them over as view tags. The
 * callback is held in a plain field, so after recreation it is null until set again, and the
 * buttons then only close the dialog.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.helper.DialogLayoutHelper;
import com.bravano.vvportal.record.MediaRecord;
import com.bravano.vvportal.record.PageRecord;

/**
 * A message with up to three buttons. The first button reports onAction; the others report
 * onCancel. Every button closes the dialog.
 */
public class MessageDialogFragment extends AppDialog {
    public interface MessageCallback {
        /**
         * The first button. Its view carries the dialog's records under R.id.alert_material_record
         * and R.id.alert_material_record_media.
         */
        void onAction(String tag, View view);

        /**
         * The second or third button; view.getId() tells which.
         */
        void onCancel(String tag, View view);
    }

    private MessageCallback callback;

    public static MessageDialogFragment newInstance(String tag, String title, String msg, String btn1, String btn2,
                                                    boolean cancelable, boolean canceledOnTouchOutside) {
        // The short form passes a null third button, which setText then hides.
        return newInstance(tag, title, msg, btn1, btn2, null, cancelable, canceledOnTouchOutside);
    }

    public static MessageDialogFragment newInstance(String tag, String title, String msg, String btn1, String btn2,
                                                    String btn3, boolean cancelable, boolean canceledOnTouchOutside) {
        Bundle args = new Bundle();
        args.putString("KEY_TAG", tag);
        args.putString("KEY_TITLE", title);
        args.putString("KEY_MSG", msg);
        args.putString("KEY_BTN1", btn1);
        args.putString("KEY_BTN2", btn2);
        args.putString("KEY_BTN3", btn3);
        args.putBoolean("KEY_CANCELABLE", cancelable);
        args.putBoolean("KEY_CANCELED_ON_TOUCH_OUTSIDE", canceledOnTouchOutside);
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(MessageCallback callback) {
        // The callback is not kept in the arguments, so it must be set again after recreation.
        this.callback = callback;
    }

    /**
     * The records are kept in the arguments, so a dialog restored with its activity still has them.
     */
    public void setRecord(PageRecord record) {
        // requireArguments throws if the fragment was not made through newInstance.
        requireArguments().putSerializable("KEY_RECORD", record);
    }

    public void setMediaRecord(MediaRecord mediaRecord, PageRecord record) {
        requireArguments().putSerializable("KEY_MEDIA_RECORD", mediaRecord);
        setRecord(record);
    }

    public void setClearToDo(boolean clearToDo) {
        requireArguments().putBoolean("KEY_CLEAR_TO_DO", clearToDo);
    }

    /**
     * The hint is shown under the message; the directive, type and url stay in the arguments.
     */
    public void setActionData(String msgHint, String directiveIdentifier, int type, String url) {
        Bundle args = requireArguments();
        args.putString("KEY_MSG_HINT", msgHint);
        args.putString("KEY_DIRECTIVE_IDENTIFIER", directiveIdentifier);
        args.putInt("KEY_ACTION_TYPE", type);
        args.putString("KEY_ACTION_URL", url);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        Bundle args = requireArguments();
        // All texts are read from the arguments here, so setActionData must run before this for
        // the hint to show.
        String tag = args.getString("KEY_TAG");
        setText(root, R.id.dialog_title, args.getString("KEY_TITLE"));
        setText(root, R.id.dialog_message, args.getString("KEY_MSG"));
        setText(root, R.id.dialog_hint, args.getString("KEY_MSG_HINT"));
        setButton(root, R.id.dialog_btn1, args.getString("KEY_BTN1"), v -> {
            // The records are read on click, not when the view is created, so records set later
            // still reach the callback.
            v.setTag(R.id.alert_material_record, args.getSerializable("KEY_RECORD"));
            v.setTag(R.id.alert_material_record_media, args.getSerializable("KEY_MEDIA_RECORD"));
            if (callback != null) callback.onAction(tag, v);
            // Closing with state loss allowed means a click after the activity has saved its state
            // still closes the dialog.
            dismissAllowingStateLoss();
        });
        // One listener serves the second and third buttons, and the callback tells them apart by
        // the view id.
        View.OnClickListener cancel = v -> {
            if (callback != null) callback.onCancel(tag, v);
            dismissAllowingStateLoss();
        };
        setButton(root, R.id.dialog_btn2, args.getString("KEY_BTN2"), cancel);
        setButton(root, R.id.dialog_btn3, args.getString("KEY_BTN3"), cancel);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = requireArguments();
        // Applied on every start, once the dialog exists, using the flags passed to newInstance.
        DialogLayoutHelper.setDialogCancelFlags(this, args.getBoolean("KEY_CANCELABLE"),
                args.getBoolean("KEY_CANCELED_ON_TOUCH_OUTSIDE"));
    }
}
