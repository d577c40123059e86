/*
 * Caches string responses by URL in a content-provider table, storing the save time and the body
 * as bytes. addItem updates the row whose url matches, inserts a new row only when no row changed,
 * and then deletes rows older than three days. getItem queries by URL and rebuilds the first
 * matching row through restore. restore reads columns by position, so any cursor it receives must
 * use CONTENT_PROJECTION's order.
 */
package com.android.launcher.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.launcher.db.DbProvider;

/**
 * 接口缓存
 */
public class ApiCache {
	public static final String RECORD_ID = "_id";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_DATA = "data";

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.obvivio.launcher.database/apiCache");

	public static final String[] CONTENT_PROJECTION = { RECORD_ID, COLUMN_URL,
			COLUMN_TIME, COLUMN_DATA };

	public long mId;
	public String url;
	public long time;
	public byte[] data;

	public ContentValues toContentValues() {
		ContentValues sContentValues = new ContentValues();
		sContentValues.put(COLUMN_URL, url);
		sContentValues.put(COLUMN_TIME, time);
		sContentValues.put(COLUMN_DATA, data);
		return sContentValues;
	}

	/**
	 * Reads columns 0 to 3 as _id, url, time, data, so the cursor must come from a query that used
	 * CONTENT_PROJECTION.
	 */
	public ApiCache restore(Cursor cursor) {
		int i = 0;
		mId = cursor.getLong(i++);
		url = cursor.getString(i++);
		time = cursor.getLong(i++);
		data = cursor.getBlob(i++);
		return this;
	}

	public String[] getContentProjection() {
		return CONTENT_PROJECTION;
	}

	public static void addItem(Context context, String url, String date) {
		try {
			ApiCache sApiCache = new ApiCache();

			sApiCache.url = url;
			sApiCache.time = System.currentTimeMillis();
			// getBytes uses the platform default charset, so readers must decode with the same
			// charset.
			sApiCache.data = date.getBytes();

			String where = ApiCache.COLUMN_URL + " = ? ";
			String[] selectionArgs = new String[] { url };
			ContentValues sContentValues = sApiCache.toContentValues();
			int updateResult = context.getContentResolver().update(
					ApiCache.CONTENT_URI, sContentValues, where, selectionArgs);
			// An update count of zero means no row matched this URL, so a row is inserted instead.
			if (updateResult <= 0) {
				context.getContentResolver().insert(ApiCache.CONTENT_URI,
						sContentValues);
			}

			// 删除三天前的缓存
			where = ApiCache.COLUMN_TIME + " < ? ";
			// 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in int arithmetic before
			// it is subtracted from the long time.
			selectionArgs = new String[] { String.valueOf(System
					.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000) };
			context.getContentResolver().delete(ApiCache.CONTENT_URI, where,
					selectionArgs);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static ApiCache getItem(Context context, String url) {
		Cursor sCursor = null;
		try {
			String where = ApiCache.COLUMN_URL + " = ? ";
			String[] selectionArgs = new String[] { url };
			sCursor = context.getContentResolver().query(ApiCache.CONTENT_URI,
					ApiCache.CONTENT_PROJECTION, where, selectionArgs, null);
			// No matching row returns null, the same result as a failed query.
			if (!sCursor.moveToFirst()) {
				return null;
			}

			ApiCache sApiCache = new ApiCache();
			sApiCache.restore(sCursor);
			return sApiCache;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The cursor is closed on every path, including the early null return.
			DbProvider.closeCursor(sCursor);
		}
	}
}
