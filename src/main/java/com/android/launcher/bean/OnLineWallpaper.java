/*
 * Holds one online wallpaper's metadata and fills it from a JSON string with parse, which returns
 * the same instance. If the string is not valid JSON, the JSONObject constructor throws before any
 * field is assigned, and the unchanged instance is returned.
 */
package com.android.launcher.bean;

import android.graphics.Bitmap;

import com.android.launcher.util.JsonParseUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class OnLineWallpaper implements Serializable{
	/**
	 * Fixed version id for Java serialization of this class.
	 */
	private static final long serialVersionUID = 2006924994123242795L;
	public String id; // 壁纸id
	public String author;// 作者
	public String atime; // 时间
	public String rank; // 推荐度
	public String thumb_url;// 缩略图
	public String dl_url; // 下载地址
	public String rv_url; // 预览地址
	/**
	 * Kept as a display string, not a byte count.
	 */
	public String size; // 壁纸的大小 2M
	/**
	 * parse never sets icon or type; they are filled elsewhere.
	 */
	public Bitmap icon;
	public int type;

	/**
	 *  解析json数据
	 * 
	 * @param json
	 *  json字符串
	 * @return
	 */
	public OnLineWallpaper parse(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);

			this.id = JsonParseUtil.getString(jsonObject, "id");
			this.author = JsonParseUtil.getString(jsonObject, "author");
			this.rank = JsonParseUtil.getString(jsonObject, "rank");
			this.atime = JsonParseUtil.getString(jsonObject, "atime");
			this.dl_url = JsonParseUtil.getString(jsonObject, "dl_url");
			this.thumb_url = JsonParseUtil.getString(jsonObject, "thumb_url");
			this.rv_url = JsonParseUtil.getString(jsonObject, "rv_url");
			this.size = JsonParseUtil.getString(jsonObject, "size");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	
	
}
