/*
 * Looks up a location string for a number in the mob_location table of a caller-supplied SQLite
 * database, closing each cursor after reading it.
 */
package com.android.launcher.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseDAO {

	private SQLiteDatabase db;
	
	public DatabaseDAO(SQLiteDatabase db) {
		this.db = db;
	}
	
	/**
	 * Prefix match: "123" becomes the pattern "123%", so any _id starting with those digits
	 * matches. The first row's location is returned, or an empty string when no row matches.
	 */
	public String queryNumberFrom(String number) {
		String sql = "select location from mob_location where _id  like ?";
		return getCursorResult(sql, new String[] { number + "%" });
	}
	
	private String getCursorResult(String sql, String[] args) {
		String resultStr = "";
		Cursor cursor = getCursor(sql, args);
		try {
			if (cursor.moveToFirst()) {
			    resultStr = cursor.getString(cursor.getColumnIndex("location"));
			}
		} finally {
			cursor.close();
		}
		return resultStr;
	}
	
	private Cursor getCursor(String sql, String[] args) {
		Cursor cursor = db.rawQuery(sql, args);
		return cursor;
	}
	
	/**
	 * Nulls the field so that repeated calls do nothing; queries must come before this call.
	 */
	public void closeDB() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
