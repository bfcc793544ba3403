/*
 * Posts the app's two kinds of notification, each opening MainActivity and dismissed when tapped.
 * notify first creates the notification channel on Android 8.0 and later, then fills a builder
 * through the helper for the requested Info and posts it. The Wi-Fi client notification also
 * schedules an alarm that fires the PendingIntent from Utils.getNotificationCancellerIntent after
 * CANCEL_DELAY_MILLIS.
 */
package com.welvara.hotspot.helper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.welvara.hotspot.Constants;
import com.welvara.hotspot.R;
import com.welvara.hotspot.background.NotificationCanceller;
import com.welvara.hotspot.ui.activity.MainActivity;
import com.welvara.hotspot.utils.Utils;

public class NotificationHelper {

    /**
     * The same id names the channel created in notify and is given to each builder, which ties
     * every notification to that channel on Android 8.0 and later.
     */
    private static final String CHANNEL_ID = "1";

    /**
     * The ordinals are used as a notification id and in PendingIntent request codes, so reordering
     * the constants changes those numbers.
     */
    public enum Info {
        WIFI_CLIENT_RUNNING,
        ROAMING_DISCOVERED_MOBILE_DATA_OFF
    }

    public static void notify(Info info, Context context) {
        // Channels exist only from API 26. Creating one with an id that already exists does not
        // add a second channel, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            String name = context.getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        switch (info) {
            case WIFI_CLIENT_RUNNING:
                wifiClientRunning(builder, context);
                // The fixed id means a repeat post replaces the earlier notification instead of
                // stacking, and NotificationCanceller cancels it by the same id.
                notificationManager.notify(NotificationCanceller.REQUEST_CANCELLER, builder.build());
                break;

            case ROAMING_DISCOVERED_MOBILE_DATA_OFF:
                roamingDiscoveredMobileDataOff(builder, context);
                // Posted under its ordinal, 1, so a repeat post replaces the earlier roaming
                // notification.
                notificationManager.notify(info.ordinal(), builder.build());
                break;
        }

    }

    private static void roamingDiscoveredMobileDataOff(NotificationCompat.Builder builder, Context context) {
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(context.getString(R.string.roaming_data_off_title));
        builder.setContentText(context.getString(R.string.roaming_data_off_message));
        Intent intent = new Intent(context, MainActivity.class);

        // The request code is REQUEST_NOTIF_BASE plus the ordinal, so each Info kind gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT reuses an existing one and replaces its extras.
        PendingIntent pending = PendingIntent.getActivity(context, Info.ROAMING_DISCOVERED_MOBILE_DATA_OFF.ordinal() + Constants.REQUEST_NOTIF_BASE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pending);

        // Removes the notification when the user taps it.
        builder.setAutoCancel(true);
    }

    private static void wifiClientRunning(NotificationCompat.Builder builder, Context context) {
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(context.getString(R.string.wifi_disabled_for_ap_title));
        builder.setContentText(context.getString(R.string.wifi_disabled_for_ap_content));
        Intent intent = new Intent(context, MainActivity.class);

        // Same request code scheme as the roaming case, here REQUEST_NOTIF_BASE plus ordinal 0.
        PendingIntent pending = PendingIntent.getActivity(context, Info.WIFI_CLIENT_RUNNING.ordinal() + Constants.REQUEST_NOTIF_BASE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pending);

        builder.setAutoCancel(true);

        // Schedule the notification to be cancelled two minutes later
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires even when the device is asleep. On newer APIs set() is inexact, so the
        // cancel may run later.
        manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + NotificationCanceller.CANCEL_DELAY_MILLIS, Utils.getNotificationCancellerIntent(context));
    }
}
