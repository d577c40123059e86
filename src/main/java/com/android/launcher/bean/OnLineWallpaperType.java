/*
 * Holds a wallpaper category id and name, filled from a JSON string by parse, which returns this,
 * unchanged when the string is not valid JSON.
 */
package com.android.launcher.bean;

import com.android.launcher.util.JsonParseUtil;

import org.json.JSONObject;

public class OnLineWallpaperType {
	public String id; // 分类id
	public String name;// 分类名称

	/**
	 *  解析json数据
	 * 
	 * @param json
	 *  json字符串
	 * @return
	 */
	public OnLineWallpaperType parse(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);

			this.id = JsonParseUtil.getString(jsonObject, "id");
			this.name = JsonParseUtil.getString(jsonObject, "name");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
}
