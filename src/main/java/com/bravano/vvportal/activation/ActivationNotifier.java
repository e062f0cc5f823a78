/*
 * Turns an activation into an item-list update broadcast through BroadcastSender; the broadcast is
 * the same whichever book was activated.
 */
package com.bravano.vvportal.activation;

import com.bravano.vvportal.helper.BroadcastSender;

public final class ActivationNotifier {

    private ActivationNotifier() {
    }

    /** An activation changes what the shelves hold, so they reload their item lists. */
    public static void notifyActivated(int bookId) {
        BroadcastSender.sendUpdateItemList();
    }
}
