package com.android.launcher.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.android.launcher.Launcher;
import com.android.launcher.LauncherApplication;
import com.android.launcher.bean.LocalWallpaper;
import com.android.launcher.bean.ThemeInfo;
import com.android.launcher.cleanwidget.Utils;
import com.android.launcher.view.Scanning;
import com.obvivio.launcher.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers: system switches, screen, dates, files and app information.
 */
public class Util {

	/** System brightness written for the dark, middle and bright light states (Const.LightState_*). */
	private static final int[] LIGHT_LEVELS = { 30, 128, 255 };

	/** Week day names, indexed by Calendar.DAY_OF_WEEK - 1. */
	private static final int[] WEEK_NAMES = { R.string.week_sunday, R.string.week_monday, R.string.week_tuesday,
			R.string.week_wednesday, R.string.week_thursday, R.string.week_friday, R.string.week_saturday };

	/** Name of the launcher database that is backed up and restored. */
	private static final String LAUNCHER_DB = "launcher.db";

	/************************************ Wi-Fi, Bluetooth, mobile data ************************************/

	/** One of WifiManager.WIFI_STATE_*. */
	public static int getWifiState(Context context) {
		return getWifiManager(context).getWifiState();
	}

	public static boolean isWifiEnabled(Context context) {
		return getWifiManager(context).isWifiEnabled();
	}

	@SuppressWarnings("deprecation")
	public static void setWifiOpenState(Context context, boolean open) {
		getWifiManager(context).setWifiEnabled(open);
	}

	private static WifiManager getWifiManager(Context context) {
		// The application context is used because on some versions a WifiManager obtained from an
		// activity holds that activity.
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static boolean isBluetoothEnable(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth.
		return adapter != null && adapter.isEnabled();
	}

	@SuppressWarnings("MissingPermission")
	public static void closeBluetoothEnable(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.disable();
		}
	}

	@SuppressWarnings("MissingPermission")
	public static void setBlueToothEnabled(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.enable();
		}
	}

	/** Whether mobile data is switched on; false when it cannot be read. */
	public static boolean getMobileDataStatus(Context context) {
		try {
			// The method is looked up by reflection. Any failure, including a missing method or a
			// missing permission, reads as off.
			return (Boolean) TelephonyManager.class.getMethod("isDataEnabled").invoke(getTelephonyManager(context));
		} catch (Exception e) {
			return false;
		}
	}

	/** Switches mobile data through the hidden TelephonyManager setter; needs a system or privileged app. */
	public static void setMobileDataStatus(Context context, boolean enabled) {
		try {
			// Any failure is only logged, so the caller cannot tell whether the switch happened.
			TelephonyManager.class.getMethod("setDataEnabled", boolean.class).invoke(getTelephonyManager(context), enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static boolean isDataConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean getAirplaneMode(Context context) {
		// Any value other than 1 counts as off.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
	}

	public static boolean getGpsStatus(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// This checks only the GPS provider, not location as a whole.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/************************************ Ringer and volume ************************************/

	/** The ringer mode, one of Const.RINGER_MODE_* (same values as AudioManager.RINGER_MODE_*). */
	public static int getBellState(Context context) {
		return getAudioManager(context).getRingerMode();
	}

	public static void setBellState(Context context, int state) {
		getAudioManager(context).setRingerMode(state);
	}

	/** type: 1 ringtone, 2 music, 3 alarm. */
	public static int getMaxStreamVolume(Context context, int type) {
		return getAudioManager(context).getStreamMaxVolume(getStreamType(type));
	}

	public static int getCurrentStreamVolume(Context context, int type) {
		return getAudioManager(context).getStreamVolume(getStreamType(type));
	}

	public static void setStreamVolume(Context context, int volume, int type) {
		// Flags 0 means no volume panel and no sound are shown.
		getAudioManager(context).setStreamVolume(getStreamType(type), volume, 0);
	}

	private static int getStreamType(int type) {
		// Any type other than 2 or 3, including 1, maps to the ringtone stream.
		switch (type) {
		case 2:
			return AudioManager.STREAM_MUSIC;
		case 3:
			return AudioManager.STREAM_ALARM;
		default:
			return AudioManager.STREAM_RING;
		}
	}

	private static AudioManager getAudioManager(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/************************************ Brightness ************************************/

	/** The system brightness, 0 to 255. */
	public static int getSysScreenBrightness(ContentResolver resolver) {
		return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0);
	}

	public static boolean isAutoBrightness(ContentResolver resolver) {
		return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	/** Sets the brightness of the activity's window only, 0 to 255. */
	public static void setLight(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Scales 0 to 255 into the window's 0 to 1; for example, 255 gives 1.0 and 128 about 0.5.
		lp.screenBrightness = brightness / 255f;
		activity.getWindow().setAttributes(lp);
	}

	/** Stores a brightness fraction (0 to 1) as the manual system brightness. */
	public static void saveBrightness(Context context, float brightness) {
		ContentResolver resolver = context.getContentResolver();
		// Manual mode is set first, because the stored level is not the one shown while automatic
		// brightness is on.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// The cast truncates; for example, 0.5 gives 127.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, (int) (brightness * 255));
	}

	/** The system light state, one of Const.LightState_*. */
	public static int getScreenBrightness(Context context) {
		ContentResolver resolver = context.getContentResolver();
		if (isAutoBrightness(resolver)) {
			return Const.LightState_Auto;
		}
		return getLightState(getSysScreenBrightness(resolver));
	}

	/** The light state of the activity's own window brightness, or the system state when the window follows it. */
	public static int getCurrentWindowLightState(Context context) {
		if (context instanceof Activity) {
			float brightness = ((Activity) context).getWindow().getAttributes().screenBrightness;
			// A negative value (-1) means the window follows the system brightness.
			if (brightness >= 0) {
				// For example, a window at 0.5 gives 127, which is the middle state.
				return getLightState((int) (brightness * 255));
			}
		}
		return getScreenBrightness(context);
	}

	/** Sets the system brightness to a light state: dark, middle, bright, or automatic. */
	public static void setLightState(Context context, int state) {
		ContentResolver resolver = context.getContentResolver();
		if (state == Const.LightState_Auto) {
			Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		} else {
			Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			// state indexes LIGHT_LEVELS, so any state other than auto must be a valid index into
			// it.
			Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, LIGHT_LEVELS[state]);
		}
	}

	private static int getLightState(int brightness) {
		// With levels 30, 128 and 255: 0 to 30 is dark, 31 to 254 is middle, and only 255 is
		// bright. A saved middle (128) reads back as middle.
		if (brightness <= LIGHT_LEVELS[Const.LightState_Dark]) {
			return Const.LightState_Dark;
		}
		return brightness < LIGHT_LEVELS[Const.LightState_Bright] ? Const.LightState_Middle : Const.LightState_Bright;
	}

	/************************************ Screen ************************************/

	public static int dip2px(Context context, float dpValue) {
		return Scanning.Util.dip2px(context, dpValue);
	}

	public static int px2dip(Context context, float pxValue) {
		// Adding 0.5 rounds positive values to the nearest integer; for example, 100 px at density
		// 1.5 gives 67.
		return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		// For example, 14 sp at scaledDensity 2.0 gives 28.
		return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public static Display getScreenDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static DisplayMetrics getScreenSize(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		getScreenDisplay(context).getMetrics(dm);
		return dm;
	}

	public static int getStatusBarHeight(Context context) {
		return Utils.getStatusBarHeight(context);
	}

	/************************************ Dates and times ************************************/

	/** The current time as "HH:mm". */
	public static String getCurrentTime() {
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
	}

	/** Today's month and day, in the user's locale. */
	public static String getCurrentDate(Context context) {
		return DateUtils.formatDateTime(context, System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
	}

	/** Today's week day name. */
	public static String getCurrentWeek() {
		return getWeekName(Calendar.getInstance());
	}

	/** The week day name of a "yyyy-MM-dd" date, or "" when it cannot be read. */
	public static String getWeek(String date) {
		try {
			Calendar calendar = Calendar.getInstance();
			// Locale.US keeps the digits readable whatever the device locale. The date is taken in
			// the default time zone.
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
			return getWeekName(calendar);
		} catch (ParseException e) {
			return "";
		}
	}

	private static String getWeekName(Calendar calendar) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes WEEK_NAMES.
		// For example, Monday is 2, which gives index 1.
		return LauncherApplication.getInstance().getString(WEEK_NAMES[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
	}

	/** Turns a "yyyy-MM-dd" date into "MM/dd"; other text is returned unchanged. */
	public static String ConverToDate(String date) {
		try {
			// Text that only starts with a valid date is still read, and the rest is ignored.
			return new SimpleDateFormat("MM/dd", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/** Seconds since midnight of an "HH:mm" time, or 0 when it cannot be read. */
	public static int TimeToSecond(String time) {
		try {
			String[] parts = time.split(":");
			// For example, "07:30" gives 7*3600 + 30*60 = 27000. A seconds part is ignored, and
			// text with no ':' gives 0.
			return Integer.parseInt(parts[0].trim()) * 3600 + Integer.parseInt(parts[1].trim()) * 60;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Parses the time with the pattern into epoch milliseconds, or 0 when it does not match. */
	public static long formatDate(String time, String pattern) {
		try {
			// Trailing text after a match is ignored, and the time is read in the default time
			// zone.
			return new SimpleDateFormat(pattern, Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/** Between 8:00 and 22:00, when background update checks may bother the user. */
	public static boolean isActiveTime() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// 22 is excluded: 21:59 counts, 22:00 does not.
		return hour >= 8 && hour < 22;
	}

	/************************************ Files ************************************/

	/** Deletes a file, or a folder with everything in it. Null or missing files are ignored. */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles gives null for a plain file or an unreadable folder. Children go first because
		// File.delete fails on a folder that is not empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// The result is not checked, so a file that cannot be deleted stays silently.
		file.delete();
	}

	public static void makeDir(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/** Where the apk downloaded from the url is stored. */
	public static String getDownloadedFilePath(String url) {
		// The name is the MD5 of the url, so the same url always maps to the same file.
		return new File(LauncherApplication.getInstance().getApkCacheDir(), MD5Util.getMD5(url) + ".apk").getPath();
	}

	/** The last path segment of the url, without its query. */
	public static String getFileNameFromUrl(String url) {
		// With no '/' the whole string is kept. For example, "a/b.apk?x=1" gives "b.apk".
		String name = url.substring(url.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		return query >= 0 ? name.substring(0, query) : name;
	}

	/** The text of an asset file, or "" when it cannot be read. */
	public static String getAssetsString(Context context, String fileName) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(context.getAssets().open(fileName), out);
			// The whole asset is held in memory and decoded as UTF-8.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Unzips the file into the folder; false when that fails. */
	public static boolean upZipFile(File zipFile, String folderPath) {
		try {
			ZipFile zip = new ZipFile(zipFile);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File out = new File(folderPath, entry.getName());
					if (entry.isDirectory()) {
						out.mkdirs();
					} else {
						// A zip may list files without entries for their folders, so the parents
						// are made here.
						out.getParentFile().mkdirs();
						copy(zip.getInputStream(entry), new FileOutputStream(out));
					}
				}
			} finally {
				// The zip is closed even when an entry fails. Files already written stay in place.
				zip.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String formatFileSize(long size) {
		return MemoryUtils.formatFileSize(size, false);
	}

	/** Copies the stream and closes both ends. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// Both streams are closed even when a read or write throws.
			in.close();
			out.close();
		}
	}

	/************************************ Database backup ************************************/

	/** The folder holding database backups, ending with a separator. */
	public static String getSaveDbPath() {
		// The trailing separator lets callers append a file name directly, as recoverDb does.
		return new File(LauncherApplication.getInstance().getDbBackupDir()).getPath() + File.separator;
	}

	/** Copies the launcher database into the backup folder, named after the current time. */
	public static void saveDbToSdcard(Context context) throws IOException {
		File dir = new File(getSaveDbPath());
		makeDir(dir);
		// The name has second resolution, so two backups within one second share a name and the
		// later one overwrites the earlier.
		String name = "launcher_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".db";
		copy(new FileInputStream(context.getDatabasePath(LAUNCHER_DB)), new FileOutputStream(new File(dir, name)));
	}

	/** Replaces the launcher database with the named backup; the app must restart afterwards. */
	public static void recoverDb(Context context, String fileName) throws IOException {
		// fileName is a name inside the backup folder, not a path.
		copy(new FileInputStream(getSaveDbPath() + fileName), new FileOutputStream(context.getDatabasePath(LAUNCHER_DB)));
	}

	/************************************ Apps and device ************************************/

	public static String getPackageInfo(Context context) {
		return context.getPackageName();
	}

	/** The version name of this app. */
	public static String getAppVersion(Context context) {
		PackageInfo info = getOwnPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	@SuppressWarnings("deprecation")
	public static int getAppVersionCode(Context context) {
		PackageInfo info = getOwnPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getOwnPackageInfo(Context context) {
		return Utils.getPackageInfo(context, context.getPackageName());
	}

	/** The distribution channel, from the UMENG_CHANNEL meta-data of the manifest. */
	public static String getChannel(Context context) {
		return getMetaData(context, "UMENG_CHANNEL");
	}

	/** The Umeng app key, from the UMENG_APPKEY meta-data of the manifest. */
	public static String getUmengKey(Context context) {
		return getMetaData(context, "UMENG_APPKEY");
	}

	private static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// The value may be an Integer when the manifest value is numeric, so String.valueOf is
			// used.
			if (info.metaData != null && info.metaData.get(key) != null) {
				return String.valueOf(info.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}

	public static int getSdkVersionCode() {
		return Build.VERSION.SDK_INT;
	}

	public static String getCompany() {
		return Build.MANUFACTURER;
	}

	public static boolean isMiui() {
		// Only the manufacturer is compared, ignoring case.
		return "Xiaomi".equalsIgnoreCase(getCompany());
	}

	public static boolean isDefaultLauncher(Context context) {
		// With no default set, the system chooser is returned instead, and its package is not
		// ours, so this gives false.
		ResolveInfo info = context.getPackageManager().resolveActivity(getHomeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
		return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
	}

	/** Whether another app than this one can act as home screen. */
	public static boolean existOtherLauncherApps(Context context) {
		// Every app with a home activity is counted, whether it is the default or not.
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(getHomeIntent(), 0)) {
			if (!context.getPackageName().equals(info.activityInfo.packageName)) {
				return true;
			}
		}
		return false;
	}

	private static Intent getHomeIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
	}

	/** Whether a task of this app has the Launcher activity at its root. */
	@SuppressWarnings("deprecation")
	public static boolean isLauncherOnRunningTask(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 10 tasks are checked. Since Android 5.0 only this app's own tasks are listed.
		for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(10)) {
			if (task.baseActivity != null && Launcher.class.getName().equals(task.baseActivity.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	public static boolean canInstallUnknownSource(Context context) {
		// From Android 8.0 this is a per-app permission instead of the global setting. It gives
		// false unless the app declares REQUEST_INSTALL_PACKAGES.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return context.getPackageManager().canRequestPackageInstalls();
		}
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
	}

	/** Kills the process and starts the Launcher again half a second later. */
	public static void restartApplication() {
		Context context = LauncherApplication.getInstance();
		Intent intent = new Intent(context, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for the Launcher. Android 12 and
		// later require a mutability flag such as FLAG_IMMUTABLE.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm must be set before the kill below, since nothing after killProcess runs. RTC
		// does not wake a sleeping device.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/************************************ Opening screens ************************************/

	public static void startSettings(Context context) {
		context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static void openUrl(Context context, String url) {
		// Throws ActivityNotFoundException when no app handles the url.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Opens this app's page in the app store. */
	public static void openMarketPage(Context context) {
		// The market scheme needs a store app installed, or openUrl throws.
		openUrl(context, "market://details?id=" + context.getPackageName());
	}

	/************************************ Threads ************************************/

	public static void cancelThread(Thread thread) {
		if (thread != null && thread.isAlive()) {
			// interrupt() only sets a flag or breaks a blocking call. The thread has to check it
			// and stop by itself.
			thread.interrupt();
		}
	}

	public static void cancelTask(AsyncTask<?, ?, ?> task, boolean mayInterruptIfRunning) {
		// mayInterruptIfRunning also interrupts a doInBackground that is already running.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(mayInterruptIfRunning);
		}
	}

	/************************************ Themes and wallpapers ************************************/

	/** Describes the theme built into the app: its own resources and preview images, with an empty path. */
	public static ThemeInfo getDefaultThemeDescribe() {
		Context context = LauncherApplication.getInstance();
		ThemeInfo info = new ThemeInfo();
		info.title = context.getString(R.string.theme_default_name);
		// isDefault is the text "true", not a boolean.
		info.isDefault = "true";
		// The app's own resources, so the drawable ids below resolve in this app.
		info.res = context.getResources();
		info.coverId = R.drawable.theme_img_cover;
		info.imageUrlId.add(R.drawable.theme_img_cover);
		info.imageUrlId.add(R.drawable.theme_img_des_1);
		info.imageUrlId.add(R.drawable.theme_img_des_2);
		return info;
	}

	/** The downloaded wallpapers in the wallpaper cache folder, newest first. */
	public static ArrayList<LocalWallpaper> getLocalWallpaper(Context context) {
		ArrayList<LocalWallpaper> wallpapers = new ArrayList<LocalWallpaper>();
		// listFiles gives null when the folder is missing, so the result is an empty list.
		File[] files = new File(LauncherApplication.getInstance().getWallPaperCacheDir()).listFiles();
		if (files == null) {
			return wallpapers;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Arguments are swapped so that newer modification times come first.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for (File file : files) {
			// Sub-folders are skipped.
			if (!file.isFile()) {
				continue;
			}
			LocalWallpaper wallpaper = new LocalWallpaper();
			wallpaper.wallpaperPath = file.getAbsolutePath();
			// The file uri is given as text, for image loading.
			wallpaper.wallpaperImageLowPath = Uri.fromFile(file).toString();
			wallpaper.wallpaperName = context.getString(R.string.wallpaper_download);
			// The save time is the file's modification time, not the time of the download request.
			wallpaper.saveTime = file.lastModified();
			wallpapers.add(wallpaper);
		}
		return wallpapers;
	}
}
