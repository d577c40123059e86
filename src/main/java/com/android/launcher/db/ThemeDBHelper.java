/*
 * Defines the theme.db schema at version 1: two tables with an autoincrement _id, where only the
 * unfinished table also stores currentsize; the table names are public for ThemeDB.
 */
package com.android.launcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ThemeDBHelper extends SQLiteOpenHelper {

	public static String TABLE_THEME_UNFINISHED = "theme_unfinished";
	public static String TABLE_THEME_FINISHED = "theme_finished";
	private static int VERSION = 1;

	public ThemeDBHelper(Context context) {
		super(context, "theme.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file doesn't exist yet; char columns get text affinity in
		// SQLite, so sizes are stored as strings.
		db.execSQL("create table " + TABLE_THEME_UNFINISHED
				+ "(_id integer PRIMARY KEY AUTOINCREMENT, theme_id integer, themename char, version char, themesize char, currentsize char,url char)");
		db.execSQL("create table " + TABLE_THEME_FINISHED
				+ "(_id integer PRIMARY KEY AUTOINCREMENT, theme_id integer, themename char, version char, themesize char, url char)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
