/*
 * Pairs a time with a cached object. getCache passes a new instance and the key to
 * SerializableUtil.readObject and returns it, and saveCache writes the object under the key.
 */
package com.android.launcher.bean;

import com.android.launcher.util.SerializableUtil;

/**
 * 接口缓存
 */
public class ApiCacheObject {
	public long time;
	public Object object;

	public static ApiCacheObject getCache(String key) {
		ApiCacheObject sApiCacheObject = new ApiCacheObject();
		SerializableUtil.readObject(sApiCacheObject, key);
		return sApiCacheObject;
	}

	public static void saveCache(String key,Object object) {
		SerializableUtil.writeObject(key,object);
	}
}
