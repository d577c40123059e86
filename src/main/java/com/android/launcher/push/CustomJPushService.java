/*
 * Handles the launcher's push messages on an IntentService worker thread. Callers start it through
 * actionPushService with an "action" extra, and onHandleIntent sends each intent to a display,
 * click or folder-insert handler. Incoming messages become either system notifications through
 * MyNotificationManager, some only after a rich page download succeeds, or NetApp entries added to
 * a workspace folder or the desktop. A notification click comes back as another action carrying
 * type, id, title and JSON data, and leads to opening a URL, launching an app, starting a download
 * or opening the rich page.
 */
package com.android.launcher.push;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.launcher.LauncherAppState;
import com.android.launcher.LauncherModel;
import com.android.launcher.bean.FolderInfo;
import com.android.launcher.bean.NetApp;
import com.android.launcher.imagecache.FileIconHelper;
import com.android.launcher.log.Log;
import com.android.launcher.log.StatisticsUtil;
import com.android.launcher.manager.MyNotificationManager;
import com.android.launcher.net.HttpController;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.util.JsonParseUtil;
import com.android.launcher.util.PackageUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService it handles intents one at a time on a background thread, so the synchronous
 * icon fetches and downloads below delay only later intents.
 */
public class CustomJPushService extends IntentService {

  private static final String TAG    = "PushService";
  /**
   * Assigned only by actionPushService, after the start request; showPushMessage passes it to
   * StatisticsUtil, so a service started by another route uses the last stored context or null.
   */
  private static Context      mContext;

  public static final String ACTION_BOOT_COMPLETE = "a";
  public static final String ACTION_CONNECTIVITY = "c";

  public static final String ACTION_SHOW_PUSH = "e";
  public static final String ACTION_PUSH_NOTIFICATION_CLICK = "f";
  public static final String ACTION_SHOW_NEW_PUSH = "p";

  public static void actionPushService(Context context, String action, Bundle data) {
    Intent sIntent = CustomJPushService.actionPushServiceIntent(context, action, data);

    context.startService(sIntent);
    mContext = context;
  }

  /**
   * The action is written before data is merged, so a Bundle holding its own "action" key replaces
   * it.
   */
  public static Intent actionPushServiceIntent(Context context, String action, Bundle data) {
    Intent sIntent = new Intent(context, CustomJPushService.class);

    sIntent.putExtra("action", action);

    if (data != null) {
      sIntent.putExtras(data);
    }

    return sIntent;
  }

  public CustomJPushService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    // A missing extra gives null and matches no branch, so that intent is dropped like any unknown
    // action.
    String action = intent.getStringExtra("action");
    if (ACTION_BOOT_COMPLETE.equals(action)) {
      // nothing to do on boot
    } else if (ACTION_SHOW_PUSH.equals(action)) {
      String message = intent.getStringExtra("message");
      showPushMessage(message);
    } else if (ACTION_PUSH_NOTIFICATION_CLICK.equals(action)) {
      Bundle bundle = intent.getExtras();
      handlePushNotificationClick(getApplicationContext(), bundle);
    } else if (ACTION_SHOW_NEW_PUSH.equals(action)) {
      String message = intent.getStringExtra("message");
      showNewPushMessage(message);
    } else if (ACTION_CONNECTIVITY.equals(action)) {
      NetworkStatus.getInstance().isConnected();
    }
  }

  /**
   * 处理推送消息点击事件
   * 
   * @param context
   * @param bundle
   */
  private void handlePushNotificationClick(Context context, Bundle bundle) {
    // Expects bundle keys type, id, title and data, with data holding a JSON string; the click is
    // logged only after data parses, and any exception, including one from a null bundle, is
    // printed and swallowed.
    try {
      int type = bundle.getInt("type");
      long id = bundle.getLong("id");
      String title = bundle.getString("title");
      JSONObject json = new JSONObject(bundle.getString("data"));

      StatisticsUtil.getInstance(this).addPushClickLog(id);
      // Any type other than 1, 2 or 3 is logged but does nothing.
      switch (type) {
      case 1: {
        String url = JsonParseUtil.getString(json, "au");
        PushUtil.openUrl(id, title, url);
      }
        break;
      case 2: {
        handleAppPushClick(context, id, title, json);
      }
        break;
      case 3:
        PushUtil.openPushRich(title);
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * JSON keys q, r, s and b describe the app to launch, and dt and u say what to do if it is not
   * installed.
   */
  private void handleAppPushClick(Context context, long id, String title, JSONObject json)
      throws JSONException {
    // 应用推荐
    // 首选判断该应用是否已安装
    String packageName = JsonParseUtil.getString(json, "q");
    String className = JsonParseUtil.getString(json, "r");
    String uri = JsonParseUtil.getString(json, "s");
    String category = JsonParseUtil.getString(json, "b");

    int downloadType = JsonParseUtil.getInt(json, "dt");
    String downloadParam = JsonParseUtil.getString(json, "u");

    boolean isInstalled = false;
    // With no package name, installation is inferred from the built intent resolving to at least
    // one activity; otherwise PackageUtil answers.
    if (TextUtils.isEmpty(packageName)) {
      Intent openAppIntent = getOpenAppPushIntent(context, packageName, className, uri, category);
      PackageManager pm = context.getPackageManager();
      List<ResolveInfo> list = pm.queryIntentActivities(openAppIntent, 0);
      if (list != null && list.size() > 0) {
        isInstalled = true;
      }
    } else {
      isInstalled = PackageUtil.isInstalledApk(context, packageName);
    }

    if (isInstalled) {
      // 已安装，启动应用
      Intent openAppIntent = getOpenAppPushIntent(context, packageName, className, uri, category);
      if (isExportedActivity(context, openAppIntent)) {
        context.startActivity(openAppIntent);
        StatisticsUtil.getInstance(this).addPushOpenAppLog(id, packageName);
      }
    } else {
      // dt 2 downloads the package with u as parameter, 3 opens u as a URL, 5 opens the rich page;
      // other values do nothing.
      switch (downloadType) {
      case 2:
        PushUtil.downloadApp(id, packageName, downloadParam);
        break;
      case 3:
        PushUtil.openUrl(id, title, downloadParam);
        break;
      case 5:
        PushUtil.openPushRich(title);
        break;
      }
    }
  }

  /**
   * True only when at least one activity matches and each match is exported; two matches, one not
   * exported, give false.
   */
  private boolean isExportedActivity(Context context, Intent intent) {
    if (intent == null) {
      return false;
    }
    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
    if (list == null || list.isEmpty()) {
      return false;
    }
    for (ResolveInfo info : list) {
      if (info.activityInfo == null || !info.activityInfo.exported) {
        return false;
      }
    }
    return true;
  }

  /**
   * With class, uri and category all empty, returns PackageManager's launch intent for the
   * package, which can be null; otherwise it builds an explicit or package-scoped intent.
   */
  private Intent getOpenAppPushIntent(Context context, String packageName, String className,
      String uri, String category) {
    Intent openAppIntent = new Intent();
    openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (TextUtils.isEmpty(className) && TextUtils.isEmpty(uri) && TextUtils.isEmpty(category)) {
      PackageManager pm = context.getPackageManager();
      openAppIntent = pm.getLaunchIntentForPackage(packageName);
    } else {
      if (!TextUtils.isEmpty(packageName)) {
        if (TextUtils.isEmpty(className)) {
          openAppIntent.setPackage(packageName);
        } else {
          ComponentName component = new ComponentName(packageName, className);
          openAppIntent.setComponent(component);
        }
      }

      // The uri value becomes the intent action, and the category value is parsed into the data
      // Uri.
      if (!TextUtils.isEmpty(uri)) {
        openAppIntent.setAction(uri);
      }

      if (!TextUtils.isEmpty(category)) {
        Uri data = Uri.parse(category);
        openAppIntent.setData(data);
      }
    }
    return openAppIntent;
  }

  /**
   * 展示新消息
   * 
   * @param message
   */
  private void showNewPushMessage(String message) {

    // Needs "action" and "data" keys; only folder and folder_hidden are handled, and a missing key
    // throws into the catch below.
    try {
      JSONObject json = new JSONObject(message);
      String action = json.getString("action");

      if (TextUtils.isEmpty(action) || !(action.equals("folder") || action.equals("folder_hidden"))) {
        return;
      }

      NetApp info = NetApp.parsePush(json.getString("data"));

      if (info != null) {

        if (action.equals("folder_hidden")) {
          info.from = -2;
        } else {
          info.from = 2;
        }

        // Skips the launcher's own package, packages LauncherModel reports as deleted net apps,
        // and titles already used by another package.
        if (getPackageName().equals(info.packName)
            || LauncherModel.isNetAppDelete(this, info.packName)
            || LauncherModel.isTitleExistedWithDiffPkg(this, info.title.toString(), info.packName)) {
          // same app
          return;
        }
        // folderId -100 puts the item straight into container -100; any other id must match an
        // existing folder, and the item is dropped if none matches or the app is already
        // installed.
        if (info.folderId == -100L) {

          info.container = -100L;// 切换到桌面
        } else {
          FolderInfo folderInfo = LauncherModel.getFolderByExtendId(this, info.folderId);
          if (folderInfo == null) {
            return;
          } else {
            if (PackageUtil.isInstalledApk(this, info.packName)) {
              return;
            }
            info.container = folderInfo.id;
          }
        }

        // A null icon falls back to the model's default icon, so the added item always has one.
        Bitmap icon = FileIconHelper.getInstance().getIconSync(1, info.extendId, info.iconUrl);

        if (icon == null) {
          icon = LauncherAppState.getInstance().getModel().getFallbackIcon();
        }
        info.setIcon(icon);
        LauncherAppState.getInstance().getLaunche().getWorkspace().addFolderItem(info);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 展示推送消息
   * 
   * @param message
   */
  private boolean showPushMessage(String message) {
    // Types 1001 and 1002 pass the whole message to showRecommendApps; other types need id, icon,
    // title, content, data and clear, and clear is true only for the value 1.
    boolean isPush = false;
    try {
      JSONObject json = new JSONObject(message);
      int type = json.getInt("type");
      if (type == 1002 || type == 1001) {
        showRecommendApps(type, message);
        isPush = true;
      } else {
        long id = json.getLong("id");
        String icon = json.getString("icon");
        String title = json.getString("title");
        String content = json.getString("content");
        String data = json.getString("data");
        boolean clear = json.getInt("clear") == 1;

        // Logged before the type is checked, so a type other than 1, 2 or 3 is counted as
        // received, shows nothing and returns false.
        StatisticsUtil.getInstance(mContext).addPushReceiveLog(id);

        Bitmap bmp = FileIconHelper.getInstance().getIconSync(icon);

        switch (type) {
        case 1: {
          MyNotificationManager.getInstance().showPushMessageNotification(type, id, title, content,
              bmp, clear, data);
          isPush = true;
        }
          break;
        case 2: {
          isPush = showAppPush(type, id, title, content, bmp, clear, data);
        }
          break;
        case 3:
          isPush = showRichPush(type, id, title, content, bmp, clear, data);
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return isPush;
  }

  /**
   * An installed package is always notified; otherwise downloadType decides.
   */
  private boolean showAppPush(int type, long id, String title, String content, Bitmap bmp,
      boolean clear, String data) throws JSONException {
    boolean isPush = false;
    JSONObject json = new JSONObject(data);
    String appPackage = json.getString("package");
    int downloadType = json.getInt("downloadType");
    String downloadParam = json.getString("downloadParam1");
    boolean isInstalled = PackageUtil.isInstalledApk(this, appPackage);

    isPush = true;
    if (!isInstalled) {
      // Type 1 suppresses the notification, 5 shows it only if downloadRich returns true, and any
      // other value shows it; e.g. an app that is not installed, with type 5 and a failed
      // download, returns false.
      switch (downloadType) {
      case 1:
        isPush = false;
        break;
      case 2:
      case 3:
      case 4:
        isPush = true;
        break;
      case 5:
        isPush = HttpController.getInstance().downloadRich(downloadParam);
        break;
      default:
        isPush = true;
        break;
      }
    }

    if (isPush) {
      MyNotificationManager.getInstance().showPushMessageNotification(type, id, title, content,
          bmp, clear, data);
    }

    return isPush;
  }

  /**
   * Notifies, and returns true, only if the page at the "rich" URL downloads.
   */
  private boolean showRichPush(int type, long id, String title, String content, Bitmap bmp,
      boolean clear, String data) throws JSONException {
    boolean isDownload = false;
    JSONObject json = new JSONObject(data);
    String url = json.getString("rich");
    isDownload = HttpController.getInstance().downloadRich(url);

    if (isDownload) {
      MyNotificationManager.getInstance().showPushMessageNotification(type, id, title, content,
          bmp, clear, data);
    }

    return isDownload;
  }

  /**
   * Uses the same filtering and placement rules as showNewPushMessage, but parses the whole
   * message and sets from to -2 for type 1002 and to 2 otherwise.
   */
  private void showRecommendApps(int type, String message) {

    try {
      NetApp info = NetApp.parse(message);

      if (info != null) {
        info.from = 2;

        if (type == 1002) {
          info.from = -2;
        }

        if (getPackageName().equals(info.packName)
            || LauncherModel.isNetAppDelete(this, info.packName)
            || LauncherModel.isTitleExistedWithDiffPkg(this, info.title.toString(), info.packName)) {
          // same app
          return;
        }

        if (info.folderId == -100L) {

          info.container = -100L;// 切换到桌面
        } else {
          FolderInfo folderInfo = LauncherModel.getFolderByExtendId(this, info.folderId);
          if (folderInfo == null) {
            return;
          } else {
            if (PackageUtil.isInstalledApk(this, info.packName)) {
              return;
            }
            info.container = folderInfo.id;
          }
        }

        Bitmap icon = FileIconHelper.getInstance().getIconSync(1, info.extendId, info.iconUrl);

        if (icon == null) {
          icon = LauncherAppState.getInstance().getModel().getFallbackIcon();
        }
        info.setIcon(icon);
        LauncherAppState.getInstance().getLaunche().getWorkspace().addFolderItem(info);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Broadcasts action with state as extras, first trigger ms from now and then every trigger ms,
   * waking the device; trigger 60000 fires after a minute and every minute after that.
   */
  @SuppressWarnings("unused")
  private void setRepeatingAlarm(long trigger, String action, Bundle state) {
    Log.i(TAG, "setRepeatingAlarm......action=" + action + ", time=" + trigger);
    AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

    Intent intent = new Intent(action);

    if (state != null) {
      intent.putExtras(state);
    }

    // The request code is the current milliseconds modulo 1000, from 0 to 999; an equal code and
    // intent reuse one PendingIntent, whose extras FLAG_UPDATE_CURRENT replaces.
    int id = (int) (System.currentTimeMillis() % 1000);
    PendingIntent alarmIntent = PendingIntent.getBroadcast(this, id, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);

    alarmMgr
        .setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + trigger, trigger,
            alarmIntent);
  }

  /**
   * Fires once, at the current wall-clock time plus triggerTime, using the same request-code
   * scheme.
   */
  @SuppressWarnings("unused")
  private void setAlarm(long triggerTime, String action, Bundle state) {
    Log.i(TAG, "setAlarm......action=" + action + ", time=" + triggerTime);
    AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

    Intent intent = new Intent(action);

    if (state != null) {
      intent.putExtras(state);
    }

    int id = (int) (System.currentTimeMillis() % 1000);
    PendingIntent alarmIntent = PendingIntent.getBroadcast(this, id, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
    long timing = System.currentTimeMillis() + triggerTime;

    alarmMgr.set(AlarmManager.RTC_WAKEUP, timing, alarmIntent);
  }
}
