package com.android.launcher.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads JSON fields without throwing: a missing key gives "", 0 or null.
 */
public class JsonParseUtil {

	public static String getString(JSONObject obj, String key) {
		return obj.optString(key, "");
	}

	public static int getInt(JSONObject obj, String key) {
		// A value that is not a number also gives 0.
		return obj.optInt(key, 0);
	}

	public static long getLong(JSONObject obj, String key) {
		return obj.optLong(key, 0);
	}

	public static JSONArray getJsonArray(JSONObject obj, String key) {
		// Unlike the other getters, this gives null when the key is missing or not an array.
		return obj.optJSONArray(key);
	}
}
