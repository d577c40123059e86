/*
 * Logs each broadcast it receives and branches on the screen-off, screen-on and
 * close-system-dialogs actions. An exception raised while handling is printed instead of reaching
 * the system.
 */
package com.android.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.launcher.log.Log;

public class DynamicRegisterReceiver extends BroadcastReceiver{

	private static final String TAG = "DynamicRegisterReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			Log.i(TAG, "intent=" + intent);
			if(Intent.ACTION_SCREEN_OFF.equals(action)){
				
			}else if(Intent.ACTION_SCREEN_ON.equals(action)){
				
			}else if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)){
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
