/*
 * Describes an app entry that is either a network app or a URL link, built on ShortcutInfo so it
 * can be stored as a launcher item. onAddToDatabase saves url into "uri" and iconUrl into
 * "iconResource", and parse(Cursor) reads them back. Also in parse(Cursor), appType is derived
 * from the stored intent's action. The static parse and parsePush build an instance from server
 * JSON, keep only apptype 1 or 2, and give it a launcher intent matching that type.
 * parseSearchAppInfo and parseAppMark fill fields of an existing instance from search-result and
 * icon-mark JSON.
 */
package com.android.launcher.bean;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.launcher.util.JsonParseUtil;

import org.json.JSONObject;

/**
 * 
 * 网络应用
 * 		1，应用列表，网上推荐列表
 * 		2，主屏幕
 * 		3，文件夹
 *
 */
public class NetApp extends ShortcutInfo{
	/**
	 * Values of appType; parse(Cursor) and the JSON parsers only ever produce APP_TYPE_NET or
	 * APP_TYPE_URL.
	 */
	public static final int APP_TYPE_LOCAL = 0;//本地应用
	public static final int APP_TYPE_NET = 1;//网络应用
	public static final int APP_TYPE_URL = 2;//网址
	
	/**
	 * Values for updateState; -1 means no state has been set.
	 */
	public static final int STATE_NEED_UPDATE = 0;//安装成功后，需要在升级
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_INSTALL = 3;
	public static final int STATE_START = 4;
	
	//应用下载的存储类型--自身存储，推送转过来
	public static final int FROM_SELF = 0;
	/**
	 * Values for from.
	 */
	public static final int FROM_PUSH = 2; 
	
	/**
	 * Log tag used by parseAppMark.
	 */
	private static final String TAG = "NetApplicationInfo";
	// 应用更新状态 参见以上STATE_XXX
	public int updateState = -1;//下载状态
	
	public String classifyName;
	/**
	 * Set to 1 or 2 by the JSON parsers for network apps; -1 means unset.
	 */
	public long parentClassifyId = -1;
	public long classifyId = -1;
	
	/**
	 * 安装的来源(如果是推送转过来的,则来源是推送渠道) 0为自身的(FROM_SELF)下载， 2推送转过来的
	 * (FROM_PUSH)
	 */
	public int from = FROM_SELF;
	
	//第三方应用
	public String url;// 下载地址 也是包名
	/**
	 * Also decides iconType: a non-empty value makes onAddToDatabase write iconType 2.
	 */
	public String  iconUrl; // 图标地址
	//第三方应用 end.
	
	//应用类型
	public int appType;//是否是第三方应用   0本地安装  1第三方网络应用   2，url链接
	//应用类型 end
	
	//本地应用
	public long size;// 大小
	/**
	 * Read from "folderid"; the JSON parsers use it to pick parentClassifyId.
	 */
	public long folderId;//文件夹id
	public int versionCode;//版本号
	//本地应用 end
	
	public long currDownloadSize;// 当前下载的大小
	/**
	 * Percentage, so 0 to 100.
	 */
	public int progress;// 总进度百分比
	public boolean isInstalled;
	//本地应用解析从push获取到的应用，加文件夹h守移动，即：文件夹移动或删除
	public boolean isDelete;
	
	public NetApp() {
		// Each new instance gets the inherited itemType 5.
		this.itemType = 5;
	}
	
	/**
	 * super runs first so the columns written here override any of the same name. When iconUrl is
	 * empty, iconType keeps whatever super put.
	 */
	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		
		// parse(Cursor) reads the url back from this "uri" column.
		values.put("uri", url);
		values.put("iconResource", iconUrl);
		if(!TextUtils.isEmpty(iconUrl)){
			values.put("iconType", 2);
		}
	}
	
	/**
	 * Reads back what onAddToDatabase writes (the url, the icon url); a link opens with ACTION_VIEW.
	 */
	@Override
	public void parse(Cursor c) {
		// super.parse must run first because it restores intent, which the appType test below
		// reads.
		super.parse(c);
		url = c.getString(c.getColumnIndex("uri"));
		iconUrl = c.getString(c.getColumnIndex("iconResource"));
		// An ACTION_VIEW intent yields APP_TYPE_URL; any other action, or a null intent, yields
		// APP_TYPE_NET, and never APP_TYPE_LOCAL.
		appType = intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? APP_TYPE_URL : APP_TYPE_NET;
	}
	
	/**
	 * 解析后台推荐json数据
	 * @param json
	 * @return
	 */
	public static NetApp parse(String json){
		NetApp app = null;
		try{
			app = new NetApp();
			// This default is overwritten at once by the "apptype" value read below.
			app.appType = APP_TYPE_NET;
			JSONObject jsonObject = new JSONObject(json);
			
			app.appType = JsonParseUtil.getInt(jsonObject, "apptype");
			if(app.appType == NetApp.APP_TYPE_NET || app.appType == NetApp.APP_TYPE_URL ){//网络应用或者网址
				app.url = JsonParseUtil.getString(jsonObject, "url");
				app.size = JsonParseUtil.getLong(jsonObject, "size");
				app.iconUrl = JsonParseUtil.getString(jsonObject, "iconurl");
				app.packName = JsonParseUtil.getString(jsonObject, "packname");
				
				// For a URL entry both targetPkg and packName are replaced by the url further
				// down.
				app.targetPkg = app.packName;
				app.extendId = JsonParseUtil.getLong(jsonObject, "extendid");
				app.title = JsonParseUtil.getString(jsonObject, "title");
				app.folderId = JsonParseUtil.getLong(jsonObject, "folderid");
				
				app.state = JsonParseUtil.getInt(jsonObject, "state");
				app.label = JsonParseUtil.getString(jsonObject, "label");
				app.labelDescript = JsonParseUtil.getString(jsonObject, "labeldescript");
				
				// For a network app, folderid 20990 gives parentClassifyId 2 and any other
				// folderid, for example 5, gives 1.
				if(app.appType == 1){
					if(app.folderId == 20990){
						app.parentClassifyId = 2;
					}else{
						app.parentClassifyId = 1;
					}
					
					app.intent = new Intent(Intent.ACTION_MAIN);
					app.intent.addCategory(Intent.CATEGORY_LAUNCHER);
					app.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					// Both the package and the class name of the component are set to packName.
					app.intent.setComponent(new ComponentName(app.packName, app.packName));
				}else{
					// A URL entry has no package, so the url itself fills packName and targetPkg.
					app.targetPkg = app.packName = app.url;
					app.intent = new Intent(Intent.ACTION_VIEW);
					app.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					app.intent.setData(Uri.parse(app.url));
				}
			}else{
				// Any apptype other than 1 or 2, including 0, yields null.
				app = null;
			}
		}catch(Exception e){
			e.printStackTrace();
			// Malformed JSON or any other failure also yields null rather than a partly filled
			// object.
			app = null;
		}
		return app;
	}
	
	/**
	 * 解析后台推recommend json数据
	 * @param json
	 * @return
	 */
	public static NetApp parsePush(String json){
		// This reads the same fields as parse(String). Keep the two in step when changing field
		// handling.
		NetApp app = null;
		try{
			app = new NetApp();
			app.appType = APP_TYPE_NET;
			JSONObject jsonObject = new JSONObject(json);
			
			app.appType = JsonParseUtil.getInt(jsonObject, "apptype");
			if(app.appType == NetApp.APP_TYPE_NET || app.appType == NetApp.APP_TYPE_URL ){//网络应用或者网址
				app.url = JsonParseUtil.getString(jsonObject, "url");
				app.size = JsonParseUtil.getLong(jsonObject, "size");
				app.iconUrl = JsonParseUtil.getString(jsonObject, "iconurl");
				app.packName = JsonParseUtil.getString(jsonObject, "packname");
				
				app.targetPkg = app.packName;
				app.extendId = JsonParseUtil.getLong(jsonObject, "extendid");
				app.title = JsonParseUtil.getString(jsonObject, "title");
				app.folderId = JsonParseUtil.getLong(jsonObject, "folderid");
				
				app.state = JsonParseUtil.getInt(jsonObject, "state");
				app.label = JsonParseUtil.getString(jsonObject, "label");
				app.labelDescript = JsonParseUtil.getString(jsonObject, "labeldescript");
				
				if(app.appType == 1){//网络应用
					if(app.folderId == 20990){
						app.parentClassifyId = 2;
					}else{
						app.parentClassifyId = 1;
					}
					
					app.intent = new Intent(Intent.ACTION_MAIN);
					app.intent.addCategory(Intent.CATEGORY_LAUNCHER);
					app.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					app.intent.setComponent(new ComponentName(app.packName, app.packName));
				}else{
					app.targetPkg = app.packName = app.url;
					app.intent = new Intent(Intent.ACTION_VIEW);
					app.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					app.intent.setData(Uri.parse(app.url));
				}
			}else{
				app = null;
			}
		}catch(Exception e){
			e.printStackTrace();
			app = null;
		}
		return app;
	}
	
	/**
	 * 解析搜索应用信息
	 * @param json
	 * @return
	 */
	public NetApp parseSearchAppInfo(String json) {
		// Uses JSONObject's own getters, which throw on a missing key, so any missing field
		// returns null. Fields assigned before the failure stay on this, and appType and intent
		// are never set here.
		try {
			JSONObject jsonObject = new JSONObject(json);
			url = jsonObject.getString("url");
			size = jsonObject.getLong("size");
			iconUrl = jsonObject.getString("iconurl");
			packName = jsonObject.getString("packname");
			title = jsonObject.getString("title");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return this;
	}
	
	
	/**
	 * Each of the first three characters of "sign" switches on one iconMark bit: "1" at index 0
	 * sets 0x1, index 1 sets 0x2, index 2 sets 0x4. So "101" gives 5. Bits are only ORed in and
	 * never cleared. The first two checks need a length above 1, so a one-character "1" sets
	 * nothing.
	 */
	public  void parseAppMark(JSONObject obj){
		try{
			String strIconMark = JsonParseUtil.getString(obj, "sign");
			if (strIconMark != null && strIconMark.length() > 1 && strIconMark.substring(0, 1).equals("1")) {// 热
				this.iconMark |= 0x1;
			}
			if (strIconMark != null && strIconMark.length() > 1 && strIconMark.substring(1, 2).equals("1")) {
				this.iconMark |= 0x2;
			}
			if (strIconMark != null && strIconMark.length() > 2 && strIconMark.substring(2, 3).equals("1")) {
				this.iconMark |= 0x4;
			}
			// The package name comes from key "q" and the mark version from "ver".
			this.packName = JsonParseUtil.getString(obj, "q");
			this.iconMarkVersion = JsonParseUtil.getLong(obj, "ver");
		}catch(Exception e){
			// Failures are logged as warnings, and any fields already set stay on this.
			Log.w(TAG, "parseAppMark", e);
		}
	}
	
}
