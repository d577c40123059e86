/*
 * One app from a search result, built from a JSON object by parseJson. Two results count as equal
 * when they share a non-null package name.
 */
package com.android.launcher.bean;

import com.android.launcher.util.JsonParseUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class SearchApp implements Serializable {
    /**
     * 类型(可能多余)，网络，热门应用，Uri图标应用，桌面直接插入的内容
     */
    public int type;

    /**
     * 下载地址
     */
    public String apkurl;
    public String iconurl;
    public String pkgname;
    public String size;// 大小
    public String title; // 标题

    /**
     * type comes from the caller, not the JSON; size stays a raw string.
     */
    public static SearchApp parseJson(JSONObject json, int type) {
        SearchApp searchApp = new SearchApp();
        searchApp.type = type;
        searchApp.apkurl = JsonParseUtil.getString(json, "url");
        searchApp.iconurl = JsonParseUtil.getString(json, "iconurl");
        searchApp.pkgname = JsonParseUtil.getString(json, "packname");
        searchApp.size = JsonParseUtil.getString(json, "size");
        searchApp.title = JsonParseUtil.getString(json, "title");
        return searchApp;
    }
    
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		 if (!(o instanceof SearchApp)) {
			return false;
		}
		SearchApp app = (SearchApp) o;
		// Two apps with null pkgname are unequal even if every other field matches.
		return pkgname != null && pkgname.equals(app.pkgname);
	}
	
	
}
