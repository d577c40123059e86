package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK (an outside analytics service that is not rebuilt): it
 * takes the calls the app makes and sends nothing.
 */
public class MobclickAgent {

	public static void onResume(Context context, String appKey, String channel) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
	}

	public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
	}
}
