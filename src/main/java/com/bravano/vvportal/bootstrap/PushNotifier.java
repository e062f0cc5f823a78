/*
 * Shows a push message as one system notification. showNotificationFromJson parses title and
 * content on the cached executor. showNotification records the pair on the application instance,
 * then builds a notification that summarizes every recorded tag once there is more than one. Each
 * post uses the same notification id, so a new push replaces the previous notification. Tapping
 * opens the home intent with a START_FROM_NOTIFICATION extra, dismissing sends a delete broadcast,
 * and the badge count is the size of tagList.
 */
package com.bravano.vvportal.bootstrap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import androidx.palette.graphics.Palette;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VVPApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PushNotifier {

    private static void showNotification(String title, String content) {
        // Recording comes before the lists are read, so whatever addTagPair stores is already
        // counted by the size checks below.
        VVPApplication.instance.addTagPair(title, content);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VVPApplication.instance);

        Intent resultIntent = new Intent();
        VVPApplication.instance.resolveHomeIntent(resultIntent);
        resultIntent.putExtra("START_FROM_NOTIFICATION", true);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each push.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(
                VVPApplication.instance,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        final Intent deletedIntent = new Intent("com.bravano.vvportal.notification.del");
        PendingIntent deleteIntent = PendingIntent.getBroadcast(
                VVPApplication.instance,
                0,
                deletedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        ArrayList<String> mTagList = VVPApplication.instance.tagList;
        ArrayList<String> mTagValueList = VVPApplication.instance.tagValueList;

        NotificationCompat.InboxStyle inboxStyle = null;

        // Both lists need more than one entry. With three tags, the title becomes the sts_20011
        // string formatted with 3, and each tag is added as an inbox line; with one tag, the plain
        // title and content are used.
        if (mTagList != null && mTagList.size() > 1 &&
                mTagValueList != null && mTagValueList.size() > 1) {

            int tagCount = mTagList.size();

            // Several pushes pending: the summary becomes the title, the original title the text
            content = title;
            title = VVPApplication.instance.getString(R.string.sts_20011, tagCount);

            inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);

            for (int i = 0; i < tagCount; i++) {
                inboxStyle.addLine(mTagList.get(i));
            }
        }

        if (inboxStyle != null) {
            mBuilder.setStyle(inboxStyle);
        }

        // Pre-Lollipop devices get the launcher icon as the small icon; newer ones get the
        // separate notification icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_notification);
        }

        Bitmap large_icon_bitmap = BitmapFactory.decodeResource(VVPApplication.instance.getResources(), R.mipmap.ic_launcher);
        mBuilder.setLargeIcon(large_icon_bitmap);

        // The palette is computed synchronously from the launcher bitmap. Light vibrant is
        // preferred, then vibrant; if neither exists, no accent color is set.
        Palette palette = Palette.from(large_icon_bitmap).generate();
        Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
        Palette.Swatch lightVibrantSwatch = palette.getLightVibrantSwatch();

        if (lightVibrantSwatch != null)
            mBuilder.setColor(lightVibrantSwatch.getRgb());
        else if (vibrantSwatch != null)
            mBuilder.setColor(vibrantSwatch.getRgb());

        // The full-screen intent is attached only when badges are not supported.
        if (!VVPApplication.isBadgeSupported()) {
            mBuilder.setFullScreenIntent(resultPendingIntent, true);
        }

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setDeleteIntent(deleteIntent);

        mBuilder.setPriority(Notification.PRIORITY_LOW);

        NotificationManager mNotifyMgr = (NotificationManager) VVPApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);

        // When no NotificationManager is returned, nothing is posted, although the tag pair is
        // already recorded.
        if (null != mNotifyMgr) {
            Notification notification = mBuilder.build();
            VVPApplication.applyBadgeCount(VVPApplication.instance.tagList.size(), notification);

            mNotifyMgr.notify(R.id.push_notification_id, notification);
        }

    }

    public static void showNotificationFromJson(final String pushJson) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject(pushJson);
                // optString returns an empty string for a missing key, so a push without a title
                // still shows, with an empty title.
                String title = jsonObject.optString("title");
                String content = jsonObject.optString("content");
                PushNotifier.showNotification(title, content);
            } catch (Exception e) {
                // Malformed JSON is only printed, and no notification is shown.
                e.printStackTrace();
            }
        });
    }
}
