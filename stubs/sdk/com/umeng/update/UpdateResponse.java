/*
 * Stand-in for the Umeng update SDK: the newer version the update server announced. It travels
 * in Bundles, so it is Serializable.
 */
package com.umeng.update;

import org.json.JSONObject;

import java.io.Serializable;

public class UpdateResponse implements Serializable {

	/** Version name, e.g. "1.1". */
	public String version;
	public String updateLog;
	/** URL of the APK. */
	public String path;

	UpdateResponse(JSONObject json) {
		version = json.optString("version");
		updateLog = json.optString("update_log");
		path = json.optString("path");
	}
}
