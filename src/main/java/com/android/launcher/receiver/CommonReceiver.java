/*
 * Routes the launcher's own broadcasts to background work. Message broadcasts have their extras
 * copied into a Bundle and sent as a "showMessage" command to CustomJCommonService. Alarm
 * broadcasts forward a command name to the same service. A resume-download broadcast restarts all
 * download tasks only on Wi-Fi. Any exception is printed rather than propagated.
 */
package com.android.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.launcher.download.DownloadService;
import com.android.launcher.log.Log;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.service.CustomJCommonService;

public class CommonReceiver extends BroadcastReceiver{

	
	private static final String TAG = "CommonReceiver";
	public static String ACTION_SHOW_MESSAGE = "com.obvivio.launcher.ACTION_SHOW_MESSAGE";
	public static String ACTION_ALARM = "com.obvivio.launcher.ACTION_ALARM";
	public static final String ACTION_GOON_INSTALLED = "com.obvivio.communicate.ACTION_GOON_INSTALLED";
	public static final String ACTION_GOON_DOWNLOAD = "com.obvivio.communicate.ACTION_GOON_DOWNLOAD";
	public static final String ACTION_ONE_HOUR_ALARM = "com.obvivio.launcher.ACTION_ONE_HOUR_ALARM";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			Log.i(TAG, "intent=" + intent);
			if(ACTION_SHOW_MESSAGE.equals(action)){
				// Missing extras fall back to type 3 and messageCount 0, while absent string
				// extras pass through as null.
				int type = intent.getIntExtra("type", 3);
				int messageCount = intent.getIntExtra("messageCount", 0);
				String pack = intent.getStringExtra("package");
				String title = intent.getStringExtra("title");
				String message = intent.getStringExtra("message");;
				Bundle bundle = new Bundle();
				bundle.putInt("type", type);
				bundle.putInt("messageCount", messageCount);
				bundle.putString("package", pack);
				bundle.putString("title", title);
				bundle.putString("message", message);
				CustomJCommonService.actionCommonService(context, "showMessage", bundle);
			}else if(ACTION_ALARM.equals(action)){
				// The alarm intent carries the service command name in its own "action" extra,
				// distinct from the intent action.
				String act = intent.getStringExtra("action");
				CustomJCommonService.actionCommonService(context, act);
			}else if(ACTION_GOON_INSTALLED.equals(action)){
				// nothing to do
			}else if(ACTION_GOON_DOWNLOAD.equals(action)){
				// Without Wi-Fi the broadcast is dropped and nothing is queued for later.
				if(NetworkStatus.getInstance().isWiFiConnected()){
					DownloadService.goonAllDownloadTask(context);
				}
			}else if(ACTION_ONE_HOUR_ALARM.equals(action)){
				// The hourly alarm uses its own action string as the command name.
				CustomJCommonService.actionCommonService(context, action);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
