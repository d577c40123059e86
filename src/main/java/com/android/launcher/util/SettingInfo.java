/*
 * Keeps launcher settings and bookkeeping values in one shared preferences file, through a single
 * instance created on first use. Each getter reads its key with a fixed default, so a key that was
 * never written behaves like the default. Each setter writes one key with apply(), which updates
 * memory at once and writes to disk later, with no result reported. A getter and its setter must
 * use the same value type, because SharedPreferences throws ClassCastException when a key holds
 * another type. getFirstLauncher is the one getter that also writes.
 */
package com.android.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvivio.launcher.R;

/**
 * Launcher settings and bookkeeping values, each under its own key in the "setting_info"
 * preferences file. Times are epoch milliseconds; run times are milliseconds of uptime.
 */
public class SettingInfo {

	/**
	 * These strings are the names stored on disk; renaming one makes its getter fall back to the
	 * default, because the value saved under the old name is no longer read.
	 */
	private static final String KEY_SCREEN_ROUND = "screen_round";
	private static final String KEY_TRANSITION_EFFECT = "transition_effect";
	private static final String KEY_DISABLE_ALL_APPS = "disable_all_apps";
	private static final String KEY_ICON_SIZE = "icon_size";
	private static final String KEY_TEXT_SIZE = "text_size";
	private static final String KEY_TEXT_COLOR = "text_color";
	private static final String KEY_UPDATE_REMIND = "update_remind";
	private static final String KEY_FOLDER_RECOMMEND = "folder_recommend";
	private static final String KEY_SEARCH_RECOMMEND = "search_recommend";
	private static final String KEY_DEFAULT_HOME_SCREEN = "default_home_screen";
	private static final String KEY_RUNTIME_COUNT = "runtime_count";
	private static final String KEY_RUNTIME_COUNT_SINGLE = "runtime_count_single";
	private static final String KEY_DEVICE_LAUNCH_COUNT = "device_launch_count";
	private static final String KEY_FIRST_LAUNCHER = "first_launcher";
	private static final String KEY_LAST_ONE_DAY_ALARM = "last_one_day_alarm";
	private static final String KEY_LAST_SHOW_MIAO_MSG = "last_show_miao_msg";
	private static final String KEY_IS_LOAD_APP_FOLDER_NOW = "is_load_app_folder_now";
	private static final String KEY_LAST_UPDATE_APP_FOLDER = "last_update_app_folder";
	private static final String KEY_LAST_LOAD_LOCATION = "last_load_location";
	private static final String KEY_LAST_CHECK_THEME_NEW = "last_check_theme_new";
	private static final String KEY_LAST_THEME_COUNT = "last_theme_count";
	private static final String KEY_LAST_REFRESH_WEATHER = "last_refresh_weather";
	private static final String KEY_CLICK_FAST_CLEAN_TIME = "click_fast_clean_time";
	private static final String KEY_WALLPAPER_WIDTH = "wallpaper_width";
	private static final String KEY_WALLPAPER_HEIGHT = "wallpaper_height";

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static SettingInfo instance;

	private final Context mContext;
	private final SharedPreferences sp;

	private SettingInfo(Context context) {
		// The application context is kept, not the caller's, so the singleton never holds an
		// Activity; it also supplies the resources for getTransitionEffect.
		mContext = context.getApplicationContext();
		sp = mContext.getSharedPreferences("setting_info", Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so two threads calling for the first time cannot create two instances. Only the
	 * first call's context is used; contexts passed later are ignored.
	 */
	public static synchronized SettingInfo getInstance(Context context) {
		if (instance == null) {
			instance = new SettingInfo(context);
		}
		return instance;
	}

	/**
	 * Public and open to any key, so callers can keep their own flags in this file beside the
	 * named ones.
	 */
	public boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).apply();
	}

	/**
	 * Each call opens its own editor and applies it, so two setters in a row make two separate
	 * writes.
	 */
	private void putInt(String key, int value) {
		sp.edit().putInt(key, value).apply();
	}

	private void putLong(String key, long value) {
		sp.edit().putLong(key, value).apply();
	}

	/** Whether the workspace pages wrap around; off by default. */
	public boolean getScreenRount() {
		return getBoolean(KEY_SCREEN_ROUND, false);
	}

	public void setScreenRound(boolean round) {
		putBoolean(KEY_SCREEN_ROUND, round);
	}

	/** An entry of R.array.transition_list; the first entry by default. */
	public String getTransitionEffect() {
		// When nothing is stored, the default is looked up in the resources on every call, so it
		// follows the array's first entry even if the resources change.
		return sp.getString(KEY_TRANSITION_EFFECT, mContext.getResources().getStringArray(R.array.transition_list)[0]);
	}

	public void setTransitionEffect(String effect) {
		sp.edit().putString(KEY_TRANSITION_EFFECT, effect).apply();
	}

	/** True when all apps sit on the workspace with no app drawer; the default. */
	public boolean getDisableAllApps() {
		return getBoolean(KEY_DISABLE_ALL_APPS, true);
	}

	public void setDisableAllApps(boolean disable) {
		putBoolean(KEY_DISABLE_ALL_APPS, disable);
	}

	/** Index into R.array.icon_row_list. */
	public int getIconSize() {
		// Any stored int is returned unchecked; callers must keep the index inside the array's
		// bounds.
		return sp.getInt(KEY_ICON_SIZE, 0);
	}

	public void setIconSize(int index) {
		putInt(KEY_ICON_SIZE, index);
	}

	/** Index into R.array.text_size_list. */
	public int getTextSize() {
		return sp.getInt(KEY_TEXT_SIZE, 0);
	}

	public void setTextSize(int index) {
		putInt(KEY_TEXT_SIZE, index);
	}

	/** Index into R.array.text_color_list. */
	public int getTextColor() {
		return sp.getInt(KEY_TEXT_COLOR, 0);
	}

	public void setTextColor(int index) {
		putInt(KEY_TEXT_COLOR, index);
	}

	public boolean isUpdateRemind() {
		return getBoolean(KEY_UPDATE_REMIND, true);
	}

	public void setUpdateRemind(boolean remind) {
		putBoolean(KEY_UPDATE_REMIND, remind);
	}

	/**
	 * Default true. No setter for this key is defined here, so in this class it only changes
	 * through putBoolean.
	 */
	public boolean getFolderRecommend() {
		return getBoolean(KEY_FOLDER_RECOMMEND, true);
	}

	public boolean getSearchRecommend() {
		return getBoolean(KEY_SEARCH_RECOMMEND, true);
	}

	/**
	 * A page index; 0, the first page, when none is saved.
	 */
	public int getDefaultHomeScreen() {
		return sp.getInt(KEY_DEFAULT_HOME_SCREEN, 0);
	}

	public void setDefaultHomeScreen(int screen) {
		putInt(KEY_DEFAULT_HOME_SCREEN, screen);
	}

	/** Uptime summed over the device's earlier boots. */
	public long getRuntimeCount() {
		return sp.getLong(KEY_RUNTIME_COUNT, 0);
	}

	public void setRuntimeCount(long count) {
		putLong(KEY_RUNTIME_COUNT, count);
	}

	/** Uptime of the current boot when last recorded. */
	public long getRuntimeCountSingle() {
		return sp.getLong(KEY_RUNTIME_COUNT_SINGLE, 0);
	}

	public void setRuntimeCountSingle(long count) {
		putLong(KEY_RUNTIME_COUNT_SINGLE, count);
	}

	public long getDeviceLaunchCount() {
		return sp.getLong(KEY_DEVICE_LAUNCH_COUNT, 0);
	}

	public void setDeviceLaunchCount(long count) {
		putLong(KEY_DEVICE_LAUNCH_COUNT, count);
	}

	/** When the launcher was first used; recorded on the first call. */
	public long getFirstLauncher() {
		// 0 stands for "not yet recorded". For example, a first call at time T stores T and
		// returns it, and every later call reads T back instead of the current time.
		long first = sp.getLong(KEY_FIRST_LAUNCHER, 0);
		if (first == 0) {
			first = System.currentTimeMillis();
			putLong(KEY_FIRST_LAUNCHER, first);
		}
		return first;
	}

	/**
	 * Like the other time getters, this returns 0 when nothing is stored, so "now minus last" is
	 * larger than any interval and a first run always counts as due.
	 */
	public long getLastOneDayAlarm() {
		return sp.getLong(KEY_LAST_ONE_DAY_ALARM, 0);
	}

	public void setLastOneDayAlarm(long time) {
		putLong(KEY_LAST_ONE_DAY_ALARM, time);
	}

	public long getLastShowMiaoMsg() {
		return sp.getLong(KEY_LAST_SHOW_MIAO_MSG, 0);
	}

	public void setLastShowMiaoMsg(long time) {
		putLong(KEY_LAST_SHOW_MIAO_MSG, time);
	}

	/** Set when a folder load asked for while offline should run once the network is back. */
	public boolean getIsLoadAppFokderNow() {
		// Default false, so no deferred load is pending until setIsLoadAppFokderNow(true) is
		// called.
		return getBoolean(KEY_IS_LOAD_APP_FOLDER_NOW, false);
	}

	public void setIsLoadAppFokderNow(boolean now) {
		putBoolean(KEY_IS_LOAD_APP_FOLDER_NOW, now);
	}

	public long getLastUpdateAppFolder() {
		return sp.getLong(KEY_LAST_UPDATE_APP_FOLDER, 0);
	}

	public void setLastUpdateAppFolder(long time) {
		putLong(KEY_LAST_UPDATE_APP_FOLDER, time);
	}

	public long getLastLoadLocation() {
		return sp.getLong(KEY_LAST_LOAD_LOCATION, 0);
	}

	public long getLastCheckThemeNew() {
		return sp.getLong(KEY_LAST_CHECK_THEME_NEW, 0);
	}

	/**
	 * Pairs with getLastCheckThemeNew: the count from the last check and the time that check ran.
	 */
	public int getLastThemeCount() {
		return sp.getInt(KEY_LAST_THEME_COUNT, 0);
	}

	// the shop's theme count and when it was checked (HttpController.checkHaveNewTheme)
	public void setLastCheckThemeNew(long time) {
		putLong(KEY_LAST_CHECK_THEME_NEW, time);
	}

	public void setLastThemeCount(int count) {
		putInt(KEY_LAST_THEME_COUNT, count);
	}

	public long getLastRefreshWeather() {
		return sp.getLong(KEY_LAST_REFRESH_WEATHER, 0);
	}

	public void setLastRefreshWeather(long time) {
		putLong(KEY_LAST_REFRESH_WEATHER, time);
	}

	/** How many times the fast-clean widget was tapped. */
	public int getClickFastCleanTime() {
		// A plain stored int; counting a tap means reading it and writing back the value plus one,
		// and those two calls are not atomic.
		return sp.getInt(KEY_CLICK_FAST_CLEAN_TIME, 0);
	}

	public void setClickFastCleanTime(int count) {
		putInt(KEY_CLICK_FAST_CLEAN_TIME, count);
	}

	/** The wallpaper's width: twice the screen's for a scrolling one, the screen's for a fixed one. */
	public int getWallpaperWidth() {
		// 0, for width or height, means no size has been stored yet, so callers cannot use it as a
		// real dimension.
		return sp.getInt(KEY_WALLPAPER_WIDTH, 0);
	}

	public int getWallpaperHeight() {
		return sp.getInt(KEY_WALLPAPER_HEIGHT, 0);
	}

	public void setWallpaperWidth(int width) {
		putInt(KEY_WALLPAPER_WIDTH, width);
	}

	public void setWallpaperHeight(int height) {
		putInt(KEY_WALLPAPER_HEIGHT, height);
	}
}
