/*
 * Keeps a SQLite table of package names that are to be hidden, and reaches it through one shared
 * helper instance. addHideAppList stores each given name only when no row holds it yet, and
 * getHideAppList reads every stored name back. Both methods are synchronized on the instance and
 * close the database at the end, so each call opens it again through getWritableDatabase.
 */
package com.android.launcher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 服务活动列表的数据库，它也是管理隐藏应用的数据库
 */
public class ServiceActivesDB extends SQLiteOpenHelper {

	public static String HIDE_TABLE_NAME = "hideapp";

	public static final String COLUMN_PACKAGENAME = "packageName";
	public static final String COLUMN_ACTIVE_COUNT = "count";

	private static Context context;
	private static ServiceActivesDB instance = null;

	private static int VERSION = 1;

	/**
	 * The first call builds the helper and keeps its context. Later calls return that same
	 * instance whatever context they pass.
	 */
	public static synchronized ServiceActivesDB getInstance(Context context) {
		if (instance == null) {
			ServiceActivesDB.context = context;
			instance = new ServiceActivesDB(context);
		}
		return instance;
	}

	public ServiceActivesDB(Context context) {
		super(context, "serviceactives.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "create table " + HIDE_TABLE_NAME
				+ "(_id integer PRIMARY KEY AUTOINCREMENT, " + COLUMN_PACKAGENAME + " text) ";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * @Description 添加到隐藏应用表中
	 */
	public synchronized void addHideAppList(List<String> packageNames) {
		// A null or empty list returns before the database is opened.
		if (packageNames == null || packageNames.size() == 0) {
			return;
		}

		SQLiteDatabase db = getWritableDatabase();
		for (String packagename : packageNames) {
			ContentValues values = new ContentValues();
			values.put(ServiceActivesDB.COLUMN_PACKAGENAME, packagename);

			if (values != null) {
				Cursor cursor = db.rawQuery(
						"select _id from " + ServiceActivesDB.HIDE_TABLE_NAME + " where "
								+ ServiceActivesDB.COLUMN_PACKAGENAME + "=?",
						new String[] { String.valueOf(packagename) });

				// AUTOINCREMENT ids start at 1, so a rowId still at 0 means no row holds this
				// name.
				int rowId = 0;

				if (cursor != null && cursor.getCount() > 0
						&& cursor.moveToFirst()) {
					rowId = cursor.getInt(0);
				}

				if (cursor != null) {
					cursor.close();
				}

				// Only unseen names are inserted, so duplicates in the list collapse: ["a", "a"]
				// inserts one row, because the second lookup finds the row the first insert made.
				if (rowId == 0) {
					db.insert(ServiceActivesDB.HIDE_TABLE_NAME, null, values);
				}
			}
		}

		db.close();
	}

	/**
	 * @Description 得到隐藏应用列表
	 */
	public synchronized ArrayList<String> getHideAppList() {
		ArrayList<String> list = new ArrayList<String>();

		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from " + HIDE_TABLE_NAME,
				null);

		// moveToNext starts before the first row and visits every row. With no rows the list comes
		// back empty, not null.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				String packageName = cursor
						.getString(cursor
								.getColumnIndex(ServiceActivesDB.COLUMN_PACKAGENAME));
				list.add(packageName);
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		db.close();

		return list;
	}


}
