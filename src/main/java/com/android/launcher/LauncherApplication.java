package com.android.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.launcher.util.SPUtil;
import com.android.launcher.util.WeatherUtil;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用全局对象：主线程Handler、Toast、缓存目录、定位
 */
public class LauncherApplication extends Application {

	// Message codes of the MyHandler classes of the weather widgets and activities
	private static final int MSG_CITY = 1;
	private static final int MSG_ERROR = 2;

	private static LauncherApplication sInstance;

	private Handler mHandler;
	// Cleared when writing to the external storage failed with EBUSY; the folders then move to the
	// internal storage.
	private boolean mSdcardAvailable;

	/** 主题相关界面，应用主题后一起关闭 */
	public List<Activity> themeActivityList = new ArrayList<Activity>();

	public LocationClient mLocationClient;
	/** 接收定位结果（MSG_CITY、MSG_ERROR），由当前显示城市的界面设置 */
	public Handler mLocHandler;

	public static LauncherApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because LauncherAppState.getInstance() builds its state from this instance.
		sInstance = this;
		mHandler = new Handler(Looper.getMainLooper());
		// This is checked only at start; after setSdcardAvailable(false), later getCacheDir calls
		// return internal paths.
		mSdcardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.build();
		// The image loader must be initialised before any load. Images are cached in memory and on
		// disk unless a call overrides it.
		ImageLoader.getInstance().init(config);

		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new LocationListener());
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Posted to the main looper so that callers on any thread can show a toast.
	 */
	public void showToast(final int resId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LauncherApplication.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showToast(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LauncherApplication.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void setSdcardAvailable(boolean available) {
		mSdcardAvailable = available;
	}

	/** 下载的主题apk */
	public String getThemeCacheDir() {
		return getCacheDir("theme");
	}

	/** 旧版本保存的主题apk */
	public String getThemeOldCacheDir() {
		return getCacheDir("theme_old");
	}

	/** 从assets复制出来的主题apk */
	public String getApkCacheDir() {
		return getCacheDir("apk");
	}

	public String getDbBackupDir() {
		return getCacheDir("db_backup");
	}

	/** 下载的缩略图，按url的MD5命名 */
	public String getImageCacheDir() {
		return getCacheDir("image");
	}

	public String getWallPaperCacheDir() {
		return getCacheDir("wallpaper");
	}

	/**
	 * The folder under the app's external files dir, or under the internal one when the external
	 * storage is missing or busy; created when absent.
	 */
	private String getCacheDir(String name) {
		// getExternalFilesDir can return null when external storage is unusable, which leads to
		// the internal fallback.
		File root = mSdcardAvailable ? getExternalFilesDir(null) : null;
		if (root == null) {
			root = getFilesDir();
		}
		File dir = new File(root, name);
		if (!dir.exists()) {
			// The result of mkdirs is not checked; the path is returned even when creation failed.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Saves the place found and tells the screen that asked (mLocHandler): MSG_CITY, or MSG_ERROR
	 * when no city was found, in which case the saved place is kept. Every other weather view
	 * follows the saved place through the change_current_city broadcast.
	 */
	private class LocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			String city = location.getCity();
			// When no city is found, nothing is saved or broadcast, so the earlier place stays.
			if (TextUtils.isEmpty(city)) {
				if (mLocHandler != null) {
					mLocHandler.sendEmptyMessage(MSG_ERROR);
				}
				return;
			}
			String district = location.getDistrict();
			// The screens show the district; a place without one shows its city.
			if (TextUtils.isEmpty(district)) {
				district = city;
			}
			String province = location.getProvince();
			SPUtil spUtil = SPUtil.getInstant(LauncherApplication.this);
			// A missing province is saved as "" so that a province saved earlier is always
			// overwritten.
			spUtil.save("location_province", province == null ? "" : province);
			spUtil.save("location_city", city);
			spUtil.save("location_district", district);
			// The values are saved before the broadcast so that receivers read the new place.
			sendBroadcast(new Intent(WeatherUtil.CHANGE_CURRENT_CITY));
			if (mLocHandler != null) {
				mLocHandler.sendEmptyMessage(MSG_CITY);
			}
		}
	}
}
