/*
 * One ad entry shown with a video: download link, description, image, package, title and video
 * link. parseJson builds the entries from the "bk" array, whose items use short keys. The getters
 * for apkurl, packageName and url trim surrounding whitespace; the others return the stored value
 * as is. toString prints the raw untrimmed fields.
 */
package com.android.launcher.bean;

import com.android.launcher.util.JsonParseUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoItemInfo implements Serializable {
    private String apkurl;// 广告的下载链接
    private String descript;// 广告描述信息
    private String imageurl;// 广告图片链接
    private String packageName;// 包名
    private String title;// 广告标题
    private String url;// 视频链接

    public String getApkurl() {
        // Trims on every read, so " abc " comes back as "abc", and null stays null.
        if (apkurl != null)
            return apkurl.trim();
        return apkurl;
    }

    public void setApkurl(String apkurl) {
        this.apkurl = apkurl;
    }

    public String getDescript() {
        return descript;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getPackageName() {
        // Trimmed on read like apkurl, so stored padding never reaches package lookups.
        if (packageName != null)
            return packageName.trim();

        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        // Trimmed on read; setUrl stores the value untouched.
        if (url != null)
            return url.trim();
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Keys map as aa to apkurl, bv to descript, ax to imageurl, q to packageName, k to title and
     * au to url. The list is never null. A JSONException stops the loop but keeps the entries
     * already added.
     */
    public static ArrayList<VideoItemInfo> parseJson(JSONObject json) {
        ArrayList<VideoItemInfo> data = new ArrayList<VideoItemInfo>();
        try {
            JSONArray jsonData = JsonParseUtil.getJsonArray(json, "bk");
            for (int i = 0; i < jsonData.length(); i++) {
                VideoItemInfo info = new VideoItemInfo();
                JSONObject job = jsonData.getJSONObject(i);
                info.setApkurl(JsonParseUtil.getString(job, "aa"));
                info.setDescript(JsonParseUtil.getString(job, "bv"));
                info.setImageurl(JsonParseUtil.getString(job, "ax"));
                info.setPackageName(JsonParseUtil.getString(job, "q"));
                info.setTitle(JsonParseUtil.getString(job, "k"));
                info.setUrl(JsonParseUtil.getString(job, "au"));

                data.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

	@Override
	public String toString() {
		// Shows the stored values, so padding that the getters trim still appears here.
		return "VideoItemInfo [apkurl=" + apkurl + ", descript=" + descript
				+ ", imageurl=" + imageurl + ", packageName=" + packageName
				+ ", title=" + title + ", url=" + url + "]";
	}

}
