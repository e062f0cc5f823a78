/*
 * Broadcast receiver whose only work is clearing the application's stored tag pairs. It does not
 * read the intent, so any intent delivered to it clears them.
 */
package com.bravano.vvportal.bootstrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravano.vvportal.VVPApplication;

/**
 * Receives the delete action of PushNotifier's notification: once the user clears it, the pushes
 * it summed up are no longer pending.
 */
public class PushDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        VVPApplication.instance.clearTagPairs();
    }
}
