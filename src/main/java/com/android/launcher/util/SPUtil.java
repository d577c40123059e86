package com.android.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the app's "SP" preferences file. Each value is read back with a default of the
 * type it was saved with (String, Integer, Long, Boolean or Float).
 */
public class SPUtil {

	private static SPUtil instance;

	private final SharedPreferences sp;

	private SPUtil(Context context) {
		// The application context is used so the singleton holds no activity.
		sp = context.getApplicationContext().getSharedPreferences("SP", Context.MODE_PRIVATE);
	}

	public static synchronized SPUtil getInstant(Context context) {
		// Later calls ignore their context and get the first instance.
		if (instance == null) {
			instance = new SPUtil(context);
		}
		return instance;
	}

	public String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	/**
	 * Returns the stored value typed like defValue, or defValue when nothing is stored.
	 */
	public Object get(String key, Object defValue) {
		if (defValue instanceof Integer) {
			// If the key was stored with a different type than defValue, SharedPreferences throws
			// ClassCastException.
			return sp.getInt(key, (Integer) defValue);
		} else if (defValue instanceof Long) {
			return sp.getLong(key, (Long) defValue);
		} else if (defValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defValue);
		} else if (defValue instanceof Float) {
			return sp.getFloat(key, (Float) defValue);
		}
		// Every other defValue ends up here, so it must be a String or null.
		return sp.getString(key, (String) defValue);
	}

	public void save(String key, Object value) {
		SharedPreferences.Editor editor = sp.edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, (String) value);
		}
		// apply() updates memory at once, so a read right after sees the value. The file is
		// written in the background.
		editor.apply();
	}
}
