/*
 * Stores theme download records in two SQLite tables, one for downloads still in progress and one
 * for completed ones, behind a lazily created process-wide singleton. Every operation gets a
 * writable database from openDatabase, does one insert, update, delete or full query, and closes
 * the database before returning. Query results are rebuilt into ThemeDownloadInfo objects. Each
 * object's apk path is derived from its theme name, and its download state is set by the table the
 * row came from.
 */
package com.android.launcher.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.launcher.LauncherApplication;
import com.android.launcher.bean.ThemeDownloadInfo;

import java.util.ArrayList;

public class ThemeDB {
	private static ThemeDB instance = null;
	/**
	 * Holds the handle from the latest openDatabase call; each call replaces it, and the calling
	 * method closes the handle it was given.
	 */
	private SQLiteDatabase mDatabase;
	
	/**
	 * Lazily creates the single instance; synchronized on the class so that two concurrent first
	 * calls cannot build two instances.
	 */
	public static synchronized ThemeDB getInstance(){
		if(instance == null){
			instance = new ThemeDB();
		}
		return instance;
	}
	
	public synchronized SQLiteDatabase openDatabase(){
		// A new helper is built on every call on the application context, so operations share no
		// open connection.
		mDatabase = new ThemeDBHelper(LauncherApplication.getInstance()).getWritableDatabase();
		return mDatabase;
	}
	
	public synchronized void insertThemeUnfinished(ThemeDownloadInfo cd){
		SQLiteDatabase db = openDatabase();
		ContentValues values = new ContentValues();
		values.put("theme_id",cd.getId());
		values.put("themename", cd.getAppName());
		values.put("themesize", cd.getAppSize());
		values.put("currentsize", cd.getCurrentSize());
		values.put("version", cd.getVersion());
		values.put("url", cd.getUrl());
		// Nothing checks for an existing row, so inserting the same theme id twice adds two rows;
		// only the autoincrement _id is unique.
		db.insert(ThemeDBHelper.TABLE_THEME_UNFINISHED, null, values);
        db.close();
	}

	public synchronized void updateThemeUnfinished(ThemeDownloadInfo themeDownloadInfo) {
		SQLiteDatabase db = openDatabase();
		ContentValues values = new ContentValues();
		values.put("theme_id", themeDownloadInfo.getId());
		values.put("themename", themeDownloadInfo.getAppName());
		values.put("themesize", themeDownloadInfo.getAppSize());
		values.put("currentsize", themeDownloadInfo.getCurrentSize());
		values.put("version", themeDownloadInfo.getVersion());
		values.put("url", themeDownloadInfo.getUrl());
		// Matches by theme_id turned into a string argument (id 7 becomes "7"); every row with
		// that id is rewritten, and nothing is added when no row matches.
		db.update(ThemeDBHelper.TABLE_THEME_UNFINISHED, values, "theme_id=?",
				new String[] { themeDownloadInfo.getId() + "" });
		db.close();
	}
	
	public synchronized void deleteThemeUnfinished(String themeName){
    	SQLiteDatabase db = openDatabase();
    	// Deletes by theme name rather than id, so all rows sharing the name are removed at once.
    	db.delete(ThemeDBHelper.TABLE_THEME_UNFINISHED, "themename=?", new String[]{themeName});
        db.close();
    }
	
	public ArrayList<ThemeDownloadInfo> queryAllThemeUnfinished(){
		ArrayList<ThemeDownloadInfo> cds = new ArrayList<ThemeDownloadInfo>();
    	ThemeDownloadInfo themeDownloadInfo = null;
    	SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query(ThemeDBHelper.TABLE_THEME_UNFINISHED, null, null, null, null, null, null);
        if(cursor != null && cursor.getCount() > 0){
        	while(cursor.moveToNext()){
        		themeDownloadInfo = new ThemeDownloadInfo();
                themeDownloadInfo.setId(cursor.getInt(cursor.getColumnIndex("theme_id")));
                themeDownloadInfo.setAppName(cursor.getString(cursor.getColumnIndex("themename")));
                // Sizes come back as text because their columns are declared char, and are parsed
                // with Long.valueOf.
                themeDownloadInfo.setAppSize(Long.valueOf(cursor.getString(cursor.getColumnIndex("themesize"))));
                themeDownloadInfo.setCurrentSize(Long.valueOf(cursor.getString(cursor.getColumnIndex("currentsize"))));
        		themeDownloadInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        		themeDownloadInfo.setVersion(cursor.getString(cursor.getColumnIndex("version")));
        		// The path is rebuilt rather than stored: a theme named Ocean maps to the theme
        		// cache dir plus "/Ocean.apk".
        		themeDownloadInfo.setPath(LauncherApplication.getInstance().getThemeCacheDir() + "/" + themeDownloadInfo.getAppName() + ".apk");
        		// Every row from the unfinished table gets download state 3; queryAllThemeFinished
        		// uses 4 for its table.
        		themeDownloadInfo.setDownloadState(3);
                cds.add(themeDownloadInfo);
        	}
        }
        // Cursor and database are closed on the empty path too, in which case the returned list is
        // empty.
        closeCursor(cursor);
        db.close();
        return cds;
	}
	
	public void insertThemeFinished(ThemeDownloadInfo cd){
		SQLiteDatabase db = openDatabase();
		ContentValues values = new ContentValues();
		values.put("theme_id",cd.getId());
		values.put("themename", cd.getAppName());
		values.put("themesize", cd.getAppSize());
		values.put("version", cd.getVersion());
		values.put("url", cd.getUrl());
		// The finished table has no currentsize column, so only the total size is kept.
		db.insert(ThemeDBHelper.TABLE_THEME_FINISHED, null, values);
        db.close();
	}

	public synchronized void deleteThemeFinished(String themeName) {
		SQLiteDatabase db = openDatabase();
		db.delete(ThemeDBHelper.TABLE_THEME_FINISHED, "themename=?", new String[] { themeName });
		db.close();
	}
	
	public ArrayList<ThemeDownloadInfo> queryAllThemeFinished(){
		ArrayList<ThemeDownloadInfo> cds = new ArrayList<ThemeDownloadInfo>();
		ThemeDownloadInfo downloadInfo = null;
		SQLiteDatabase db = openDatabase();
		Cursor cursor = db.query(ThemeDBHelper.TABLE_THEME_FINISHED, null, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				downloadInfo = new ThemeDownloadInfo();
				downloadInfo.setId(cursor.getInt(cursor.getColumnIndex("theme_id")));
				downloadInfo.setAppName(cursor.getString(cursor.getColumnIndex("themename")));
				downloadInfo.setAppSize(Long.valueOf(cursor.getString(cursor.getColumnIndex("themesize"))));
				downloadInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				downloadInfo.setVersion(cursor.getString(cursor.getColumnIndex("version")));
				downloadInfo.setDownloadState(4);
				downloadInfo.setPath(LauncherApplication.getInstance().getThemeCacheDir() + "/" + downloadInfo.getAppName() + ".apk");
				cds.add(downloadInfo);
			}
		} 
		closeCursor(cursor);
		db.close();
		return cds;
	}
	
	public static void closeCursor(Cursor cursor){
        if(cursor != null){
            cursor.close();
        }
    }
}
