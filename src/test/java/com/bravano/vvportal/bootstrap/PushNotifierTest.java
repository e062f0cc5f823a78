/*
 * Posts push payloads through PushNotifier and checks the shadow NotificationManager. A second
 * pending push replaces the single notification with an inbox summary, and sending its delete
 * intent empties the app's pending tag lists. Thumbnail loading is checked against the book image
 * loader's cache.
 */
package com.bravano.vvportal.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.account.task.XgPushHelper;
import com.bravano.vvportal.helper.CacheKeyUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

/**
 * A push becomes one notification, summed up as an inbox once two are pending; deleting it
 * clears what was pending; thumbnails come from the image loaders (a sign-in's push registration:
 * ThirdPartyLoginHelperTest).
 */
public class PushNotifierTest extends AppTest {

    @Test
    public void pushesShowAsOneNotificationUntilDeleted() throws Exception {
        // All notifications are read back from this shadow, and they are always looked up by
        // push_notification_id.
        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        PushNotifier.showNotificationFromJson("{\"title\":\"New book\",\"content\":\"Read it\"}");
        await("the first notification", () -> manager.size() == 1);
        Notification first = manager.getNotification(R.id.push_notification_id);
        assertEquals("New book", first.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Read it", first.extras.getString(NotificationCompat.EXTRA_TEXT));
        // The notification has an accent color set, so it is not the default.
        assertNotEquals(Notification.COLOR_DEFAULT, first.color);

        // This push has no content field, and its title becomes the summary's text.
        PushNotifier.showNotificationFromJson("{\"title\":\"New course\"}");
        // await compares the instances, so this waits until a new notification has replaced the
        // first one under the same id.
        await("the summary", () -> manager.getNotification(R.id.push_notification_id) != first);
        Notification summary = manager.getNotification(R.id.push_notification_id);
        assertEquals(1, manager.size());
        // The summary title is formatted with the number of pending pushes, here 2.
        assertEquals(app.getString(R.string.sts_20011, 2), summary.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("New course", summary.extras.getString(NotificationCompat.EXTRA_TEXT));
        // The inbox lines list the pending titles oldest first.
        assertEquals("[New book, New course]", Arrays.toString(summary.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)));

        summary.deleteIntent.send();
        // The delete intent is handled asynchronously, hence the await.
        await("the pending pushes to clear", () -> app.tagList.isEmpty() && app.tagValueList.isEmpty());
    }

    @Test
    public void thumbnailsComeFromTheLoaders() {
        // A URL that is not cached gives null.
        assertNull(XgPushHelper.loadThumbnail("http://127.0.0.1/cover.png"));
        // The bitmap is stored under the key that CacheKeyUtils builds from the URL, which is how
        // loadThumbnail finds it.
        app.bookImageLoader.putBitmap(CacheKeyUtils.buildKey("http://127.0.0.1/cover.png"),
                Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        Bitmap thumbnail = XgPushHelper.loadThumbnail("http://127.0.0.1/cover.png");
        // A 300×200 source comes back as a 100×100 thumbnail, so both sides are fixed whatever the
        // aspect ratio.
        assertEquals(100, thumbnail.getWidth());
        assertEquals(100, thumbnail.getHeight());
    }
}
