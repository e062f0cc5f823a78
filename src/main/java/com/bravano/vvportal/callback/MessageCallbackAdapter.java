/*
 * No-op implementation of both MessageCallback methods. A subclass overrides onAction, onCancel or
 * both, and a button left unhandled does nothing.
 */
package com.bravano.vvportal.callback;

import android.view.View;

import com.bravano.vvportal.fragment.dialog.MessageDialogFragment;

/**
 * Empty MessageCallback, so callers override only the buttons they handle.
 */
public class MessageCallbackAdapter implements MessageDialogFragment.MessageCallback {
    @Override
    public void onAction(String tag, View view) {
    }

    @Override
    public void onCancel(String tag, View view) {
    }
}
