/*
 * Shows per-task download notifications for the launcher and handles taps on them. When first
 * created, a single instance registers itself as a DownloadTaskManager listener and registers a
 * broadcast receiver for four action strings. For the listed task types, listener callbacks map to
 * three states plus a progress percentage: started (1), ended with an error (2) and finished (3).
 * Each update rebuilds a custom RemoteViews layout and posts it through mHandler under the task's
 * id, so later updates replace earlier ones. Taps send broadcasts back to the receiver, which
 * pauses, resumes, opens or installs the task's app.
 */
package com.android.launcher.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.launcher.LauncherApplication;
import com.android.launcher.download.DownloadException;
import com.android.launcher.download.DownloadTask;
import com.android.launcher.download.DownloadTaskListener;
import com.android.launcher.download.DownloadTaskManager;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;

import java.lang.reflect.Method;

public class WidgetNotificationManager implements DownloadTaskListener {
	private static WidgetNotificationManager mInstance = null;

	private Context mContext;
	private NotificationManager mNotificationManager;

	private static String TAG = "WidgetNotificationManager";
	/**
	 * Created on the thread that first calls getInstance, and every notification update runs on
	 * it.
	 */
	private Handler mHandler;
	/**
	 * A single Builder is shared by every update, and each update sets the ticker, title, text,
	 * content and auto-cancel before build(), so values left over from an earlier task are
	 * overwritten.
	 */
	private Notification.Builder builder;
	private WidgetNotificationManager() {
		mContext = LauncherApplication.getInstance().getApplicationContext();
		mHandler = new Handler();
		
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new Notification.Builder(mContext);
		// Registering here means download callbacks start arriving as soon as getInstance is first
		// called.
		DownloadTaskManager.getInstance().addListener(WidgetNotificationManager.this);
		// The action fields and onClickReceiver are declared below, but as instance field
		// initializers they are assigned before this constructor body runs, so they are non-null
		// here.
		IntentFilter filter = new IntentFilter();
		filter.addAction(REDOWNLOAD_ACTION);
		filter.addAction(PAUSE_ACTION);
		filter.addAction(OPEN_ACTION);
		filter.addAction(INSTALL_ACTION);
		// From API 33 a dynamically registered receiver must state its export status;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(onClickReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(onClickReceiver, filter);
		}
	}

	/**
	 * Lazily creates the single instance; the first call fixes mHandler's thread and performs the
	 * listener and receiver registration.
	 */
	public static WidgetNotificationManager getInstance() {
		if (mInstance == null) {
			mInstance = new WidgetNotificationManager();
		}
		return mInstance;
	}
	/**
	 * The same field feeds both the broadcast Intents built below and the IntentFilter, so the
	 * sender and the receiver stay in step.
	 */
	private String REDOWNLOAD_ACTION="reDownloadApp";
	private String PAUSE_ACTION="pauseDownload";
	private String OPEN_ACTION="openAPP";
	private String INSTALL_ACTION="istallApp";
	/**
	 * Every action expects the DownloadTask as the Parcelable extra "task".
	 */
	BroadcastReceiver onClickReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(REDOWNLOAD_ACTION)){
				DownloadTask task=(DownloadTask) intent.getParcelableExtra("task");
				DownloadTaskManager.getInstance().goOnDownloadTask(task);
			}else if(intent.getAction().equals(PAUSE_ACTION)){
				DownloadTask task=(DownloadTask) intent.getParcelableExtra("task");
				DownloadTaskManager.getInstance().pauseDownloadTask(task);
			}else if(intent.getAction().equals(OPEN_ACTION)){
				DownloadTask task=(DownloadTask) intent.getParcelableExtra("task");
    			NotificationManager notificationManager = (NotificationManager) context
    					.getSystemService(Context.NOTIFICATION_SERVICE);
    			notificationManager.cancel(Integer.parseInt(String.valueOf(task.mId)));
    			WidgetNotificationManager.collapseStatusBar(context);
    			PackageUtil.startApp(task.pkg);
			}else if(intent.getAction().equals(INSTALL_ACTION)){
				DownloadTask task=(DownloadTask) intent.getParcelableExtra("task");
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(Integer.parseInt(String.valueOf(task.mId)));
				WidgetNotificationManager.collapseStatusBar(context);
				// The APK location is looked up from the task's download URL and installed under
				// the task title.
				String path=Util.getDownloadedFilePath(task.downloadUrl);
				PackageUtil.installApkNormal(task.title, path);
			}
		}
	};
	
	 /**
	  * Cancels whatever notification was posted under that id.
	  */
	 public void cancelAppUpdateNotification(int flag) { 
		 mNotificationManager.cancel(flag);
	 }

	@Override
	public void startConnecting(DownloadTask task, int totalTask, int progressTask) {
		// Only the listed task types get notifications. All five download callbacks repeat the
		// same list, so a new type must be added in all five places.
		if (task.type == 3 || task.type == 5 || task.type == 6 || task.type == 8
				|| task.type == 9 || task.type == 14 || task.type == 10 || task.type == 11
				|| task.type == 12 || task.type == 13 || task.type == 2) {
			 Log.i(TAG, "Widget........startConnecting"+task.mId);

		}
	}

	@Override
	public void downloadStarted(DownloadTask task, int totalTask, int progressTask, long totalSize) {
		if (task.type == 3 || task.type == 5 || task.type == 6 || task.type == 8
				|| task.type == 9 || task.type == 14 || task.type == 10 || task.type == 11
				|| task.type == 12 || task.type == 13 || task.type == 2) {
			 Log.i(TAG, "Widget........downloadStarted");
			 // State 1 shows the downloading label and the pause button.
			 refreshDownloadState(1,task);
		}
	}

	@Override
	public void refreshUI() {
	}

	@Override
	public void downloadProgress(DownloadTask task, int totalTask, int progressTask, long progressSize, long totalSize) {
		if (task.type == 3 || task.type == 5 || task.type == 6 || task.type == 8
				|| task.type == 9 || task.type == 14 || task.type == 10 || task.type == 11
				|| task.type == 12 || task.type == 13 || task.type == 2) {
			 Log.i(TAG, "widget ....downloadProgress"+totalSize+".....progressSize"+progressSize);
			 // The percent is computed in float, so 2,500,000 of 10,000,000 bytes gives 25. It is
			 // also stored on the task so that state 2 can redraw the bar where it stopped. A
			 // totalSize of 0 gives Infinity, or NaN when progressSize is also 0, which the int
			 // cast turns into Integer.MAX_VALUE or 0.
			 task.currDownloadSize = (int)((float)(100*progressSize)/totalSize);
			refreshDownloadProgress((int) ((float)(100*progressSize)/totalSize),task);
		}
	}

	@Override
	public void downloadEnded(DownloadTask task, int totalTask, int progressTask) {

		if (task.type == 3 || task.type == 5 || task.type == 6 || task.type == 8
				|| task.type == 9 || task.type == 14 || task.type == 10 || task.type == 11
				|| task.type == 12 || task.type == 13 || task.type == 2) {
			 Log.i(TAG, "widget ....downloadEnded");
			 refreshDownloadState(3,task);
		}
	}

	@Override
	public void endConnecting(DownloadTask task, int totalTask, int progressTask, DownloadException result) {
		if (task.type == 3 || task.type == 5 || task.type == 6 || task.type == 8
				|| task.type == 9 || task.type == 14 || task.type == 10 || task.type == 11
				|| task.type == 12 || task.type == 13 || task.type == 2) {
			 Log.i(TAG, "widget ....endConnecting"+result);
		// A null result counts as a finished download; any exception shows the stopped state with
		// a resume button.
		if (result == null) {
			refreshDownloadState(3,task);
		} else {
			refreshDownloadState(2, task);
		}
		}
	}

	@Override
	public void downloadTaskDone(int totalTask, int progressTask, boolean success) {
	}
	
	 /**
	  * Builds the notification on the calling thread and fills the state-specific views inside the
	  * posted Runnable. downloadState 1 means downloading, 2 stopped and 3 finished; any other
	  * value posts nothing.
	  */
	 private void refreshDownloadState(final int downloadState,final DownloadTask task) {
	    	final RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.lay_notification);
			remoteViews.setTextViewText(R.id.lay_notification_tv_content, task.title);
	    	builder.setTicker(mContext.getString(R.string.download_new));
	    	 builder.setContentTitle( "");
	         builder.setContentText("");
	         builder.setContent(remoteViews);
	         builder.setAutoCancel(true);
	         final Notification sNotification = builder.build();
			sNotification.icon = R.drawable.ic_download_small;
			// Assigning flags replaces whatever the builder set, leaving only FLAG_AUTO_CANCEL.
			sNotification.flags = Notification.FLAG_AUTO_CANCEL;

			mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	            	
	            	switch (downloadState) {
					case 1:
						remoteViews.setTextViewText(R.id.lay_notification_tv_time, Util.getCurrentTime());
						remoteViews.setTextViewText(R.id.lay_notification_tv_state, mContext.getString(R.string.download_doing));
						remoteViews.setImageViewResource(R.id.lay_notification_download, R.drawable.ic_btn_pause);
						Intent intent=new Intent(PAUSE_ACTION);
						intent.putExtra("task", task);
						// The task id serves as both request code and notification id. With flags
						// 0, an existing PendingIntent with the same request code and action is
						// returned unchanged, keeping the "task" extra it was first created with.
						PendingIntent pendingIntent=PendingIntent.getBroadcast(mContext, Integer.parseInt(String.valueOf(task.mId)), intent, 0);
						remoteViews.setOnClickPendingIntent(R.id.main, pendingIntent);
						
						mNotificationManager.notify(Integer.parseInt(String.valueOf(task.mId)), sNotification);
						break;
					case 2:
						remoteViews.setTextViewText(R.id.lay_notification_tv_state, mContext.getString(R.string.download_pause));
						remoteViews.setImageViewResource(R.id.lay_notification_download, R.drawable.ic_btn_download);
						// Redraws the bar at the last percent that downloadProgress stored on the
						// task, for example 40 of 100.
						remoteViews.setProgressBar(R.id.lay_notification_progress, 100, Integer.parseInt(String.valueOf(task.currDownloadSize)), false);

						Intent intent1=new Intent(REDOWNLOAD_ACTION);
						intent1.putExtra("task", task);
						PendingIntent pendingIntent1=PendingIntent.getBroadcast(mContext, Integer.parseInt(String.valueOf(task.mId)), intent1, 0);
						remoteViews.setOnClickPendingIntent(R.id.main, pendingIntent1);
						mNotificationManager.notify(Integer.parseInt(String.valueOf(task.mId)), sNotification);
						break;
					// Finished: if the app is not installed yet, the notice becomes an install
					// prompt whose tap sends INSTALL_ACTION; if it is already installed, the
					// notice is cancelled.
					case 3:
						remoteViews.setProgressBar(R.id.lay_notification_progress, 100, 100, false);
						String contentText;
						sNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						if(!PackageUtil.isInstalledApk(mContext, task.pkg)){
							Intent openIntent=new Intent(INSTALL_ACTION);
							remoteViews.setTextViewText(R.id.lay_notification_tv_state, mContext.getString(R.string.download_finish));
							contentText = mContext.getString(R.string.download_finish);
							openIntent.putExtra("task", task);
							PendingIntent openPendIntent = PendingIntent.getBroadcast(mContext, Integer.parseInt(String.valueOf(task.mId)), openIntent, 0);
							// setLatestEventInfo sets the task title, the finish text and the
							// install broadcast as the notice's contentIntent.
							sNotification.setLatestEventInfo(mContext, task.title, contentText, openPendIntent);
							// The progress bar and the button are hidden once the download is
							// complete.
							remoteViews.setViewVisibility(R.id.lay_notification_progress, View.GONE);
							remoteViews.setViewVisibility(R.id.lay_notification_download, View.GONE);
							mNotificationManager.notify(Integer.parseInt(String.valueOf(task.mId)), sNotification);
						}else{
							Intent openIntent=new Intent(OPEN_ACTION);
							remoteViews.setTextViewText(R.id.lay_notification_tv_state, mContext.getString(R.string.install_finish));
							contentText = mContext.getString(R.string.install_finish);
							mNotificationManager.cancel(Integer.parseInt(String.valueOf(task.mId)));
						}
						break;
					default:
						break;
					}
	            	
	            }
	        });
	    }
	 /**
	  * Closes the notification panel through the status bar service by reflection: collapse() up
	  * to API 16 and collapsePanels() after that. Any failure is printed and ignored.
	  */
	 public static void collapseStatusBar(Context context) {
			    try {
			        Object statusBarManager = context.getSystemService("statusbar");
			        Method collapse;
			 
			        if (Build.VERSION.SDK_INT <= 16) {
			            collapse = statusBarManager.getClass().getMethod("collapse");
			        } else {
			            collapse = statusBarManager.getClass().getMethod("collapsePanels");
			        }
			        collapse.invoke(statusBarManager);
			    } catch (Exception localException) {
			        localException.printStackTrace();
			    }
			}
	 /**
	  * Every step runs inside the posted Runnable, which builds a fresh layout each time with the
	  * percent shown out of 100. The pause button stays wired to PAUSE_ACTION under the task's id,
	  * so each progress update replaces the last one.
	  */
	 private void refreshDownloadProgress(final int progress,final DownloadTask task) {
	        mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	            	 RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.lay_notification);
	            	builder.setTicker(mContext.getString(R.string.download_new));
	            	 builder.setContentTitle("");
	                 builder.setContentText("");
	                 builder.setContent(remoteViews);
	                 builder.setAutoCancel(true);
	                 Notification sNotification = builder.build();
	     			sNotification.icon = R.drawable.ic_download_small;
	                remoteViews.setProgressBar(R.id.lay_notification_progress, 100, progress, false);
    				remoteViews.setTextViewText(R.id.lay_notification_tv_time,  Util.getCurrentTime());
    				remoteViews.setTextViewText(R.id.lay_notification_tv_state, mContext.getString(R.string.download_doing));
    				remoteViews.setTextViewText(R.id.lay_notification_tv_content, task.title);
    				remoteViews.setImageViewResource(R.id.lay_notification_download, R.drawable.ic_btn_pause);
    				Intent intent=new Intent(PAUSE_ACTION);
					intent.putExtra("task", task);
					PendingIntent pendingIntent=PendingIntent.getBroadcast(mContext, Integer.parseInt(String.valueOf(task.mId)), intent, 0);
					remoteViews.setOnClickPendingIntent(R.id.main, pendingIntent);
					mNotificationManager.notify(Integer.parseInt(String.valueOf(task.mId)), sNotification);
	            }
	        });
	    }
}
