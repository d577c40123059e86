package com.android.launcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.launcher.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Opens the SQLite databases shipped in assets: each is copied once to the app's databases
 * folder, then opened from there and kept open.
 */
public class AssetsDatabaseManager {
	private static final String TAG = "AssetsDatabaseManager";
	private static AssetsDatabaseManager sInstance;

	private final Context mContext;
	private final HashMap<String, SQLiteDatabase> mDatabases = new HashMap<String, SQLiteDatabase>();

	public static synchronized AssetsDatabaseManager getAssetsDatabaseManager(Context context) {
		if (sInstance == null) {
			// The application context is kept, so the singleton holds no activity.
			sInstance = new AssetsDatabaseManager(context.getApplicationContext());
		}
		return sInstance;
	}

	private AssetsDatabaseManager(Context context) {
		mContext = context;
	}

	/** The database of that asset name, or null when the asset is missing. */
	public synchronized SQLiteDatabase getDatabase(String name) {
		SQLiteDatabase db = mDatabases.get(name);
		// Only successful opens are kept; a failed name is tried again on the next call.
		if (db != null) {
			return db;
		}
		File file = mContext.getDatabasePath(name);
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				InputStream in = mContext.getAssets().open(name);
				// The asset is copied to a .tmp file and renamed afterwards, so a partly copied
				// file is not taken for the database on a later run.
				File tmp = new File(file.getPath() + ".tmp");
				OutputStream out = new FileOutputStream(tmp);
				byte[] buffer = new byte[4096];
				int length;
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
				out.close();
				in.close();
				tmp.renameTo(file);
			}
			// Opened read-only, so writes through this handle fail.
			db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			mDatabases.put(name, db);
		} catch (Exception e) {
			Log.e(TAG, "cannot open " + name, e);
		}
		// Null when the copy or the open failed; the error is logged.
		return db;
	}
}
