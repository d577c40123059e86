package com.android.launcher.log;

import android.content.Context;

import com.android.launcher.download.DownloadTask;
import com.android.launcher.util.TaskManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 统计日志：各种行为通过Statistics.addLog记录
 */
public class StatisticsUtil {

	/*
	 * Action codes. Statistics keeps 101, 102, 106-109, 113, 117, 119, 204 and 1000 out of the
	 * analytics events, so these all avoid them and are reported.
	 */
	private static final int ACTION_OPEN_SEARCH_VIEW = 103;
	private static final int ACTION_SEARCH = 104;
	private static final int ACTION_SETTINGS_ITEM_CLICK = 105;
	private static final int ACTION_APPLY_THEME = 110;
	private static final int ACTION_DOWNLOAD_THEME = 111;
	private static final int ACTION_CLICK_FAST_CLEAN = 112;
	private static final int ACTION_INTO_CLEAN_ACTIVITY = 114;
	private static final int ACTION_DOWNLOAD_START = 201;
	private static final int ACTION_DOWNLOAD_INSTALL = 202;
	private static final int ACTION_PUSH_RECEIVE = 203;
	private static final int ACTION_PUSH_CLICK = 205;
	private static final int ACTION_PUSH_OPEN_APP = 206;
	private static final int ACTION_PUSH_OPEN_URL = 207;

	private static StatisticsUtil sInstance;

	private StatisticsUtil() {
	}

	/**
	 * Statistics writes through the application context, so the context is not kept.
	 */
	public static synchronized StatisticsUtil getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new StatisticsUtil();
		}
		return sInstance;
	}

	/**
	 * 日志数据项：去掉分隔符“_”
	 */
	public static String format(String value) {
		// Null becomes an empty string. For example, "a_b" becomes "a-b".
		return value == null ? "" : value.replace("_", "-");
	}

	/**
	 * 当前小时，格式“1yyMMddHH”；开头的1使其位数固定，Statistics据此区分毫秒时间
	 */
	public static long formatTime() {
		// The result is always nine digits: 1 followed by yyMMddHH in the default time zone.
		// Locale.US keeps the digits ASCII so that parseLong accepts them.
		return Long.parseLong("1" + new SimpleDateFormat("yyMMddHH", Locale.US).format(new Date()));
	}

	public void addOpenSearchViewLog() {
		addCountLog(ACTION_OPEN_SEARCH_VIEW);
	}

	public void addSearchLog(String keyword) {
		addCountLog(ACTION_SEARCH, keyword);
	}

	public void addSettingsItemClickLog(int item) {
		addCountLog(ACTION_SETTINGS_ITEM_CLICK, item);
	}

	public void addSettingsItemClickLog(int item, int value) {
		addCountLog(ACTION_SETTINGS_ITEM_CLICK, item, value);
	}

	/** 在调用线程中记录 */
	public void addSettingsItemClickLogSync(int item) {
		// Uses the same type and flags as addCountLog, but without the worker thread.
		Statistics.addLog(ACTION_SETTINGS_ITEM_CLICK, Statistics.TYPE_NORMAL, formatTime(),
				false, false, false, true, item);
	}

	public void addApplyThemeLog(int themeId) {
		addCountLog(ACTION_APPLY_THEME, themeId);
	}

	public void addDownloadThemeLog(int themeId) {
		addCountLog(ACTION_DOWNLOAD_THEME, themeId);
	}

	public void addClickFastCleanLog() {
		addCountLog(ACTION_CLICK_FAST_CLEAN);
	}

	public void addIntoCleanActivityLog() {
		addCountLog(ACTION_INTO_CLEAN_ACTIVITY);
	}

	public void addDownloadStartLog(DownloadTask task) {
		// String.valueOf turns a null package into "null", so the data item is never null.
		addCountLog(ACTION_DOWNLOAD_START, task.type, String.valueOf(task.pkg));
	}

	public void addDownloadInstallLog(DownloadTask task) {
		addSingleLog(ACTION_DOWNLOAD_INSTALL, task.type, String.valueOf(task.pkg));
	}

	public void addPushReceiveLog(long pushId) {
		addSingleLog(ACTION_PUSH_RECEIVE, pushId);
	}

	public void addPushClickLog(long pushId) {
		addSingleLog(ACTION_PUSH_CLICK, pushId);
	}

	public void addPushOpenAppLog(long pushId, String packageName) {
		addSingleLog(ACTION_PUSH_OPEN_APP, pushId, String.valueOf(packageName));
	}

	public void addPushOpenUrlLog(long pushId, String url) {
		addSingleLog(ACTION_PUSH_OPEN_URL, pushId, String.valueOf(url));
	}

	/**
	 * Counted per hour: one row per action, hour and data whose count grows. Written on a worker
	 * thread, as the provider is not to be used from the UI thread.
	 */
	private void addCountLog(final int action, final Object... data) {
		TaskManager.getInstance().execRunnableSingle(new Runnable() {
			@Override
			public void run() {
				// The hour is taken when the worker runs, not at the call. A call just before the
				// hour can be counted in the next one.
				Statistics.addLog(action, Statistics.TYPE_NORMAL, formatTime(),
						false, false, false, true, data);
			}
		});
	}

	/**
	 * One row per action and data (a push, an installed package), kept whatever the network type.
	 */
	private void addSingleLog(final int action, final Object... data) {
		TaskManager.getInstance().execRunnableSingle(new Runnable() {
			@Override
			public void run() {
				// Differs from addCountLog in the type and in the second and last flags.
				Statistics.addLog(action, Statistics.TYPE_IGNORE_NET, formatTime(),
						false, true, false, false, data);
			}
		});
	}
}
