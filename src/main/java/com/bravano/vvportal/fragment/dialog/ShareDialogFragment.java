/*
 * Shows a small dialog whose title is an item's name and whose message is a share text, with one
 * button that closes it. canShare tells beforehand whether there is anything to share. newInstance
 * stores the two texts in the arguments under fixed keys, and onViewCreated reads them back under
 * the same keys; onStart then sizes the window.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.helper.DialogLayoutHelper;

/**
 * Stand-in for the share dialog (sharing goes to sign-in services, not rebuilt here): it shows what
 * would be shared (the name and the share text) with a close button.
 */
public class ShareDialogFragment extends AppDialog {

    /**
     * Something can be shared when it has a name and a book or moment id.
     */
    public static boolean canShare(boolean switchBk, int momentId, int momentCircleId, int isbn, String ebookName,
                                   int shareType, int columnId, String fileName) {
        // Both parts must hold: name "A" with isbn 0 and momentId 5 gives true, while an empty or
        // null name gives false whatever the ids are.
        return !TextUtils.isEmpty(ebookName) && (isbn > 0 || momentId > 0);
    }

    public static ShareDialogFragment newInstance(boolean switchBk, int momentId, int momentCircleId, int isbn,
                                                  String ebookName, int shareType, int columnId, String momentContent,
                                                  String imgURL, String fileName, int tab, long currentTime,
                                                  int isWrap, String sourceName, int columnIndex) {
        Bundle args = new Bundle();
        args.putString("KEY_EBOOK_NAME", ebookName);
        args.putString("KEY_MOMENT_CONTENT", momentContent);
        ShareDialogFragment fragment = new ShareDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // newInstance always sets arguments; a fragment created some other way throws
        // IllegalStateException here.
        Bundle args = requireArguments();
        setText(root, R.id.dialog_title, args.getString("KEY_EBOOK_NAME"));
        setText(root, R.id.dialog_message, args.getString("KEY_MOMENT_CONTENT"));
        setText(root, R.id.dialog_hint, null);
        setText(root, R.id.dialog_btn2, null);
        setText(root, R.id.dialog_btn3, null);
        setButton(root, R.id.dialog_btn1, getString(R.string.share_close), v -> dismissAllowingStateLoss());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, which shows the dialog, so the size is applied to the shown
        // window each time it starts.
        DialogLayoutHelper.setShareDialogSize(getDialog(), getResources());
    }
}
