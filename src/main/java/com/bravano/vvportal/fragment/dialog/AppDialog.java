/*
 * Common dialog shell: removes the window title, inflates the shared message layout, and gives
 * subclasses helpers that fill a text view or button and hide it when its text is empty.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cn.touchv.av4fj92.R;

/**
 * Base of the app's dialogs: a title-less dialog with a title, a message, a hint and up to three
 * buttons (layout dialog_message). Empty parts are hidden.
 */
public class AppDialog extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_message, container, false);
    }

    protected static void setText(View root, int id, CharSequence text) {
        TextView view = root.findViewById(id);
        view.setText(text);
        // Null or empty text hides the view, so subclasses remove a part by passing null.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    protected static void setButton(View root, int id, CharSequence text, View.OnClickListener listener) {
        setText(root, id, text);
        // The listener is set even when the button is hidden.
        root.findViewById(id).setOnClickListener(listener);
    }
}
