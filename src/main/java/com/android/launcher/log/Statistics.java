/*
 * Records launcher statistics events as rows in the Statistics table of a content provider, reads
 * them back and deletes rows older than five days. addLog turns an action and a list of values
 * into one Statistics row, then merges it into an existing row or inserts it, depending on its
 * flags, and may also report it through MobclickAgent. getLogs and clearOldLogs rebuild rows with
 * restore and use isExtendTime to decide which rows fall outside the five-day window. Rows are
 * rebuilt by column position, so CONTENT_PROJECTION, toContentValues and restore must list the
 * same columns.
 */
package com.android.launcher.log;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.android.launcher.LauncherApplication;
import com.android.launcher.db.DbProvider;
import com.android.launcher.db.LauncherSettings;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 日志信息
 *
 */
public class Statistics {
	/**
	 * Tag used by the Log calls in addLog.
	 */
	private static String TAG = Statistics.class.getSimpleName();

	/** 普通日志 */
	public static final int TYPE_NORMAL = 0;
	/** 忽略网络日志 */
	public static final int TYPE_IGNORE_NET = 1;

	/** 行为 */
	public int action;
	/** 网络状态：见NetworkStatus.getNetWorkState() */
	public int netState;
	/** 时间 */
	public long time;
	/** 该类日志数量 */
	public long count;
	/** 数据：格式“data1_data2_..._dataN_” */
	public String data;
	/** 类型：见TYPE_NORMAL、TYPE_IGNORE_NET */
	public int type;
	/** 数据库主键 */
	public long mId;

	/**
	 * A new entry counts as one occurrence, and a plain insert stores that 1. Only the singleTime
	 * branch of addLog raises it.
	 */
	public Statistics() {
		count = 1;
	}
    /**
     * restore reads columns by index in exactly this order, with the key at index 0, so any change
     * here must be matched in restore.
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
		BaseColumns._ID, "action",
		"time",
		"netState",
        "count",
        "data",
        "type" };
	/**
	 * mId is left out, so an insert lets the provider assign the key, and an update leaves
	 * existing keys unchanged.
	 */
	public ContentValues toContentValues() {
		ContentValues sContentValues = new ContentValues();
		sContentValues.put("action", action);
		sContentValues.put("time", time);
		sContentValues.put("netState", netState);
		sContentValues.put("count", count);
		sContentValues.put("data", data);
		sContentValues.put("type", type);
		return sContentValues;
	}

	/**
	 * Reads columns 0 to 6 in CONTENT_PROJECTION order, so the cursor must hold those columns in
	 * that order. Returns this so that creating and filling an object fits in one expression.
	 */
	public Statistics restore(Cursor cursor) {
		int key = 0;
		mId = cursor.getLong(key++);
		action = cursor.getInt(key++);
		time = cursor.getLong(key++);
		netState = cursor.getInt(key++);
		count = cursor.getLong(key++);
		data = cursor.getString(key++);
		type = cursor.getInt(key++);
		return this;
	}

	public String[] getContentProjection() {
		return CONTENT_PROJECTION;
	}

	/**
	 * count, type and mId are not included.
	 */
	@Override
	public String toString() {
		return "action=" + action
				+ ", netState=" + netState
				+ ", time=" + time
				+ ", data=" + data;
	}

	/**
	 * 保存日志
	 *
	 * @param singleKey
	 *            按action更新已有日志，若数据库无相应数据，则插入新数据
	 * @param singleValue
	 *            按action和data更新已有日志，若数据库无相应数据，则插入新数据
	 * @param singleBottomValue 取最后一条日志，当action和data都相同时忽略
	 * @param singleTime
	 *            按action、time（及data）查找，有则累加次数，无则插入新数据
	 */
    public static synchronized void addLog(int action, int type, long time, boolean singleKey, boolean singleValue, boolean singleBottomValue, boolean singleTime, Object... object) {
        // Any exception from the content resolver or the helpers is printed and the entry is
        // dropped. The caller never sees it.
        try {
            Context sContext = LauncherApplication.getInstance().getApplicationContext();
            Statistics statistics = new Statistics();
            statistics.action = action;
            statistics.type = type;
            statistics.time = time;
            // The network state is read when the entry is recorded, not when it is sent.
            statistics.netState = NetworkStatus.getInstance().getNetWorkState();
            StringBuffer sBuffer = new StringBuffer();
            for (int i = 0; i < object.length; i++) {
                // Each value is formatted and followed by an underscore. For the values x and 5
                // this gives format(x) + "_" + format(5) + "_". With no values, data is the empty
                // string.
                sBuffer.append(StatisticsUtil.format("" + object[i])).append("_");
            }
            statistics.data = sBuffer.toString();
            Log.i(TAG, "addLog " + statistics.toString());
            // Skips the entry when the last row returned has the same action and data. A query
            // failure is only logged, and the entry is still written.
            if (singleBottomValue) {
                Uri sUri = LauncherSettings.Statistics.CONTENT_URI;
                Cursor sCursor = null;
                try {
                    sCursor = sContext.getContentResolver().query(sUri, null, null, null, null);
                    if (sCursor.moveToLast()) {
                        Statistics s = new Statistics();
                        s.restore(sCursor);
                        if (statistics.action == s.action && statistics.data.equals(s.data)) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "addLog", e);
                } finally {
                    DbProvider.closeCursor(sCursor);
                }
            }
            // 独立键，即可独一无二的键。如有相同键，则update
            if (singleKey) {
                String where = "action = ? ";
                String[] selectionArgs = new String[] { String.valueOf(action) };
                Uri sUri = LauncherSettings.Statistics.CONTENT_URI;
                // Overwrites every row with this action, replacing its time, data, count and type.
                // It inserts only when nothing matched, and only the insert is reported to
                // analytics.
                int result = sContext.getContentResolver().update(sUri, statistics.toContentValues(), where, selectionArgs);
                if (result <= 0) {
                    sContext.getContentResolver().insert(LauncherSettings.Statistics.CONTENT_URI, statistics.toContentValues());
                    addUmengEvent(sContext, action, object);
                }
            // 独立键值
            } else if (singleValue) {
                // Matches on action and the full data string. An entry with the same action but
                // different values becomes a separate row.
                String where = "action = ? and data = ? ";
                String[] selectionArgs = new String[] { String.valueOf(statistics.action),                        statistics.data };
                Uri sUri = LauncherSettings.Statistics.CONTENT_URI;
                int result = sContext.getContentResolver().update(sUri, statistics.toContentValues(), where, selectionArgs);
                if (result <= 0) {
                    sContext.getContentResolver().insert(LauncherSettings.Statistics.CONTENT_URI, statistics.toContentValues());
                    addUmengEvent(sContext, action, object);
                }
            } else if (singleTime) {
                Cursor sCursor = null;
                try {
                    String where = "action = ? and time = ? ";
                    String[] selectionArgs = new String[] { String.valueOf(statistics.action), String.valueOf(statistics.time) };
                    // With no values, data is empty and rows are matched by action and time alone.
                    if (statistics.data != null && statistics.data.length() > 0) {
                        where = "action = ? and time = ? and data = ? ";
                        selectionArgs = new String[] { String.valueOf(statistics.action),
                                String.valueOf(statistics.time), String.valueOf(statistics.data) };
                    }
                    Uri sUri = LauncherSettings.Statistics.CONTENT_URI;
                    sCursor = sContext.getContentResolver().query(sUri, null, where, selectionArgs, null);
                    if (sCursor.moveToFirst()) {
                        // The column index is looked up by name because the query used a null
                        // projection. For example, a stored count of 3 makes the updated rows hold
                        // 4.
                        int count = sCursor.getInt(sCursor.getColumnIndex("count"));
                        statistics.count = count + 1;
                        sContext.getContentResolver().update(sUri, statistics.toContentValues(), where, selectionArgs);
                    } else {
                        sContext.getContentResolver().insert(LauncherSettings.Statistics.CONTENT_URI, statistics.toContentValues());
                    }
                    // Unlike the singleKey and singleValue branches, this branch reports the event
                    // on both the update and the insert paths.
                    addUmengEvent(sContext, action, object);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DbProvider.closeCursor(sCursor);
                }
            } else {
                // With no flag set, each call adds a new row and reports the event.
                sContext.getContentResolver().insert(
                        LauncherSettings.Statistics.CONTENT_URI,
                        statistics.toContentValues());
                addUmengEvent(sContext, action, object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the action to MobclickAgent as the event id, unless the action is in ignoreArray. Any
     * failure is printed and ignored.
     */
    private static void addUmengEvent(Context context, int action, Object... object) {
        try {
            int[] ignoreArray = new int[]{107,108,117,101,102,109,119,113,1000,106,204};
            for(int tempAction : ignoreArray){
                if(tempAction == action){
                    return;
                }
            }
            if (object != null && object.length != 0) {
                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < object.length; i++) {
                    // A null value throws here, and the catch below drops the whole event.
                    map.put(String.valueOf(i), object[i].toString());
                }
                // Values are keyed by their position, "0", "1" and so on, and sent with an event
                // value of 1.
                MobclickAgent.onEventValue(context, String.valueOf(action), map, 1);
            } else {
                HashMap<String, String> map = new HashMap<String, String>();
                // With no values, the map only carries the "__ct__" entry with the value 1.
                map.put("__ct__", String.valueOf(1));
                MobclickAgent.onEvent(context, String.valueOf(action), map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * 从数据库中获取所有日志信息
	 *
	 * @param isLoadAllAction 是否包含action为101的日志
	 * @param isLoadAllType 是否包含TYPE_NORMAL类型的日志
	 * @return
	 */
    public static ArrayList<Statistics> getLogs(boolean isLoadAllAction, boolean isLoadAllType) {
        // Returns rows newer than five days and never deletes anything. Rows with action 101 are
        // skipped unless isLoadAllAction is true, and TYPE_NORMAL rows are skipped unless
        // isLoadAllType is true. On a query failure, the rows read so far are returned.
        Context sContext = LauncherApplication.getInstance().getApplicationContext();
        ArrayList<Statistics> sStatisticses = new ArrayList<Statistics>();
        Uri sUri = LauncherSettings.Statistics.CONTENT_URI;
        Cursor sCursor = null;
        try {
            sCursor = sContext.getContentResolver().query(sUri, CONTENT_PROJECTION, null, null, null);
            while (sCursor.moveToNext()) {
                Statistics temp = new Statistics();
                temp.restore(sCursor);
                if (!isLoadAllAction && temp.action == 101) {
                    continue;
                }
                if (!isLoadAllType && temp.type == TYPE_NORMAL) {
                    continue;
                }
                // 日志存储期限是5天
                boolean isExtend = isExtendTime(temp.time);
                if (isExtend) {
                    continue;
                }
                sStatisticses.add(temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbProvider.closeCursor(sCursor);
        }
        return sStatisticses;
    }

    /**
     * Decides whether a stored time is older than five days. A time with the same number of digits
     * as StatisticsUtil.formatTime() is treated as a packed date: its first digit is dropped and
     * the rest is parsed with the pattern yyMMddHH. Any other time is compared as it is.
     */
    private static boolean isExtendTime(long time){
        long _time = time;
        int min = String.valueOf(_time).length();
        int mine = String.valueOf(StatisticsUtil.formatTime()).length();
        if (min==mine) {
            _time = Util.formatDate(String.valueOf(_time).substring(1), "yyMMddHH");
        }
        // The window is 1000 × 60 × 60 × 24 × 5 = 432,000,000 ms.
        return _time < System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 5;
    }

	/**
	 * 清除指定日志
	 *
	 * @param sContext
	 * @param ids
	 */
    public static void clearLogs(Context sContext, ArrayList<Long> ids) {
        // Deletes rows by key in batches. Because the flush happens when the size passes 50, 120
        // ids are sent as batches of 51, 51 and 18. A failed batch stops the loop, so ids after it
        // are not deleted.
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (Long logId : ids) {
                operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(LauncherSettings.Statistics.CONTENT_URI, logId)).build());
                // 做一个缓存，如果超过50个日志则向后台提交修改
                if (operations.size() > 50) {
                    sContext.getContentResolver().applyBatch("com.obvivio.launcher.settings", operations);
                    operations.clear();
                }
            }
            if (operations.size() > 0) {
                sContext.getContentResolver().applyBatch("com.obvivio.launcher.settings", operations);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * 清除旧日志
	 *
	 * @param sContext
	 */
	public static void clearOldLogs(Context sContext) {
		// Runs two passes. The first loads every row, checks it with isExtendTime and deletes the
		// old ones by key in batches of up to 51. The second deletes by SQL.
		Uri sUri = LauncherSettings.Statistics.CONTENT_URI;
		Cursor sCursor = null;
		try {
			sCursor = sContext.getContentResolver().query(sUri, CONTENT_PROJECTION, null, null, null);
			ArrayList<Long> oldLogIds = new ArrayList<Long>();
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			while (sCursor.moveToNext()) {
				Statistics temp = new Statistics();
				temp.restore(sCursor);
				// 日志存储期限是5天
				boolean isExtend = isExtendTime(temp.time);
				if (isExtend) {
					oldLogIds.add(temp.mId);
				}
			}
			ArrayList<Long> ids = oldLogIds;
			for (Long logId : ids) {
				operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(LauncherSettings.Statistics.CONTENT_URI, logId)).build());
				// 做一个缓存，如果超过50个日志则向后台提交修改
				if (operations.size() > 50) {
					sContext.getContentResolver().applyBatch("com.obvivio.launcher.settings", operations);
					operations.clear();
				}
			}
			if (operations.size() > 0) {
				sContext.getContentResolver().applyBatch("com.obvivio.launcher.settings", operations);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbProvider.closeCursor(sCursor);
		}
		try {
			String where = "time < ? and length(time) != " + String.valueOf(StatisticsUtil.formatTime()).length() + " ";
			// Uses the same five-day cutoff as isExtendTime, measured from the current time.
			String[] selectionArgs = new String[] { String.valueOf(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 5) };
			// This compares the stored time column directly with epoch milliseconds and skips
			// times with the packed-date digit count, so packed-date rows are handled only by the pass above.
			sContext.getContentResolver().delete(LauncherSettings.Statistics.CONTENT_URI, where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
