/*
 * One ad shown with the weather, holding a package name, an APK link, an image link and an app
 * name. parseJSON builds a list of them from a JSON array whose keys match the field names.
 * writeToParcel and the Parcel constructor carry the four strings in the same order.
 */
package com.android.launcher.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.launcher.util.JsonParseUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类说明:主要用来描述天气展示的广告
 */
public class WeatherAdInfo implements Parcelable {
	/** 包名 */
	public String packagename = "";
	/** 下载URL */
	public String apkurl = "";
	/**	 图片的链接地址 */
	public String imageurl = "";
	/** 应用的名称*/
	public String appname = "";

	public WeatherAdInfo() {
	}
	
	/**
	 * Reads in the same order writeToParcel writes; swapping two lines would swap those values.
	 */
	public WeatherAdInfo(Parcel in) {
		packagename = in.readString();
		apkurl = in.readString();
		imageurl = in.readString();
		appname = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packagename);
		dest.writeString(apkurl);
		dest.writeString(imageurl);
		dest.writeString(appname);
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
	 */
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<WeatherAdInfo> CREATOR = new Creator<WeatherAdInfo>() {
		@Override
		public WeatherAdInfo[] newArray(int size) {
			return new WeatherAdInfo[size];
		}

		@Override
		public WeatherAdInfo createFromParcel(Parcel source) {
			return new WeatherAdInfo(source);
		}
	};

	/**
	 * 描述：构造json对象，将数据转为对象集合
	 * 
	 * @param json  { key, value }
	 * @return List<WeatherAdInfo>
	 * @see
	 */
	public static List<WeatherAdInfo> parseJSON(JSONArray json) {
		// A null array returns null, not an empty list.
		if (json == null) {
			return null;
		}
		List<WeatherAdInfo> adlist = new ArrayList<WeatherAdInfo>();
		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.getJSONObject(i);
				WeatherAdInfo adInfo = new WeatherAdInfo();
				adInfo.packagename = JsonParseUtil.getString(obj, "packagename");
				adInfo.apkurl = JsonParseUtil.getString(obj, "apkurl");
				adInfo.imageurl = JsonParseUtil.getString(obj, "imageurl");
				adInfo.appname = JsonParseUtil.getString(obj, "appname");
				adlist.add(adInfo);
			}
		} catch (JSONException localJSONException) {
			localJSONException.printStackTrace();
		}
		return adlist;
	}

}
