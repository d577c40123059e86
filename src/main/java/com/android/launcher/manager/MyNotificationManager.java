/*
 * Posts three kinds of status-bar notifications for the launcher from one lazily created instance
 * that holds the application context and the system NotificationManager. Update notices are built
 * and posted right away on the caller's thread. Push-message and app-installed notices are packed
 * into Messages and sent to an inner Handler bound to the main looper, so they are built and
 * posted on the main thread whichever thread asks. Tapping a notice either opens UpdateActivity or
 * starts one of two launcher services with the notice's data.
 */
package com.android.launcher.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.launcher.LauncherApplication;
import com.android.launcher.UpdateActivity;
import com.android.launcher.push.CustomJPushService;
import com.android.launcher.service.CustomJCommonService;
import com.android.launcher.util.PackageUtil;
import com.obvivio.launcher.R;
import com.umeng.update.UpdateResponse;

import java.lang.reflect.Field;

public class MyNotificationManager {
	private static MyNotificationManager mInstance = null;

	/**
	 * Fixed notification id for update notices, so each new update notice replaces the previous
	 * one instead of stacking.
	 */
	private static final int NOTIFICATION_APP_UPDATE = 1;
	
	private Context mContext;
	private NotificationManager mNotificationManager;
	private MyHandler mHandler;

	/**
	 * The Handler and the NotificationManager both come from the application context, so the
	 * instance holds on to no activity.
	 */
	private MyNotificationManager() {
		mContext = LauncherApplication.getInstance().getApplicationContext();
		mHandler = new MyHandler(mContext);
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Created on the first call; later calls return the same object and its handler.
	 */
	public static MyNotificationManager getInstance() {
		if (mInstance == null) {
			mInstance = new MyNotificationManager();
		}
		return mInstance;
	}

	/**
	 * Returns at once, because the notice is built later on the main thread. id is used both as
	 * the PendingIntent request code and, plus 10000, as the notification id.
	 */
	public void showPushMessageNotification(int type, long id, String title, String content, Bitmap icon, boolean clear, String data) {
		mHandler.showPushMessageNotification(type, id, title, content, icon, clear, data);
	}

	/**
	 * Queues an installed-app notice for pkg; an empty or uninstalled package ends up posting
	 * nothing.
	 */
	public void showInstalledNotify(String pkg) {
		mHandler.showAppInstalledNotify(pkg);
	}
	
	/**
	 * Builds and posts the update notice on the calling thread. The UpdateResponse travels inside
	 * a nested Bundle under "updateinfo", next to a "hasupdate" flag, so UpdateActivity must read
	 * that Bundle extra first and then the serializable inside it.
	 */
	public void showUpdateNotification(String updateTitle, String updateContent,UpdateResponse updateInfo) {
        int icon = R.drawable.ic_launcher_home;
        CharSequence tickerText = mContext.getText(R.string.pref_title_update);
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        CharSequence contentTitle = updateTitle;
        CharSequence contentText = updateContent;
        Intent notificationIntent  = new Intent(mContext, UpdateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("updateinfo", updateInfo);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("hasupdate", true);
        notificationIntent.putExtra("updateinfo", bundle);
        // FLAG_ONE_SHOT lets the tap fire only once, and the fixed notification id means a newer
        // update notice replaces the shown one.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        notification.setLatestEventInfo(mContext, contentTitle, contentText,
                contentIntent);
        notification.contentIntent = contentIntent;
        mNotificationManager.notify(NOTIFICATION_APP_UPDATE, notification);
	}

	/**
	 * The public methods pack their arguments into the Message data Bundle, and the private
	 * overloads unpack them by the same keys, so a key renamed on one side must be renamed on the
	 * other.
	 */
	class MyHandler extends Handler {

		private static final int MSG_SHOW_PUSH_NOTIFICATION = 1;
		private static final int MSG_SHOW_APP_INSTALLED_NOTIFICATION = 2;

		public MyHandler(Context appContext) {
			// Binding to the main looper rather than the caller's looper makes notification
			// building run on the UI thread even when a push arrives on a worker thread.
			super(appContext.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PUSH_NOTIFICATION:
				showPushMessageNotification(msg);
				break;

			case MSG_SHOW_APP_INSTALLED_NOTIFICATION:
				showInstalledNotify(msg);
				break;

			default:
				break;
			}
		}

		public void showPushMessageNotification(int type, long id, String title, String content, Bitmap icon, boolean clear, String data) {
			Message sMessage = obtainMessage(MSG_SHOW_PUSH_NOTIFICATION);
			sMessage.getData().putInt("type", type);
			sMessage.getData().putLong("id", id);
			sMessage.getData().putString("title", title);
			sMessage.getData().putString("content", content);
			// The Bitmap is stored as a Parcelable; a null icon is kept as null and checked later.
			sMessage.getData().putParcelable("icon", icon);
			sMessage.getData().putBoolean("clear", clear);
			sMessage.getData().putString("data", data);
			sendMessage(sMessage);
		}

		public void showAppInstalledNotify(String pkg) {
			Message sMessage = obtainMessage(MSG_SHOW_APP_INSTALLED_NOTIFICATION);
			sMessage.getData().putString("pkg", pkg);
			sendMessage(sMessage);
		}

		@SuppressWarnings("deprecation")
		private void showPushMessageNotification(Message sMessage) {
			Bundle sBundle = sMessage.getData();
			int type = sBundle.getInt("type");
			long id = sBundle.getLong("id");
			String title = sBundle.getString("title");
			String content = sBundle.getString("content");
			Bitmap icon = (Bitmap) sBundle.getParcelable("icon");
			boolean clear = sBundle.getBoolean("clear");
			String data = sBundle.getString("data");

			Notification sNotification = new Notification();
			sNotification.tickerText = title;
			sNotification.icon = R.drawable.ic_notification_default;
			sNotification.when = System.currentTimeMillis();
			sNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			// With clear false, FLAG_NO_CLEAR is added so a clear-all leaves the notice in place;
			// FLAG_AUTO_CANCEL still removes it on tap.
			if (!clear) {
				sNotification.flags |= Notification.FLAG_NO_CLEAR;
			}

			// A tap starts CustomJPushService with action "f" and the push fields; the content
			// text is not passed along.
			String action = "f";
			Bundle args = new Bundle();
			args.putInt("type", type);
			args.putLong("id", id);
			args.putString("title", title);
			args.putString("data", data);

			Intent sIntent = CustomJPushService.actionPushServiceIntent(mContext, action, args);
			// Request code (int) id gives each push its own PendingIntent, and FLAG_UPDATE_CURRENT
			// makes a repeated id replace the extras of the earlier one instead of keeping stale
			// ones.
			PendingIntent contentIntent = PendingIntent.getService(mContext, (int) id, sIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// setLatestEventInfo fills contentView with the platform's standard layout, and the
			// icon block below reads that layout's id, so this call must come first.
			sNotification.setLatestEventInfo(mContext, title, content, contentIntent);
			
			// With a custom icon, the standard layout is inflated locally only to learn view ids,
			// and the bitmap is then set by id on the RemoteViews.
			if (icon != null) {
				try {

					LayoutInflater sLayoutInflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					int layoutId = sNotification.contentView.getLayoutId();

					// 在系统通知布局中找到最后一个 ImageView 替换为自定义图标
					View contentView = sLayoutInflater.inflate(layoutId, null);
					if (contentView instanceof ViewGroup) {
						int count = ((ViewGroup) contentView).getChildCount();
						// Walks the children from last to first: with three children it checks
						// indexes 2, 1 and 0 and stops at the first ImageView.
						for (int i = count; i > 0; i--) {
							View childView = ((ViewGroup) contentView).getChildAt(i - 1);
							if (childView instanceof ImageView) {
								sNotification.contentView.setImageViewBitmap(childView.getId(), icon);
								break;
							}
						}
					}

					// The bitmap is also set on the platform's internal icon id, which is read by
					// reflection. Any failure here or above is caught and printed, and the notice
					// is still posted with the default icon.
					Class<?> clazz = Class.forName("com.android.internal.R$id");
					Field field = clazz.getField("icon");
					field.setAccessible(true);
					int id_icon = field.getInt(null);
					sNotification.contentView.setImageViewBitmap(id_icon, icon);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Push id 7 is posted as notification 10007. The cast keeps only the low 32 bits of
			// the long id, just as the request code above does.
			mNotificationManager.notify((int) id + 10000, sNotification);
		}

		private void showInstalledNotify(Message message) {
			try {
				String pkg = message.getData().getString("pkg");
				// A null or empty package name skips everything.
				if (!TextUtils.isEmpty(pkg)) {
					PackageManager pm = mContext.getPackageManager();
					// Throws NameNotFoundException when pkg is not installed; the catch below
					// swallows it, so no notice is shown.
					ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
					if (appInfo != null) {
						String appName = appInfo.loadLabel(pm).toString();

						String title = mContext.getString(R.string.app_installed_title, appName);

						// The package's uid serves as both the PendingIntent request code and the
						// notification id, so a second install notice for the same app replaces
						// the first.
						int uid = PackageUtil.getUid(mContext, pkg);

						int icon = R.drawable.ic_notify_installed_small;
						long when = System.currentTimeMillis();
						
						Notification notification = new Notification(icon, title, when);
				        notification.flags = Notification.FLAG_AUTO_CANCEL;
						
						Bundle args = new Bundle();
						args.putString("pkg", pkg);

						// Tapping the notice starts CustomJCommonService with the command
						// "openInstalledApp" and the package name.
						Intent intent = CustomJCommonService.pendingCommonService(mContext,
								"openInstalledApp", args);
						String content = mContext.getString(R.string.app_installed_prompt);
						PendingIntent contentIntent = PendingIntent.getService(mContext, uid, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						notification.setLatestEventInfo(mContext, title, content,
								contentIntent);
				        notification.contentIntent = contentIntent;
				        mNotificationManager.notify(uid, notification);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
