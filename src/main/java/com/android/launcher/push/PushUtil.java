/*
 * Static push helpers that work from LauncherApplication's application context, so callers need no
 * context of their own. They open a URL, check for or launch an installed app, queue an app
 * download and open the stored rich page. URL opens and app launches are recorded with
 * StatisticsUtil.
 */
package com.android.launcher.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.launcher.LauncherApplication;
import com.android.launcher.download.DownloadService;
import com.android.launcher.log.StatisticsUtil;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.Util;

import java.io.File;

public class PushUtil {
  public static void openUrl(long pushId, String title, String url) {
    Context context = LauncherApplication.getInstance().getApplicationContext();
    Util.openUrl(context, url);
    StatisticsUtil.getInstance(context).addPushOpenUrlLog(pushId, url);
  }

  public static boolean isAppInstalled(String packageName) {
    Context context = LauncherApplication.getInstance().getApplicationContext();
    return PackageUtil.isInstalledApk(context, packageName);
  }

  /**
   * Starts the package's default launch activity only if the package is installed and has one, and
   * logs only then; any failure is printed and swallowed.
   */
  public static void openApp(long pushId, String packageName) {
    try {
      Context context = LauncherApplication.getInstance().getApplicationContext();
      if (PackageUtil.isInstalledApk(context, packageName)) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
          context.startActivity(intent);
          StatisticsUtil.getInstance(context).addPushOpenAppLog(pushId, packageName);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void downloadApp(long pushId, String packageName, String downloadParam) {
    Context context = LauncherApplication.getInstance().getApplicationContext();
    DownloadService.downloadApp(context, 2, packageName, downloadParam, 0);
  }

  public static void openPushRich(String title) {
    Context context = LauncherApplication.getInstance().getApplicationContext();
    File source = context.getFileStreamPath("rich");
    String url = "file://" + source.getAbsolutePath() + File.separator + "index.html";
    Util.openUrl(context, url);
  }
}
