/*
 * Cancels the notification with ID REQUEST_CANCELLER whenever a broadcast reaches it, ignoring the
 * intent's contents.
 */
package com.welvara.hotspot.background;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Simple Broadcast receiver to cancel notification.
 */
public class NotificationCanceller extends BroadcastReceiver {

	/**
	 * Used as the notification ID passed to cancel.
	 */
	public static final int REQUEST_CANCELLER = 1009;
	/**
	 * Two minutes: 2 × 60 × 1000 = 120000 ms.
	 */
	public static final int CANCEL_DELAY_MILLIS = 2 * 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(REQUEST_CANCELLER);
	}
}
