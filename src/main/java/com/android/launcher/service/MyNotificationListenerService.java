package com.android.launcher.service;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

/**
 * Notification access for the launcher: once the user enables it, the launcher can clear the
 * status bar (cleaning) and an app's notification for a read message.
 */
public class MyNotificationListenerService extends NotificationListenerService {
	private static MyNotificationListenerService sInstance;

	/** The running service while notification access is on, else null. */
	public static MyNotificationListenerService getInstance() {
		return sInstance;
	}

	@Override
	public void onListenerConnected() {
		// The listener calls only work between connect and disconnect, so outside that window
		// getInstance returns null.
		sInstance = this;
	}

	@Override
	public void onListenerDisconnected() {
		sInstance = null;
	}

	@Override
	public void onDestroy() {
		sInstance = null;
		super.onDestroy();
	}

	/** Clears every notification that can be cleared. */
	public void cancelAllNotificationsWithSelfMethod() {
		cancelAllNotifications();
	}

	/** Clears the package's notifications, only those with this title when one is given. */
	public void cancleNotificationsWithPackageName(String packageName, String title) {
		for (StatusBarNotification sbn : getActiveNotifications()) {
			// A notification without a title gives the text "null" here, through String.valueOf.
			CharSequence sbnTitle = sbn.getNotification().extras.getCharSequence("android.title");
			// When title is null or empty, every notification of the package matches.
			if (sbn.getPackageName().equals(packageName)
					&& (TextUtils.isEmpty(title) || title.equals(String.valueOf(sbnTitle)))) {
				cancelNotification(sbn.getKey());
			}
		}
	}
}
