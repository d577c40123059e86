/*
 * Describes one online theme and moves it between server JSON, Parcel and fields. parseJSON turns
 * a server array into a list of themes, putting the cover first in imageUrl followed by the
 * preview pages, and formatting the size. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them, so any new field has to be added at the same position in both.
 * res is never parcelled. path, state, progress, coverId and imageUrlId are not set by parseJSON.
 */
package com.android.launcher.bean;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.launcher.util.JsonParseUtil;
import com.android.launcher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类说明:主要描述的是主题在线的对象信息
 */
public class ThemeInfo implements Parcelable {

    /** 作者 */
    public String author = "";
    /** 封面 */
    public String cover = "";
    /** 时间 */
    public String time = "";
    /** 大小 */
    public String size = "";
    /** 主题描述 */
    public String describe = "";
    /** 下载URL */
    public String downurl = "";
    /** 图片数组 */
    public ArrayList<String> imageUrl = new ArrayList<String>();
    /** 标题 */
    public String title = "";
    /** 主题版本 */
    public String version = "";
    /** 设置默认false */
    public String isDefault;//是否是缺省值
    /** 列表点击图ID */
    public int coverId;
    /** 图片数组 id */
    public ArrayList<Integer> imageUrlId = new ArrayList<Integer>();
    /** 主题包ID */
    public int id;
    /** 下载进度 */
    public float progress;
    /** 0 未下载  1 下载中  2 停止  3 安装完成  4 更新 */
    public int state;
    /** 路径 */
    public String path = "";
    /** 主题资源 */
    public Resources res;

    public ThemeInfo() {
    }
    
    /**
     * The read order mirrors writeToParcel exactly, with id between downurl and imageUrl; a
     * mismatch shifts every later value.
     */
    public ThemeInfo(Parcel in) {
        author = in.readString();
        cover = in.readString();
        time = in.readString();
        size = in.readString();
        describe = in.readString();
        downurl = in.readString();
        id = in.readInt();
        in.readStringList(imageUrl);
        title = in.readString();
        version = in.readString();
        coverId = in.readInt();
        // The Integer class loader is what lets readList rebuild the boxed ids.
        in.readList(imageUrlId, Integer.class.getClassLoader());
        path = in.readString();
        state = in.readInt();
        progress = in.readFloat();
        isDefault = in.readString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(author);
        dest.writeString(cover);
        dest.writeString(time);
        dest.writeString(size);
        dest.writeString(describe);
        dest.writeString(downurl);
        dest.writeInt(id);
        dest.writeStringList(imageUrl);
        dest.writeString(title);
        dest.writeString(version);
        dest.writeInt(coverId);
        dest.writeList(imageUrlId);
        dest.writeString(path);
        dest.writeInt(state);
        dest.writeFloat(progress);
        dest.writeString(isDefault);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator<ThemeInfo> CREATOR = new Creator<ThemeInfo>() {
        @Override
        public ThemeInfo[] newArray(int size) {
            return new ThemeInfo[size];
        }

        @Override
        public ThemeInfo createFromParcel(Parcel source) {
            return new ThemeInfo(source);
        }
    };

    /**
     * 描述：构造json对象，将数据转为对象集合
     * 
     * @param json  { key, value }
     * @return List<ThemeInfo>
     * @see
     */
    public static List<ThemeInfo> parseJSON(JSONArray json) {
        // A null array returns null, not an empty list.
        if( json == null ) {
            return null;
        }
        List<ThemeInfo> themeList = new ArrayList<ThemeInfo>();
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                ThemeInfo themeInfo = new ThemeInfo();
                themeInfo.author = JsonParseUtil.getString(obj, "author");
                themeInfo.cover = JsonParseUtil.getString(obj, "cover");
                // The cover goes in first, so imageUrl[0] is always the cover. For example, cover
                // "c" with previewpage ["p1","p2"] gives [c, p1, p2].
                themeInfo.imageUrl.add(themeInfo.cover);
                themeInfo.time = JsonParseUtil.getString(obj, "createtime");
                themeInfo.describe = JsonParseUtil.getString(obj, "describe");
                
                JSONArray pagestatus = JsonParseUtil.getJsonArray(obj, "previewpage");
                for( int j = 0; j < pagestatus.length(); j++ ) {
                    themeInfo.imageUrl.add(pagestatus.getString(j));
                }
                themeInfo.size = JsonParseUtil.getString(obj, "themesize");
                // themesize is read as a byte count and turned into a display string; if it is not
                // a number, the raw text is kept.
                try {
                    themeInfo.size = Util.formatFileSize(Long.valueOf(themeInfo.size));
                } catch (Exception e) {
                }
                themeInfo.downurl = JsonParseUtil.getString(obj, "downurl");
                themeInfo.title = JsonParseUtil.getString(obj, "title");
                themeInfo.version = JsonParseUtil.getString(obj, "version");
                themeInfo.id = JsonParseUtil.getInt(obj, "id");
                // Every theme from the server is marked as not the default.
                themeInfo.isDefault = "false";
                themeList.add(themeInfo);
            }
        } catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
        }
        return themeList;
    }

}
