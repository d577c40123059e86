/*
 * Turns system broadcasts into launcher work. Boot, connectivity and package events become short
 * command names sent to CustomJCommonService, CustomJPushService and DownloadService. Shutdown and
 * boot update persisted counters in SettingInfo, and wallpaper changes store the screen size
 * there. When the system reports that this app's own data was cleared, the app is restarted. Every
 * branch runs inside one try block, so a failure in any branch is printed and ends handling of
 * that broadcast.
 */
package com.android.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.android.launcher.download.DownloadService;
import com.android.launcher.log.Log;
import com.android.launcher.push.CustomJPushService;
import com.android.launcher.service.CustomJCommonService;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.Util;

public class SystemReceiver extends BroadcastReceiver {

	private static final String TAG = "SystemReceiver";
	
	private static final String ACTION_PACKAGE_DATA_CLEARED = "com.mediatek.intent.action.SETTINGS_PACKAGE_DATA_CLEARED";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			Log.i(TAG, "intent=" + intent);
			if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
				CustomJCommonService.actionCommonService(context, "bootComplete");
				CustomJPushService.actionPushService(context, "a", null);
				
				// This is a read-then-write on the stored value, adding one per completed boot.
				long deviceLaunchCount = SettingInfo.getInstance(context).getDeviceLaunchCount();
				SettingInfo.getInstance(context).setDeviceLaunchCount(deviceLaunchCount+1);
			}else if(Intent.ACTION_SHUTDOWN.equals(action)){
				long currRuntimeCount = SettingInfo.getInstance(context).getRuntimeCount();
				// elapsedRealtime counts milliseconds since boot, so adding it at shutdown totals
				// uptime across boots: a stored 3600000 plus a session of 1800000 gives 5400000.
				SettingInfo.getInstance(context).setRuntimeCount(currRuntimeCount+SystemClock.elapsedRealtime());
				SettingInfo.getInstance(context).setRuntimeCountSingle(0L);
			}else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
				// A single connectivity change fans out to three services, each with its own short
				// command.
				CustomJCommonService.actionCommonService(context, "connectivity");
				DownloadService.actionDownloadService(context, "h");
				CustomJPushService.actionPushService(context, "c", null);
			}else if(Intent.ACTION_WALLPAPER_CHANGED.equals(action)){
				// The size is recorded only when another app is in front, not this launcher.
				if(!context.getPackageName().equals(PackageUtil.getRunningTopApp(context))){
					DisplayMetrics sDisplayMetrics = context.getResources().getDisplayMetrics();
					int width = sDisplayMetrics.widthPixels;
					int height = sDisplayMetrics.heightPixels;
					// The smaller side is stored as width and the larger as height, so a 1920x1080
					// landscape screen is saved as width 1080 and height 1920.
					int maxWidth = Math.max(width, height);
					int minWidth = Math.min(width, height);
					SettingInfo.getInstance(context).setWallpaperWidth(minWidth);
					SettingInfo.getInstance(context).setWallpaperHeight(maxWidth);
				}
			}else if(Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action) || Intent.ACTION_PACKAGE_ADDED.equals(action)){
				// The package name comes from the data URI, so "package:com.example.app" yields
				// "com.example.app". If the intent has no data, this throws and the catch ends
				// handling.
				String name = intent.getData().getSchemeSpecificPart();
				boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
				
					// component-level changes and missing package names are ignored
					if((intent.getExtras()!=null && intent.getExtras().containsKey(Intent.EXTRA_CHANGED_COMPONENT_NAME)) ||
							(name==null || name.length()==0))return;
					
					Bundle bundle = new Bundle();
					bundle.putString("packageName", name);
					
					// An app update arrives as REMOVED then ADDED, both with EXTRA_REPLACING set.
					// Skipping the replacing removal and mapping the replacing addition to
					// "pkgUpdate" reports an update once, not as a delete plus an add.
					if(Intent.ACTION_PACKAGE_CHANGED.equals(action)){
						CustomJCommonService.actionCommonService(context, "pkgUpdate",bundle);
					}else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
						if(!replacing){
							CustomJCommonService.actionCommonService(context, "pkgDel",bundle);
						}
					}else if(Intent.ACTION_PACKAGE_ADDED.equals(action)){
						if(!replacing){
							CustomJCommonService.actionCommonService(context, "pkgAdded",bundle);
						}else{
							CustomJCommonService.actionCommonService(context, "pkgUpdate",bundle);
						}
					}
			}else if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)){
				Bundle bundle = intent.getExtras();
				bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
			}else if(ACTION_PACKAGE_DATA_CLEARED.equals(action)){
				String packageName = intent.getStringExtra("packageName");
				// Only a clear of this app's own package triggers the restart.
				if(packageName!=null && packageName.equals(context.getPackageName())){
					Util.restartApplication();
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
