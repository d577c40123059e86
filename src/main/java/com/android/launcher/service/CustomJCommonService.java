/*
 * Runs launcher background work on an IntentService worker thread, dispatching on a string
 * "action" extra rather than on the Intent's own action. Static helpers build the service Intent
 * with that extra and optional extras, and actionCommonService also starts it. Handlers cover boot
 * and start-up, an hourly alarm, network changes, package install, update and removal, icon badge
 * changes, and loading server-supplied app lists into desktop folders. Most handlers throttle
 * themselves with timestamps and counters kept in SettingInfo. They reach the live launcher
 * through LauncherAppState and skip or return early when it, its workspace or a network connection
 * is missing.
 */
package com.android.launcher.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.launcher.Launcher;
import com.android.launcher.LauncherAppState;
import com.android.launcher.LauncherApplication;
import com.android.launcher.LauncherModel;
import com.android.launcher.ThemeShopActivity;
import com.android.launcher.bean.FolderInfo;
import com.android.launcher.bean.MiaoMessage;
import com.android.launcher.bean.NetApp;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.db.DbContent;
import com.android.launcher.db.DbProvider;
import com.android.launcher.db.LauncherSettings;
import com.android.launcher.dialog.MiaoMessageDialog;
import com.android.launcher.download.DownloadService;
import com.android.launcher.download.DownloadTask;
import com.android.launcher.imagecache.FileIconHelper;
import com.android.launcher.log.Log;
import com.android.launcher.log.StatisticsUtil;
import com.android.launcher.net.ConnectChangeListener;
import com.android.launcher.net.HttpController;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.selecthome.HomeManager;
import com.android.launcher.util.Const;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.TaskManager;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.Util;
import com.android.launcher.util.shell.ShellUtils;
import com.android.launcher.util.shell.LauncherHepler;
import com.baidu.location.LocationClientOption;
import com.obvivio.launcher.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Service for some logic start and end.
 *
 */
public class CustomJCommonService extends IntentService {
    //start service by intent
    public static final String ACTION_START = "start";
    /**
     * Every action value is compared with equals against the "action" extra in onHandleIntent, and
     * the first match in that if/else chain wins, so each value must stay distinct.
     */
    public static final String ACTION_CONNECTIVITY = "connectivity";
    public static final String ACTION_LOAD_FOLDER_APPS= "loadFolderApps";
    public static final String ACTION_LOAD_FOLDER_APPS_NOW = "loadFolderAppsNow";
    public static final String ACTION_CHECK_APP_INFO = "checkAppInfo";
    
    /**
     * These values are sent with startService; the group above is tied to alarms and connectivity,
     * and the hourly alarm value is matched as a literal string in onHandleIntent.
     */
    public static final String ACTION_BOOT_COMPLETE =  "bootComplete";
    public static final String ACTION_START_LAUNCHER = "startLauncher";
    public static final String ACTION_PACKAGE_ADDED = "pkgAdded";
    public static final String ACTION_PACKAGE_UPDATE = "pkgUpdate";
    public static final String ACTION_PACKAGE_DELETE = "pkgDel";
    public static final String ACTION_SHOW_MESSAGE = "showMessage";
    public static final String ACTION_OPEN_INSTALLED_APP = "openInstalledApp";
    public static final String ACTION_ADD_SHORTCUT = "addShortcut";
    public static final String ACTION_CHECK_THEME_NEW = "checkThemeInfo";
    public static final String ACTION_ADD_APP_NOTIFI = "addappnotifi";
    public static final String ACTION_REMOVE_APP_NOTIFI = "removeappnotifi";
    
    /**
     * Also passed to super() in the constructor, where IntentService uses it as the worker thread
     * name.
     */
    private static final String TAG = "CommonService";
    public static final int REMOVE_TASK_KILL_PROCESS = 1;

    /**
     * Builds the service Intent without starting it; the Intent is identical to the one from
     * actionCommonServiceIntent.
     */
    public static Intent pendingCommonService(Context context, String action) {
        return pendingCommonService(context, action, null);
    }
    
    /**
     * putExtras runs after the "action" extra is set, so an extras bundle that has its own
     * "action" key replaces the requested action.
     */
    public static Intent pendingCommonService(Context context, String action, Bundle extras) {
        Intent sIntent = new Intent(context, CustomJCommonService.class);
        sIntent.putExtra("action", action);
        if (extras != null) {
        	sIntent.putExtras(extras);
        }
        return sIntent;
    }
    
    /**
     * Convenience overload that sends no extras.
     */
    public static void actionCommonService(Context context, String action) {
    	actionCommonService(context, action, null);
    }
    
    /**
     * Any exception thrown while building or starting the service is printed and swallowed, so the
     * caller is never told that the start failed.
     */
    public static void actionCommonService(Context context, String action, Bundle extras) {
    	try
    	{
	    	Intent sIntent = actionCommonServiceIntent(context, action, extras);
	        context.startService(sIntent);
    	}
    	catch(Exception e)
    	{
    		 e.printStackTrace();
    	}
    }
    
    /**
     * Same construction as pendingCommonService(context, action, extras).
     */
    public static Intent actionCommonServiceIntent(Context context, String action, Bundle extras) {
        Intent sIntent = new Intent(context, CustomJCommonService.class);
        sIntent.putExtra("action", action);
        if (extras != null) {
        	sIntent.putExtras(extras);
        }
        return sIntent;
    }
    
    public CustomJCommonService() {
        // IntentService needs a name for its worker thread.
        super(TAG);
    }
    
    /**
     * IntentService delivers intents here one at a time on a single worker thread, so handlers may
     * block on network calls or semaphores without stalling the UI thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	// A null intent does nothing, and an action with no matching branch falls through the
    	// chain with no effect.
    	if (intent != null) {
    		String action = intent.getStringExtra("action");
            Log.i(TAG, "action=" + action);
            //通过alarm设置的定时任务
            if (ACTION_BOOT_COMPLETE.equals(action)) {//启动完成
                // The launcher is started on boot only when Util reports no other launcher apps
                // and Util.isMiui() is false; setDefaultLauncher runs in either case.
                if (!Util.existOtherLauncherApps(this) && !Util.isMiui()) {
                    startLauncher();
                }
                // The hourly repeating alarm set afterwards leads back here with the one-hour
                // action, which runs onOneHourAlarmStart.
                setDefaultLauncher();

                //设置每小时执行一次
                setRepeatingAlarm(AlarmManager.INTERVAL_HOUR, "com.obvivio.launcher.ACTION_ONE_HOUR_ALARM");
            } 
            else if (ACTION_CONNECTIVITY.equals(action)) {//网络切换后
                // All network-change work is skipped while offline, so a disconnect event has no
                // effect here.
                if (NetworkStatus.getInstance().isConnected()) {
                    checkAppUpdate();
                    // loadFolderApps sets this flag when a forced load arrives while offline; it
                    // is cleared before the forced reload so the deferred request runs only once.
                    if (SettingInfo.getInstance(getApplicationContext()).getIsLoadAppFokderNow()) {
                    	SettingInfo.getInstance(getApplicationContext()).setIsLoadAppFokderNow(false);
                    	loadFolder(true);
                    } else {
                        loadFolder(false);
                    }
                    checkAppInfo(true);
                    reloadLocation();

                    //连接回调
                    ArrayList<ConnectChangeListener.ConnectChangeListenerInterface> listeners = ConnectChangeListener.getInstance().getListeners();
                    // Listeners are notified in list order after the refresh calls return, and
                    // null entries in the list are skipped.
                    if (listeners != null) {
                    	for (int i = 0; i < listeners.size(); i++) {
                    		ConnectChangeListener.ConnectChangeListenerInterface connectChangeListener = listeners.get(i);
	                    	if (connectChangeListener != null) {
	                    		connectChangeListener.onConnectChange();
	                    	}
                    	}
                    }
                }
            } 
            else if (ACTION_START.equals(action)) {//自己启动时
            	// At the service's own start, a pending message and the update check are tried
            	// before the hourly alarm is armed.
            	showNextMiaoMsg();
                checkAppUpdate();

                //设置每小时执行一次
                setRepeatingAlarm(AlarmManager.INTERVAL_HOUR, "com.obvivio.launcher.ACTION_ONE_HOUR_ALARM");
            }
            else if (ACTION_LOAD_FOLDER_APPS.equals(action)) {//加载网络文件夹
                loadFolder(false);
            }
            else if (ACTION_LOAD_FOLDER_APPS_NOW.equals(action)) {//加载网络文件夹
                loadFolder(true);
            }
            else if (ACTION_CHECK_APP_INFO.equals(action)) { //检测有用信息
                checkAppInfo(true);
            }
            else if ("com.obvivio.launcher.ACTION_ONE_HOUR_ALARM".equals(action)) {
                // Throttled internally to one run per hour, however often this action arrives.
                onOneHourAlarmStart();
            }

            //start service的任务
            else if (ACTION_START_LAUNCHER.equals(action)) {
                startLauncher();
            } 
            else if (ACTION_PACKAGE_ADDED.equals(action)) {//有应用安装上
                // Package actions read the key "packageName", whereas the open-app and badge
                // actions below read "pkg".
                final String pkg = intent.getExtras().getString("packageName");
                procAppInstalled(pkg);
            } 
            else if (ACTION_PACKAGE_UPDATE.equals(action)) {//有应用更新
                final String pkg = intent.getExtras().getString("packageName");
                procAppUpdated(pkg);
            } 
            else if (ACTION_PACKAGE_DELETE.equals(action)) {//有应用删除
                final String pkg = intent.getExtras().getString("packageName");
                // A removed package whose name ends in "launcher", such as "a.b.launcher",
                // relaunches this launcher instead of cleaning up shortcuts.
                if (pkg != null && pkg.endsWith("launcher")) {
                    Launcher.actionLauncher(getApplicationContext());
                } else {
                	Launcher launcher = null;
	    			if(LauncherAppState.getInstance() == null){
	    			}else{
	    				launcher = LauncherAppState.getInstance().getLaunche();
	    			}
                    // The model removal runs whenever a model exists, even without a Launcher
                    // instance; the returned shortcuts are then removed from the workspace only
                    // when a Launcher is available.
                    LauncherModel sModel = LauncherAppState.getInstance() == null ? null : LauncherAppState.getInstance().getModel();
                    List<ShortcutInfo> itemList = sModel == null ? null : sModel.removeShortcutListWithAppPackage(getApplicationContext(), pkg);
                    if(launcher!=null && itemList != null && itemList.size() > 0){
                    	for(int i=0;i<itemList.size();i++){
                    		launcher.removeitemForShortcur(itemList.get(i));
                    	}
                    }
                }
            }
            else if (ACTION_SHOW_MESSAGE.equals(action)) {
                Bundle extras = intent.getExtras();
                // A missing "type" defaults to 3, which showMessage treats as no action.
                int type = extras.getInt("type", 3);
                int messageCount = extras.getInt("messageCount");
                String strPackage = extras.getString("package");
                String strTitle = extras.getString("title");
                String strMessage = extras.getString("message");
                showMessage(type, strPackage, messageCount, strTitle, strMessage);
            } 
            else if (ACTION_OPEN_INSTALLED_APP.equals(action)) {//打开指定pkg的应用
                final String pkg = intent.getExtras().getString("pkg");
                handleOpenInstalledApp(pkg);
            }
            else if (ACTION_ADD_SHORTCUT.equals(action)) {//增加主题商店快捷方式
                addShortcut();
            }
            else if (ACTION_CHECK_THEME_NEW.equals(action)) {//检测主题最新信息
                checkThemeNewInfo();
            }
            else if (ACTION_ADD_APP_NOTIFI.equals(action)) {//增加应用的通知角标
            	// Adding a badge needs a ready workspace; the item carries a message count of 1
            	// and is applied with mark mode 1.
            	if (!isWorkspaceLoading() && LauncherAppState.getInstance() != null && LauncherAppState.getInstance().getLaunche() != null && LauncherAppState.getInstance().getLaunche().getWorkspace() != null) {
            		String pkg = intent.getExtras().getString("pkg");
            		ShortcutInfo info = new ShortcutInfo();
            		info.packName = pkg;
            		info.messageCount = 1;
            		LauncherAppState.getInstance().getLaunche().getWorkspace().updateIconMark(info, 1, true);
            	}
            }           
            else if (ACTION_REMOVE_APP_NOTIFI.equals(action)) {//移除应用的通知角标
            	if (!isWorkspaceLoading() && LauncherAppState.getInstance() != null 
            			&& LauncherAppState.getInstance().getLaunche() != null && LauncherAppState.getInstance().getLaunche().getWorkspace() != null) {
            		Bundle extras = intent.getExtras();
            		String pkg = extras.getString("pkg");
            		String title = extras.getString("title");
            		
            		ShortcutInfo info = new ShortcutInfo();
            		info.packName = pkg;
            		//先更新数据库
            		if (DbContent.MessageInfo.getMessageList(this, pkg).size() > 0) {
            			DbContent.MessageInfo.changeIsShown(pkg, title, true);
            			if (DbContent.MessageInfo.getMessageList(this, pkg).size() < 1) {
            				LauncherAppState.getInstance().getLaunche().getWorkspace().updateIconMark(info, 3, false);
            			}
            		}
            		// A count of -1 with mode 1 is the counterpart of the +1 used when a badge is
            		// added.
            		info.messageCount = -1;
            		LauncherAppState.getInstance().getLaunche().getWorkspace().updateIconMark(info, 1, true);
            	}
            }           
    	}
    }
    
    /**
     * Runs once per install. The "addShortcut" flag is set to true even when shortCutIsExist stops
     * the broadcast, so a later call never retries.
     */
    private void addShortcut() {
        final boolean isAddedShortCut = SettingInfo.getInstance(this).getBoolean(
                "addShortcut", false);
		if (!isAddedShortCut) {
			addShortcut(this.getPackageName(), ThemeShopActivity.class.getName(),
					this.getString(R.string.theme_title), R.drawable.ic_theme);
		}
		SettingInfo.getInstance(this).putBoolean("addShortcut",
				true);
    }
	/**
	 * Wraps a launch Intent for the given component in an INSTALL_SHORTCUT broadcast. The
	 * "duplicate" extra is false and the launch Intent carries fromShortcut=true.
	 */
	private void addShortcut(String pkg, String cls, String shotcutName,
			int shotcutIcon) {
		if (!shortCutIsExist()) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			// NEW_TASK with CLEAR_TASK starts the target in a fresh task and clears any existing
			// task for it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setComponent(new ComponentName(pkg, cls));
			intent.putExtra("fromShortcut", true);

			Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shotcutName); 
			shortcut.putExtra("duplicate", false);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			// 快捷方式的图标
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
					.fromContext(this, shotcutIcon);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
			sendBroadcast(shortcut);
		}
	}
	
	/**
	 * Looks in the favorites table of two launcher content providers for a row whose title equals
	 * the application_name string. The second provider is queried only when the first query
	 * returns a null cursor. Any exception leads to false.
	 */
	private boolean shortCutIsExist(){
    	String AUTHORITY = "com.android.launcher.settings";
    	String AUTHORITY2 = "com.android.launcher2.settings";
    	String TABLE_FAVORITES = "favorites";
    	Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_FAVORITES+"?notify=true");
    	  Uri CONTENT_URI2 = Uri.parse("content://" + AUTHORITY2 + "/" + TABLE_FAVORITES+"?notify=true");
    	Cursor mCursor = null;
    	try {
    		mCursor = getContentResolver().query(CONTENT_URI, null,"title=?", new String[]{getString(R.string.application_name)}, null);
    		if(mCursor == null){
    			mCursor = getContentResolver().query(CONTENT_URI2, null,"title=?", new String[]{getString(R.string.application_name)}, null);
    		}
    		if(mCursor != null && mCursor.getCount() > 0){
    			mCursor.close();
    			return true;
    		}
    		if(mCursor != null)
    			mCursor.close();
    	} catch (Exception e) {
		}
    		return false;
    }
	
	private void showNextMiaoMsg() {
	    try {
	        MiaoMessage sMessage = MiaoMessage.getNextShownMsg(this);
	        // Both conditions are needed. For example, if a message was last shown at 10:00 and a
	        // pending one is checked at 10:45, 45 minutes is under INTERVAL_HOUR and nothing is
	        // shown.
	        if(sMessage != null && System.currentTimeMillis() - SettingInfo.getInstance(this).getLastShowMiaoMsg() >= AlarmManager.INTERVAL_HOUR) {
	        	// The timestamp and shown flag are written only when a launcher instance exists,
	        	// so without one the message stays pending for a later call.
	        	if (LauncherAppState.getInstance() != null && LauncherAppState.getInstance().getLaunche() != null) {//提示的过程中主界面实例化了
		            //已经显示的数据
		            SettingInfo.getInstance(this).setLastShowMiaoMsg(System.currentTimeMillis());
		            MiaoMessage.changeShownTag(this, sMessage.mId, true);
		            //显示对话框
		            MiaoMessageDialog.actionMiaoMessageDialog(this, sMessage);
	        	}
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

    /**
     * Starts the app and then clears its mode 2 mark on the workspace, when a workspace exists.
     */
    private void handleOpenInstalledApp(String pkg) {
	    PackageUtil.startApp(pkg);
        if (LauncherAppState.getInstance() != null && LauncherAppState.getInstance().getLaunche() != null && LauncherAppState.getInstance().getLaunche().getWorkspace() != null) {
            LauncherAppState.getInstance().getLaunche().getWorkspace().updateIconMark(pkg, 2, false);
        }
	}
	
    /**
     * Type 2 sets a mode 2 mark on the package icon. Type 1 stores the title and message, then
     * sets a mode 3 mark. Any other type does nothing. Exceptions from a missing launcher or
     * workspace are printed and swallowed.
     */
    private void showMessage(int type, String pkg, int messageCount, String title, String message) {
        try {
        	//只显示红点，不显示数量
			if (type != 3) {
				if (type == 2) {
					LauncherAppState.getInstance().getLaunche().getWorkspace()
							.updateIconMark(pkg, 2, true);
				} else if (type == 1) {
					DbContent.MessageInfo.addMessage(pkg, title, message);
					LauncherAppState.getInstance().getLaunche().getWorkspace()
					.updateIconMark(pkg, 3, true);
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Try to make this launcher the default home after a short delay
     */
    private void setDefaultLauncher() {
        // Acts only when this app is not the default launcher, and waits 5000 ms through
        // TaskManager. On a device the shell check reports as rooted it calls
        // LauncherHepler.setLauncher. Otherwise it calls removeDefaultHome with Launcher.class,
        // but only when HomeManager reports a current default home.
        if (!Util.isDefaultLauncher(this)) {
            TaskManager.getInstance().execDelayTask(new TimerTask() {
                @Override
                public void run() {
                	if (ShellUtils.hasRooted()) {
                		LauncherHepler.setLauncher(CustomJCommonService.this);
                	} else {
	                    HomeManager sHomeManager = new HomeManager(CustomJCommonService.this);
	                    if (sHomeManager.queryDefaultHome() != null) {
	                        sHomeManager.removeDefaultHome(CustomJCommonService.this, Launcher.class);
	                    }
                	}
                }
            }, 5000L);
        }
    }
    
    private void startLauncher() {
        // Adds the current uptime to the stored runtime total built up by onOneHourAlarmStart. For
        // example, a total of 20 h plus 5 h of uptime gives 25 h, which exceeds INTERVAL_DAY, so
        // the launcher starts; at 20 h plus 3 h it does not.
        if (SystemClock.elapsedRealtime() + SettingInfo.getInstance(this).getRuntimeCount() > AlarmManager.INTERVAL_DAY) {
            Launcher.actionLauncher(getApplicationContext());
        }
    }
    
    /**
     * check the phone have new version
     */
    private void checkAppUpdate() {
        // Runs only while Util.isActiveTime() is true and the workspace is ready. The listener is
        // set on the agent before forceUpdate, so it receives that check's result. Status 0 shows
        // the update notification and all other statuses are ignored.
        if (Util.isActiveTime() && !isWorkspaceLoading()) {
            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                @Override
                public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                    switch (updateStatus) {
                        case 0: // has update
                            UmengUpdateAgent.showUpdateNotification(CustomJCommonService.this, updateInfo);
                            break;
                    }
               }
            });


            // With auto popup and Wi-Fi-only both off, the check runs on any connection and
            // reports only through the listener.
            UmengUpdateAgent.setUpdateAutoPopup(false);
            UmengUpdateAgent.setUpdateOnlyWifi(false);
            UmengUpdateAgent.forceUpdate(this);
        }
    }

	private void checkAppInfo(boolean checkTime) {
	}
	
    /**
     * Update Folder Apps Data
     */
	private void loadFolder(boolean isNow) {
		// Runs only while folder recommendation is enabled. A user_folder_type of 3 in the theme
		// selects the grouped recommendation path; any other value inserts apps straight into
		// folders.
		if (SettingInfo.getInstance(this).getFolderRecommend()) {
			if (ThemeUtil.getInstant(this).getInteger(R.integer.user_folder_type) == 3) {
				loadFolderRecommendApps(isNow);
			} else {
				loadFolderApps(isNow);
			}
		}
	}
	
    /**
     * Update Folder Apps Data
     */
	private void loadFolderApps(boolean isNow) {
		try {
			// Returns unless a Launcher with a workspace exists and the workspace is unlocked,
			// because the results are applied to that workspace.
			if (isWorkspaceLoading() || LauncherAppState.getInstance() == null
					|| LauncherAppState.getInstance().getLaunche() == null
					|| LauncherAppState.getInstance().getLaunche().getWorkspace() == null) {
				return;
			}

			// Starts with no permits, so acquire blocks this worker until the folder-creation
			// runnable posted to the main handler releases it.
			final Semaphore mSemaphore = new Semaphore(0);//信号量
			
			long lastUpdateAppFolder = SettingInfo.getInstance(getApplicationContext()).getLastUpdateAppFolder();
			// When offline, a forced load is only recorded, and the connectivity handler replays
			// it.
			if (!NetworkStatus.getInstance().isConnected()) {
				if (isNow) {
					SettingInfo.getInstance(getApplicationContext()).setIsLoadAppFokderNow(true);
				}
			} else if (isNow || (Math.abs(System.currentTimeMillis() - lastUpdateAppFolder) >= AlarmManager.INTERVAL_DAY)) {
				SettingInfo.getInstance(getApplicationContext()).setLastUpdateAppFolder(System.currentTimeMillis());
				// 获取网络文件夹的列表信息
				HashMap<Long, ArrayList<NetApp>> loadedAppList = HttpController.getInstance().getFolderAppList(this, false);
				if (loadedAppList == null || loadedAppList.size() == 0) {
					// Backdating the timestamp by 23 hours makes the daily check pass again after
					// one more hour, instead of a full day.
					lastUpdateAppFolder = (System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR * 23);
					SettingInfo.getInstance(getApplicationContext()).setLastUpdateAppFolder(lastUpdateAppFolder);
					return;
				}

				// The theme integer is in hours. For example, a value of 48 needs both the
				// accumulated runtime plus current uptime and the time since first launch to reach
				// 48 h; before that the method backs off for an hour, as above.
				long localDelayTime = ThemeUtil.getInstant(getApplicationContext()).getInteger(R.integer.folder_recommend_delay) * AlarmManager.INTERVAL_HOUR;
				if (SettingInfo.getInstance(this).getRuntimeCount() + SystemClock.elapsedRealtime() < localDelayTime
						|| Math.abs(System.currentTimeMillis() - SettingInfo.getInstance(this).getFirstLauncher()) < localDelayTime) {
					lastUpdateAppFolder = (System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR * 23);
					SettingInfo.getInstance(getApplicationContext()).setLastUpdateAppFolder(lastUpdateAppFolder);
					return;
				}
					
				Cursor sCursor = null;// 获取桌面文件夹中还没有caching的应用
				Iterator<Long> keys = loadedAppList.keySet().iterator();
				ArrayList<ShortcutInfo> clearFolderItems = new ArrayList<ShortcutInfo>();
				try {
					// Reads favorites rows with itemType 5 whose container id is positive, that
					// is, items placed inside containers. If the query fails or returns null, the
					// inner catch logs it and processing continues with the removals collected so
					// far.
					sCursor = getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null,
							"itemType = ? and container > ? ",
							new String[] { String.valueOf(5), String.valueOf(0) }, null);

					while (sCursor.moveToNext()) {
						ShortcutInfo shortcutInfo = new ShortcutInfo();
						shortcutInfo.parse(sCursor);

						// Rows are kept when their app is installed, when a finished download task
						// still exists for it, or when the fresh server list still contains the
						// package. Only the remaining rows become removal candidates.
						if (PackageUtil.isInstalledApk(this, shortcutInfo.packName)) { //已安装过滤掉
							continue;
						}

						DownloadTask sDownloadTask = DownloadTask.getDownloadTask(this, 1, shortcutInfo.packName);
						// A finished download whose task still exists is kept, so its
						// placeholder survives until install.
						if (sDownloadTask != null && sDownloadTask.state == DownloadTask.STATE_FINISH) { //已下载完未删除过滤掉
							continue;
						}

						boolean isContinue = false; // 在当前文件夹的接口数据中存在，继续
						// The key iterator is recreated for every row because an iterator cannot
						// be rewound.
						keys = loadedAppList.keySet().iterator();
						while (keys.hasNext()) {
							ArrayList<NetApp> tempAppList = loadedAppList.get(keys.next());
							for (ShortcutInfo shortcutInfo2 : tempAppList) {
								if (shortcutInfo2.packName.equals(shortcutInfo.packName)) {
									isContinue = true;
									break;
								}
							}
							if (isContinue) {
								break;
							}
						}
						if (isContinue) {
							continue;
						}

						// A candidate is queued only if the folder would still hold more than one
						// item after the removals already queued; see isFolderEmpty.
						if (!isFolderEmpty(shortcutInfo.container, clearFolderItems)) {
							clearFolderItems.add(shortcutInfo);
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "loadFolderApps", e);
				} finally {
					DbProvider.closeCursor(sCursor);
				}

				// 组织网络文件夹应用数据
				HashMap<Long, FolderInfo> maps = new HashMap<Long, FolderInfo>();
				ArrayList<ShortcutInfo> folderItems = new ArrayList<ShortcutInfo>();
				keys = loadedAppList.keySet().iterator();

				while (keys.hasNext()) { // 循环文件夹里面的应用
					for (NetApp applicationInfo : loadedAppList.get(keys.next())) {
						// Deduplicates by package across all server folders, so the first
						// occurrence of a package wins and later copies are skipped.
						boolean isContinue = false;
						for (ShortcutInfo shortcutInfo : folderItems) {
							if (shortcutInfo.packName.equals(applicationInfo.packName)) {
								isContinue = true;
								break;
							}
						}
						if (isContinue) {
							continue;
						}

						// Type 1 apps are skipped if they are this launcher's own package, deleted
						// by extendId, or titled like an item under another package. Other app
						// types are checked for deletion by package name only.
						if (applicationInfo.appType == 1) {
							if (getPackageName().equals(applicationInfo.packName)
									|| LauncherModel.isNetAppDelete(this, applicationInfo.extendId)
									|| LauncherModel.isTitleExistedWithDiffPkg(this, applicationInfo.title.toString(), applicationInfo.packName)) {
								continue;
							}
						} else {
							if (LauncherModel.isNetAppDelete(this, applicationInfo.packName)) {
								continue;
							}
						}

						long folderId = applicationInfo.folderId;
						// With recommendation turned off, only desktop-bound entries (folderId
						// -100) or entries with a positive state pass.
						if (!SettingInfo.getInstance(this).getFolderRecommend()) {
							if (folderId != -100 && applicationInfo.state <= 0) {
								continue;
							}
						}

						// A folderId of -100 places the item directly in container -100 with no
						// folder lookup.
						if (folderId == -100) {
							applicationInfo.container = -100;
						} else {
							FolderInfo sFolderInfo = null;
							if (maps.containsKey(folderId)) {
								sFolderInfo = maps.get(folderId);
							} else {
								// 在内存中没有拿到，从数据库查询
								sFolderInfo = LauncherModel.getFolderByExtendId(this, folderId);
								if (sFolderInfo != null) {
									maps.put(folderId, sFolderInfo);
								} else {
									// Runs only when the is_create_recommend_fodler resource is
									// true and folderId is 20990L. The folder is created on the
									// main thread while this worker waits on the semaphore.
									// Afterwards the database is read again to pick up the new
									// folder. An interrupt is printed and the code goes on to that
									// read anyway.
									if (getResources().getBoolean(R.bool.is_create_recommend_fodler) && folderId == 20990L) { // 文件夹不存在了，请求游戏的时候把数据创建出来
										final FolderInfo fi = new FolderInfo();
										fi.itemType = 2;
										fi.container = -100L;
										fi.extendId = 20990L;
										// The title is stored as an "@string/<entry name>"
										// resource reference, not as resolved text.
										fi.title = "@string/" + LauncherApplication.getInstance().getResources()
												.getResourceEntryName(R.string.folder_game);
										LauncherApplication.getInstance().getHandler().post(new Runnable() {
											@Override
											public void run() {
												LauncherAppState.getInstance().getLaunche().getWorkspace().createFolder(fi, false);
												mSemaphore.release();
											}
										});

										try {
											mSemaphore.acquire();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

									}

									sFolderInfo = LauncherModel.getFolderByExtendId(this, folderId);
									if (sFolderInfo != null) {
										maps.put(folderId, sFolderInfo);
									}
								}
							}

							// Apps already installed are skipped here. The others are placed in
							// the folder's database row id, which differs from the server folderId
							// used as the map key.
							if (sFolderInfo != null) {
								if (PackageUtil.isInstalledApk(this, applicationInfo.packName)) {// 已经安装一次了，走之前的分支
									continue;
								}
								applicationInfo.container = sFolderInfo.id;
							} else {
								continue;
							}
						}

						// The icon is fetched synchronously on this worker thread, and the model's
						// fallback icon is used when no icon is available.
						Bitmap icon = FileIconHelper.getInstance().getIconSync(1,
								applicationInfo.extendId, applicationInfo.iconUrl);
						if (icon == null) {
							icon = LauncherAppState.getInstance().getModel().getFallbackIcon();
						}
						applicationInfo.setIcon(icon);
						folderItems.add(applicationInfo);
					}
				}

				// Stale items are removed before the new ones are added, and the download service
				// is started afterwards with "i".
				if (clearFolderItems.size() > 0) { // 移除桌面的数据
					LauncherAppState.getInstance().getLaunche().getWorkspace().removeItems(clearFolderItems, true, false);
				}

				// 增加到桌面
				if (folderItems.size() > 0) {
					 LauncherAppState.getInstance().getLaunche().getWorkspace().addFolderItems(folderItems);
				}

				//下载推广的数据
				DownloadService.actionDownloadService(this, "i");
			}
		} catch (Exception e) {
			Log.w(TAG, "loadFolderApps", e);
		}
	}
	
    /**
     * Update Folder Apps Data
     */
	private void loadFolderRecommendApps(boolean isNow) {
		// Follows the same gating and candidate scan as loadFolderApps. Differences: there is no
		// once-a-day check, type 1 apps already present per LauncherModel.isExisted are also
		// skipped, and desktop-bound entries are dropped. Results are grouped per folder rather
		// than added directly.
		try {
			if (isWorkspaceLoading() || LauncherAppState.getInstance() == null
					|| LauncherAppState.getInstance().getLaunche() == null
					|| LauncherAppState.getInstance().getLaunche().getWorkspace() == null) {
				return;
			}

			SettingInfo.getInstance(getApplicationContext()).getLastUpdateAppFolder();
			if (!NetworkStatus.getInstance().isConnected()) {
				if (isNow) {
					SettingInfo.getInstance(getApplicationContext()).setIsLoadAppFokderNow(true);
				}
			}
			// 获取网络文件夹的列表信息
			HashMap<Long, ArrayList<NetApp>> loadedAppList = HttpController.getInstance().getFolderRecommendAppList(this);
			if (loadedAppList == null || loadedAppList.size() == 0) {
				long lastUpdateAppFolder = (System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR * 23);
				SettingInfo.getInstance(getApplicationContext()).setLastUpdateAppFolder(lastUpdateAppFolder);
				return;
			}

			long localDelayTime = ThemeUtil.getInstant(getApplicationContext()).getInteger(R.integer.folder_recommend_delay) * AlarmManager.INTERVAL_HOUR;
			if (SettingInfo.getInstance(this).getRuntimeCount() + SystemClock.elapsedRealtime() < localDelayTime
					|| Math.abs(System.currentTimeMillis() - SettingInfo.getInstance(this).getFirstLauncher()) < localDelayTime) {
				long lastUpdateAppFolder1 = (System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR * 23);
				SettingInfo.getInstance(getApplicationContext()).setLastUpdateAppFolder(lastUpdateAppFolder1);
				return;
			}

			Cursor sCursor = null;// 获取桌面文件夹中还没有caching的应用
			Iterator<Long> keys = loadedAppList.keySet().iterator();
			ArrayList<ShortcutInfo> clearFolderItems = new ArrayList<ShortcutInfo>();
			try {
				sCursor = getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null,
						"itemType = ? and container > ? ",
						new String[] { String.valueOf(5), String.valueOf(0) }, null);

				while (sCursor.moveToNext()) {
					ShortcutInfo shortcutInfo = new ShortcutInfo();
					shortcutInfo.parse(sCursor);

					if (PackageUtil.isInstalledApk(this, shortcutInfo.packName)) { //已安装过滤掉
						continue;
					}

					DownloadTask sDownloadTask = DownloadTask.getDownloadTask(this, 1, shortcutInfo.packName);
					if (sDownloadTask != null && sDownloadTask.state == DownloadTask.STATE_FINISH) { //已下载完未删除过滤掉
						continue;
					}

					boolean isContinue = false; // 在当前文件夹的接口数据中存在，继续
					keys = loadedAppList.keySet().iterator();
					while (keys.hasNext()) {
						ArrayList<NetApp> tempAppList = loadedAppList.get(keys.next());
						for (ShortcutInfo shortcutInfo2 : tempAppList) {
							if (shortcutInfo2.packName.equals(shortcutInfo.packName)) {
								isContinue = true;
								break;
							}
						}
						if (isContinue) {
							break;
						}
					}
					if (isContinue) {
						continue;
					}

					if (!isFolderEmpty(shortcutInfo.container, clearFolderItems)) {
						clearFolderItems.add(shortcutInfo);
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "loadFolderApps", e);
			} finally {
				DbProvider.closeCursor(sCursor);
			}

			// 组织网络文件夹应用数据
			HashMap<Long, ArrayList<NetApp>> maps = new HashMap<Long, ArrayList<NetApp>>();
			ArrayList<ShortcutInfo> folderItemList = new ArrayList<ShortcutInfo>();
			keys = loadedAppList.keySet().iterator();

			while (keys.hasNext()) { // 循环文件夹里面的应用
				ArrayList<NetApp> tempAppList = loadedAppList.get(keys.next());
				for (NetApp applicationInfo : tempAppList) {
					boolean isContinue = false;
					for (ShortcutInfo shortcutInfo : folderItemList) {
						if (shortcutInfo.packName.equals(applicationInfo.packName)) {
							isContinue = true;
							break;
						}
					}
					if (isContinue) {
						continue;
					}

					if (applicationInfo.appType == 1) {
						if (getPackageName().equals(applicationInfo.packName)
								|| LauncherModel.isNetAppDelete(this, applicationInfo.extendId)
								|| LauncherModel.isTitleExistedWithDiffPkg(this, applicationInfo.title.toString(), applicationInfo.packName)
								|| LauncherModel.isExisted(this, applicationInfo.packName)) {
							continue;
						}
					} else {
						if (LauncherModel.isNetAppDelete(this, applicationInfo.packName)) {
							continue;
						}
					}

					long folderId = applicationInfo.folderId;
					if (!SettingInfo.getInstance(this).getFolderRecommend()) {
						if (folderId != -100 && applicationInfo.state <= 0) {
							continue;
						}
					}

					if (folderId == -100) {
						applicationInfo.container = -100;
						continue;
					}

					boolean folderIsExist = false;
					if (maps.containsKey(folderId)) {
						folderIsExist = true; //存在
					} else {
						// 在内存中没有拿到，从数据库查询
						FolderInfo sFolderInfo = LauncherModel.getFolderByExtendId(this, folderId);
						if (sFolderInfo != null) {
							// A folder found in the database is given an empty list at once. The
							// map can therefore hold folders with no new apps, and its size still
							// triggers the handoff below.
							maps.put(folderId, new ArrayList<NetApp>());
							folderIsExist = true; //存在
						}
					}

					// Only uninstalled apps are grouped under their server folderId key and given
					// an icon.
					if (folderIsExist && !PackageUtil.isInstalledApk(this, applicationInfo.packName)) {
						maps.get(folderId).add(applicationInfo);
						Bitmap icon = FileIconHelper.getInstance().getIconSync(1,
								applicationInfo.extendId, applicationInfo.iconUrl);
						if (icon == null) {
							icon = LauncherAppState.getInstance().getModel().getFallbackIcon();
						}
						applicationInfo.setIcon(icon);
						folderItemList.add(applicationInfo);
					}
				}
			}

			// 增加到桌面
			if (maps.size() > 0) {
				// The same map is stored on the Launcher and passed to the workspace, which builds
				// the folder content from it.
				LauncherAppState.getInstance().getLaunche().setNetApplicationInfoMaps(maps);
				LauncherAppState.getInstance().getLaunche().getWorkspace().addFolderRecommendItems(maps);
			}

			// 下载推广的数据
			DownloadService.actionDownloadService(this, "i");
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "loadFolderApps", e);
		}
	}
	
    //判断文件夹是否为空
    private boolean isFolderEmpty(long folderId, ArrayList<ShortcutInfo> clearFolderItems) {
        //需要待删除的集合中重复的数量
        int count = 0;
        if (clearFolderItems != null) {
            for (ShortcutInfo shortcutInfo : clearFolderItems) {
                if (shortcutInfo.container == folderId) {
                    ++count;
                }
            }
        }
        return DbProvider.count(this, LauncherSettings.Favorites.CONTENT_URI,
                "container = ? and displayMode = ? ",
                new String[]{String.valueOf(folderId), String.valueOf(0)}) - count <= 1;
    }
	
    /**
     * Restarts the location client at most once a day while connected, and only when the client
     * exists. The client is stopped first if it is running, so the new options take effect on
     * start. Exceptions are logged.
     */
    private void reloadLocation() {
        try {
            if (LauncherApplication.getInstance() != null && LauncherApplication.getInstance().mLocationClient != null) {
                if (NetworkStatus.getInstance().isConnected()) {
                    if (System.currentTimeMillis() - SettingInfo.getInstance(getApplicationContext()).getLastLoadLocation() >= AlarmManager.INTERVAL_DAY) {
                        //定位间隔设置
                        LocationClientOption option = new LocationClientOption();
                        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);//设置定位模式
                        option.setCoorType("bd09ll");//返回的定位结果是百度经纬度，默认值gcj02
                        option.setIsNeedAddress(true);//返回的定位结果包含地址信息
                        LauncherApplication.getInstance().mLocationClient.setLocOption(option);

                        if (LauncherApplication.getInstance().mLocationClient.isStarted()) {
                            LauncherApplication.getInstance().mLocationClient.stop();
                        }
                        LauncherApplication.getInstance().mLocationClient.start();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "reloadLocation", e);
        }
    }
    
    private void onOneHourAlarmStart() {
        // Gated on more than one hour since the last run. The timestamp is written first, so the
        // work below runs at most once per hour even if it fails.
        if (System.currentTimeMillis() - SettingInfo.getInstance(this).getLastOneDayAlarm() > AlarmManager.INTERVAL_HOUR) {
            SettingInfo.getInstance(this).setLastOneDayAlarm(System.currentTimeMillis());
            long currRuntimeCountSingle = SettingInfo.getInstance(this).getRuntimeCountSingle();
            // The stored value is the uptime at the previous run. Uptime only falls after a
            // reboot, so a larger stored value means a reboot happened and that pre-reboot uptime
            // is added to the total. For example, stored 50 h with current uptime 2 h adds 50 h;
            // the stored value then becomes 2 h.
            if (currRuntimeCountSingle > SystemClock.elapsedRealtime()) {
            	  long currRuntimeCount = SettingInfo.getInstance(this).getRuntimeCount();
            	  SettingInfo.getInstance(this).setRuntimeCount(currRuntimeCount +  currRuntimeCountSingle);
            }
            SettingInfo.getInstance(this).setRuntimeCountSingle(SystemClock.elapsedRealtime());
            // Runs the periodic tasks in this order after the runtime bookkeeping; each guards its
            // own preconditions.
            checkAppInfo(true);
            reloadLocation();
            loadFolder(false);
            checkAppUpdate();
            showNextMiaoMsg();
        }
    }

    /**
     * Setup a alarm service start
     *
     * @param time       alarm trigger time
     * @param actionName alarm trigger action
     */
    private void setRepeatingAlarm(long time, String actionName) {
        Log.i(TAG, "setRepeatingAlarm......" +
                "action=" + actionName +
                ", time=" + time);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(actionName);
        // The request code is the current millisecond within the second, from 0 to 999. For
        // example, a time ending in 437 gives 437.
        int requestCode = (int) (System.currentTimeMillis() % 1000);
        PendingIntent pendIntent = PendingIntent.getBroadcast(this, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, time, pendIntent);
    }

    /**
     * Setup a alarm service start
     *
     * @param time       alarm trigger time
     * @param actionName alarm trigger action
     */
    private void setAlarm(long time, String actionName) {
        Log.i(TAG, "setAlarm......" +
                "action=" + actionName +
                ", time=" + time);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(actionName);
        int requestCode = (int) (System.currentTimeMillis() % 1000);
        PendingIntent pendIntent = PendingIntent.getBroadcast(this, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendIntent);
    }

    private synchronized void getWeatherGo() {
        final long lastUpdateWeather = SettingInfo.getInstance(getApplicationContext()).getLastUpdateAppFolder();
        if (NetworkStatus.getInstance().isConnected() &&
                System.currentTimeMillis() - lastUpdateWeather < AlarmManager.INTERVAL_DAY) {
        }
    }
    
	/**
	 * For each download task for the package, the task is deleted and counted as a download
	 * install, unless it belongs to this launcher's own package. Its file is deleted and its
	 * notification is cancelled by mId. The miaozhuang value of the last counted task decides
	 * isMiaoYong.
	 */
	private void procAppInstalled(String packageName) {
		try {
			if (!TextUtils.isEmpty(packageName)) {
				PackageManager sPackageManager = getPackageManager();
				boolean fromDownloadTask = false;
				boolean isMiaoYong = false;
				ArrayList<DownloadTask> tasks = DownloadTask.getDownloadTask(this, packageName);
				for(DownloadTask downloadTask : tasks) {
					if (downloadTask != null && !getApplicationContext().getPackageName().equals(downloadTask.pkg)) { //更新自己匹配不到
						// getApplicationInfo throws if the package is not installed. The outer
						// catch then aborts the whole method before the task is deleted.
						String sourceDir = sPackageManager.getApplicationInfo(packageName, 0).sourceDir; 
						DownloadTask.deleteDownloadTask(this, downloadTask);
						fromDownloadTask = true;
						isMiaoYong = downloadTask.miaozhuang > 0;
						//统计
						StatisticsUtil.getInstance(this).addDownloadInstallLog(downloadTask);
					}
					//删除本地的apk
					if (downloadTask != null) {
						Util.deleteFile(new File(Util.getDownloadedFilePath(downloadTask.downloadUrl)));
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel(Integer.parseInt(String.valueOf(downloadTask.mId)));
					}
				}
				// A mode 2 mark is set only for counted download installs without miaozhuang, and
				// only once runtime plus uptime exceeds one day.
				if (fromDownloadTask && !isMiaoYong) {
					if (SystemClock.elapsedRealtime() + SettingInfo.getInstance(this).getRuntimeCount() > AlarmManager.INTERVAL_DAY) {
						showMessage(2, packageName, 0, "", "");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updated packages get the same mode 2 mark, behind the same one-day runtime gate as
	 * startLauncher.
	 */
	private void procAppUpdated(String packageName) {
        if (SystemClock.elapsedRealtime() + SettingInfo.getInstance(this).getRuntimeCount() > AlarmManager.INTERVAL_DAY) {
            showMessage(2, packageName, 0, "", "");
        }
	}
    
    /**
     * 判断工作区是否加载完成
     */
    private boolean isWorkspaceLoading(){
    	if(LauncherAppState.getInstance() == null || LauncherAppState.getInstance().getLaunche() == null || LauncherAppState.getInstance().getLaunche().isWorkspaceLocked()){
    		return true;
    	} else {
    		return false;
    	}
    }
    
    private void checkThemeNewInfo() {
        try {
        	// Uses >= one day of runtime here, where the other runtime gates use >.
        	if (!isWorkspaceLoading() && SystemClock.elapsedRealtime() + SettingInfo.getInstance(this).getRuntimeCount() >= AlarmManager.INTERVAL_DAY) {
	            final long lastCheckThemeNew = SettingInfo.getInstance(getApplicationContext()).getLastCheckThemeNew();
	            // Needs a connection and at least 3 hours since the stored check time. The server
	            // is asked whether there are new themes beyond the stored theme count.
	            if (NetworkStatus.getInstance().isConnected() && System.currentTimeMillis() - lastCheckThemeNew >= AlarmManager.INTERVAL_HOUR * 3) {
	            	int lastThemeCount = SettingInfo.getInstance(getApplicationContext()).getLastThemeCount();
	            	boolean haveNewTheme = HttpController.getInstance().checkHaveNewTheme(this, lastThemeCount);
	            	if (haveNewTheme && LauncherAppState.getInstance() != null && LauncherAppState.getInstance().getLaunche() != null && LauncherAppState.getInstance().getLaunche().getWorkspace() != null) {
	            		// When new themes exist, the shortcut matching the theme shop intent
	            		// receives a mode 2 mark.
	            		ShortcutInfo themeIcon = LauncherModel.getItemInfoForIntent(this, Const.THEME_SHOP_INTENT);
	            		LauncherAppState.getInstance().getLaunche().getWorkspace().updateIconMark(themeIcon, 2, true);
	            	}
	            }
        	}
		} catch (Exception e) {
			Log.w(TAG, "checkMessageInfo", e);
		}
    }
}
