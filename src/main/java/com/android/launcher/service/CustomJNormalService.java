/*
 * Runs short UI commands off a started service. actionService wraps a command name in the "action"
 * extra, with optional extra data, and starts the service. onStartCommand reads that name back and
 * dispatches to FloatWidgetManager to show a guide float or close the float widget. An unknown or
 * missing name does nothing.
 */
package com.android.launcher.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.launcher.log.Log;
import com.android.launcher.manager.FloatWidgetManager;
import com.android.launcher.util.Util;

public class CustomJNormalService extends Service{

	public static final String ACTION_SHOW_OPEN_NOTIFICATION_LISTENER_SERVICE_GUIDE = "showOpenNotificationListenerServiceGuide";
	public static final String ACTION_SHOW_OPEN_ACCESSIBILITY_GUIDE = "showOpenAccessibilityGuide";
	public static final String ACTION_SHOW_APP_INSTALL_ACCESSISIBILITY = "appInstallAccessibility";
	public static final String ACTION_CLOSE_FLOAT = "closeFloat";
	
	private static final String TAG = "CustomSubService";
	
	public static void actionService(Context context, String action){
		actionService(context, action, null);
	}
	
	public static void actionService(Context context, String action, Bundle bundle){
		try {
			Intent intent = new Intent(context, CustomJNormalService.class);
			intent.putExtra("action", action);
			if(bundle!=null){
				// The bundle is merged into the intent's top-level extras after "action" is set,
				// so a bundle key named "action" would replace the command.
				intent.putExtras(bundle);
			}
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a system restart of the service, gets the default start result with
		// no command run.
		if(intent==null)return super.onStartCommand(intent, flags, startId);
		
		String action = intent.getStringExtra("action");
		Log.i(TAG, "action=" + action);
		if(ACTION_SHOW_OPEN_NOTIFICATION_LISTENER_SERVICE_GUIDE.equals(action)){
			FloatWidgetManager.getInstance(this).showOpenNotificationListenerServiceGuideFloat();
		}else if(ACTION_SHOW_OPEN_ACCESSIBILITY_GUIDE.equals(action)){
			FloatWidgetManager.getInstance(this).showOpenAccessibilityGuideFloat();
		}else if(ACTION_SHOW_APP_INSTALL_ACCESSISIBILITY.equals(action)){
			// This branch runs only when installing from unknown sources is allowed and the
			// manufacturer string is neither of the two excluded values.
			if(Util.canInstallUnknownSource(this)){
				String company = Util.getCompany();
				if(!company.equals("Meizu") && !company.equals("GiONEE")){
					intent.getExtras().getString("title");
				}
			}
		}else if(ACTION_CLOSE_FLOAT.equals(action)){
			FloatWidgetManager.getInstance(this).closeFloatWidget();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
