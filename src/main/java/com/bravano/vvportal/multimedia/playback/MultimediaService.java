/*
 * Keeps the playing shelf item in a static field. play sets it, removeBook clears it and
 * onItemPurchased checks it. play and removeBook also start and stop the service through the
 * application instance, and a purchase of the current item posts a refresh event to the subscribed
 * screens.
 */
package com.bravano.vvportal.multimedia.playback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.multimedia.event.MultimediaRefreshEvent;
import com.bravano.vvportal.qr.ShelfItem;

import org.greenrobot.eventbus.EventBus;

/**
 * Background playback of audio and video books. The item being played is kept statically so the
 * other screens can ask for it without binding. Playing the media is a device's work: this
 * stand-in keeps the item and plays nothing.
 */
public class MultimediaService extends Service {
    // null while nothing plays
    private static ShelfItem currentItem;

    public static ShelfItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The book whose lesson was chosen becomes the item being played.
     */
    public static void play(ShelfItem item) {
        currentItem = item;
        // VVPApplication.instance must already be set. Starting a service that is already running
        // only delivers another start request to it.
        VVPApplication.instance.startService(new Intent(VVPApplication.instance, MultimediaService.class));
    }

    /**
     * Stops playback when the removed book is the one playing; other books are left alone.
     */
    public static void removeBook(int bookId) {
        // Books are matched by id only, so removing any book while nothing plays does nothing.
        if (currentItem != null && currentItem.id == bookId) {
            currentItem = null;
            VVPApplication.instance.stopService(new Intent(VVPApplication.instance, MultimediaService.class));
        }
    }

    /**
     * A purchase of the playing item unlocks its lessons, so the player screens are asked to
     * refresh.
     */
    public static void onItemPurchased(int bookId, int bookType) {
        // bookType is not compared, so only the id decides whether the refresh is posted.
        if (currentItem != null && currentItem.id == bookId) {
            EventBus.getDefault().post(new MultimediaRefreshEvent());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, so other code reaches it only through
        // the static methods.
        return null;
    }
}
