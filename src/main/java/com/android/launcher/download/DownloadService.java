/*
 * Funnels download commands through one IntentService. Static helpers, callable from any context,
 * build an Intent with an action key plus optional type and task extras and call startService.
 * onHandleIntent then handles those Intents one at a time on the service's worker thread and
 * forwards each action to the DownloadTaskManager singleton. Adding and resuming first check
 * connectivity and are dropped with a toast when offline. The type carried in the Intent is
 * written onto each task before the manager sees it.
 */
package com.android.launcher.download;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.launcher.LauncherApplication;
import com.android.launcher.log.Log;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;

import java.util.ArrayList;

/**
 * 下载服务
 * 
 */
public class DownloadService extends IntentService {

	private static final String TAG = "DownloadService";

	/**
	 * Keys are only compared with equals in onHandleIntent, so they just need to be distinct; the
	 * connectivity and miaozhuang keys are public for senders outside this class.
	 */
	private static final String ACTION_START_DOWNLOAD = "a";
	private static final String ACTION_ADD_DOWNLOAD_TASK = "b";
	private static final String ACTION_PAUSE_DOWNLOAD_TASK = "c";
	private static final String ACTION_DELETE_DOWNLOAD_TASK = "d";
	private static final String ACTION_GOON_DOWNLOAD_TASK = "e";
	private static final String ACTION_PAUSE_ALL_DOWNLOAD_TASK = "f";
	private static final String ACTION_GOON_ALL_DOWNLOAD_TASK = "g";
	public static final String ACTION_CONNECTIVITY = "h";
	public static final String ACTION_DOWNLOAD_MIAOZHUANG = "i";
	
	
	/**
	 * Sends a bare action with no type or task extras, so onHandleIntent reads type as 0; fits
	 * actions that need neither, such as ACTION_CONNECTIVITY.
	 */
	public static void actionDownloadService(Context context,String action){
		Intent sIntent = new Intent(context,DownloadService.class);
		sIntent.putExtra("action",action);
		context.startService(sIntent);
	}
	
	public static void startDownload(Context context) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("action", ACTION_START_DOWNLOAD);
		context.startService(intent);
	}

	/**
	 * 下载pkg
	 * @param context
	 * @param type
	 * @param url
	 * @param pkg
	 */
	public static void downloadUrlWithPkg(Context context,int type, String url,String pkg){
	    // Passes null id and title, so the title falls back to the file name taken from the url.
	    downloadUrl(context,type,url,null,pkg,null);
	}
	
    /**
     * 下载url
     * @param context
     * @param type
     * @param url
     * @param id
     * @param pkg
     * @param title 为空时使用url中的文件名
     */
	public static void downloadUrl(Context context,int type, String url, String id,String pkg,String title) {
		// TextUtils.isEmpty treats both null and "" as missing.
		if(TextUtils.isEmpty(title)){
			title = Util.getFileNameFromUrl(url);
		}
		DownloadTask sDownloadTask = new DownloadTask();
		sDownloadTask.sId  = id;
		sDownloadTask.pkg = pkg;
		sDownloadTask.type = type;
		sDownloadTask.downloadUrl = url;
		sDownloadTask.title = title;
		// Stamps the creation time and mimeType 1; sId stays null when reached through
		// downloadUrlWithPkg.
		sDownloadTask.downloadTime = System.currentTimeMillis();
		sDownloadTask.mimeType = 1;
		addDownloadTask(context, type, sDownloadTask);
	}
	
	/**
	 * 下载应用
	 * @param context
	 * @param type
	 * @param pkg
	 * @param url
	 * @param versionCode
	 */
	public static void downloadApp(Context context,int type, String pkg,String url,int versionCode) {
		// Type is not set on the task here; onHandleIntent copies the Intent's type onto it before
		// handing it to the manager.
		DownloadTask sDownloadTask = new DownloadTask();
		sDownloadTask.pkg = pkg;
		sDownloadTask.downloadUrl = url;
		sDownloadTask.versionCode = versionCode;
		addDownloadTask(context, type, sDownloadTask);
	}

	public static void addDownloadTask(Context context,int type, DownloadTask downloadTask) {
		// Wraps the single task in a list so every add goes through the same list extra and
		// handler loop.
		ArrayList<DownloadTask> tasks = new ArrayList<>();
		tasks.add(downloadTask);
		addDownloadTask(context, type, tasks);
	}

	private static void addDownloadTask(Context context,int type, ArrayList<DownloadTask> task) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("action", ACTION_ADD_DOWNLOAD_TASK);
		intent.putExtra("type", type);
		intent.putExtra("task", task);
		context.startService(intent);
	}

	public static void pauseDownloadTask(Context context,int type, DownloadTask downloadTask) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("action", ACTION_PAUSE_DOWNLOAD_TASK);
		intent.putExtra("type", type);
		intent.putExtra("task", downloadTask);
		context.startService(intent);
	}

	public static void deleteDownloadTask(Context context,int type, DownloadTask downloadTask) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("action", ACTION_DELETE_DOWNLOAD_TASK);
		intent.putExtra("type", type);
		intent.putExtra("task", downloadTask);
		context.startService(intent);
	}

	public static void goOnDownloadTask(Context context,int type, DownloadTask downloadTask) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("action", ACTION_GOON_DOWNLOAD_TASK);
		intent.putExtra("type", type);
		intent.putExtra("task", downloadTask);
		context.startService(intent);
	}
	
	public static void pauseAllDownloadTask(Context context,int type){
		Intent sIntent = new Intent(context,DownloadService.class);
		sIntent.putExtra("action",ACTION_PAUSE_ALL_DOWNLOAD_TASK);
		sIntent.putExtra("type", type);
		context.startService(sIntent);
	}
	
	public static void goonAllDownloadTask(Context context){
		Intent sIntent = new Intent(context,DownloadService.class);
		sIntent.putExtra("action",ACTION_GOON_ALL_DOWNLOAD_TASK);
		context.startService(sIntent);
	}

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getStringExtra("action");
			Log.i(TAG, "action=" + action);
			Bundle bundle = intent.getExtras();
			// getInt yields 0 when no type extra was sent, as for start, resume-all and
			// connectivity requests, whose branches don't use it.
			int type = bundle.getInt("type");
			if (ACTION_START_DOWNLOAD.equals(action)) {
				 //启动下载任务
                DownloadTaskManager.getInstance().startDownloadTask();
             } else if (ACTION_ADD_DOWNLOAD_TASK.equals(action)) {
				// 添加下载任务
				if(downloadPre()){
					ArrayList<DownloadTask> list = bundle.getParcelableArrayList("task");
					// Each task gets the request's type, overriding whatever it carried, so tasks
					// built by downloadApp still end up with the caller's type.
					for(DownloadTask task : list){
						task.type = type;
						DownloadTaskManager.getInstance().addDownloadTask(task);
					}
				}
			} else if (ACTION_PAUSE_DOWNLOAD_TASK.equals(action)) {
				// Pause and delete skip the connectivity check, so they are delivered even when
				// offline.
				DownloadTask downloadTask = bundle.getParcelable("task");
				downloadTask.type = type;
				DownloadTaskManager.getInstance().pauseDownloadTask(downloadTask);
			} else if (ACTION_DELETE_DOWNLOAD_TASK.equals(action)) {
				DownloadTask downloadTask = bundle.getParcelable("task");
				downloadTask.type = type;
				DownloadTaskManager.getInstance().deleteDownloadTask(downloadTask);
			} else if (ACTION_GOON_DOWNLOAD_TASK.equals(action)) {
				if(downloadPre()){
					DownloadTask downloadTask = bundle.getParcelable("task");
					downloadTask.type = type;
					DownloadTaskManager.getInstance().goOnDownloadTask(downloadTask);
				}
			}else if(ACTION_PAUSE_ALL_DOWNLOAD_TASK.equals(action)){
				DownloadTaskManager.getInstance().pauseAllTasks();
			}else if(ACTION_GOON_ALL_DOWNLOAD_TASK.equals(action)){
				DownloadTaskManager.getInstance().goonAllTasks();
			}else if(ACTION_CONNECTIVITY.equals(action)){
				// The network state is read fresh at handling time rather than taken from the
				// Intent, then handed to the manager.
				int state = NetworkStatus.getInstance().getNetWorkState();
				DownloadTaskManager.getInstance().onConnectionStateChanged(state);
				startMiaoZhuang();
			}else if(ACTION_DOWNLOAD_MIAOZHUANG.equals(action)){
				startMiaoZhuang();
			}
		}
	}
	
	private void startMiaoZhuang(){
	}
	
	/**
	 * Gate for requests that start transfers: when offline it shows the not-connected toast and
	 * returns false, so the request is discarded rather than queued.
	 */
	private boolean downloadPre(){
		if (!NetworkStatus.getInstance().isConnected()) {
			LauncherApplication.getInstance().showToast(R.string.net_unconnect);
			return false;
		}
		return true;
	}
}
