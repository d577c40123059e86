package com.android.launcher.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import com.android.launcher.LauncherApplication;
import com.android.launcher.cleanwidget.Utils;
import com.android.launcher.util.shell.ShellUtils;

import java.io.File;
import java.util.List;

/**
 * Installed apps and apk files.
 */
public class PackageUtil {

	/** What getAppSnippet reads from an apk file. */
	public static class AppSnippet {
		public String packageName;
	}

	public static boolean isInstalledApk(Context context, String packageName) {
		return Utils.isInstalledApp(context, packageName);
	}

	public static boolean isSystemApp(Context context, String packageName) {
		PackageInfo info = Utils.getPackageInfo(context, packageName);
		// Updated system apps keep FLAG_SYSTEM, so they count as system apps too.
		return info != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/** The uid of the installed package, or -1 when it is not installed. */
	public static int getUid(Context context, String packageName) {
		PackageInfo info = Utils.getPackageInfo(context, packageName);
		// -1 is never a real uid, so it marks a package that is not installed.
		return info == null ? -1 : info.applicationInfo.uid;
	}

	/** Starts the app's launcher activity, if it has one. */
	public static void startApp(String packageName) {
		Context context = LauncherApplication.getInstance();
		// Null when the package is not installed or has no launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/** Package name of the app whose activity is on top, or "" when there is none. */
	@SuppressWarnings("deprecation")
	public static String getRunningTopApp(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Since Android 5.0 this lists only the caller's own tasks (and home). Other apps'
		// packages come back only on older systems.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return "";
		}
		return tasks.get(0).topActivity.getPackageName();
	}

	/** The package name of an apk file, or "" when the file is not a readable apk. */
	public static String getPackageNameFromFile(Context context, String apkPath) {
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		return info == null ? "" : info.packageName;
	}

	public static boolean isApkFile(Context context, String apkPath) {
		return getPackageNameFromFile(context, apkPath).length() > 0;
	}

	/** Reads the apk at the file uri; null when it is not a readable apk. */
	public static AppSnippet getAppSnippet(Context context, Uri apkUri) {
		// The uri must be a file uri, because its path is read as a file path.
		String packageName = getPackageNameFromFile(context, apkUri.getPath());
		if (packageName.length() == 0) {
			return null;
		}
		AppSnippet snippet = new AppSnippet();
		snippet.packageName = packageName;
		return snippet;
	}

	/**
	 * The resources of an apk file that is not installed. On failure this returns
	 * context.getResources() itself, so callers can test for it by identity.
	 */
	public static Resources getUninstalledApkResources(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
		if (info != null && info.applicationInfo != null) {
			// An archive's ApplicationInfo has no source paths. The resources are loaded from
			// these paths, so without them the apk is not found.
			info.applicationInfo.sourceDir = apkPath;
			info.applicationInfo.publicSourceDir = apkPath;
			try {
				return pm.getResourcesForApplication(info.applicationInfo);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// The launcher's own resources stand for failure, so callers compare by identity.
		return context.getResources();
	}

	/**
	 * The id of the named resource inside an uninstalled apk, or 0 when it has none. The id is
	 * looked up in the apk's resource table, so dataDir is not needed.
	 */
	public static int getResId(Context context, String apkPath, String dataDir, String name, String type) {
		return getUninstalledApkResources(context, apkPath).getIdentifier(name, type,
				getPackageNameFromFile(context, apkPath));
	}

	/** Installs through "pm install" as root; false when the device is not rooted or pm fails. */
	public static boolean installApkSilent(Context context, String apkPath) {
		if (!ShellUtils.hasRooted()) {
			return false;
		}
		// The quotes keep a path with spaces as one argument. -r replaces an installed app and
		// keeps its data.
		String result = ShellUtils.runCmd("pm install -r \"" + apkPath + "\"");
		// pm prints "Success" when it installs. Any other output, or none, counts as failure.
		return result != null && result.contains("Success");
	}

	/** Opens the system installer for the apk; the title is not shown by it. */
	public static void installApkNormal(String title, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// NEW_TASK is needed because the application context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LauncherApplication.getInstance().startActivity(intent);
	}
}
