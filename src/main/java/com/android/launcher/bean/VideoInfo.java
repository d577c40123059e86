/*
 * Wraps a video ad response: parseJSON takes the status from key "a" and hands the object under
 * "b" to VideoItemInfo.parseJson for the item list.
 */
package com.android.launcher.bean;

import com.android.launcher.util.JsonParseUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfo implements Serializable {
    public String status;
    public ArrayList<VideoItemInfo> data;

    public ArrayList<VideoItemInfo> getData() {
        return data;
    }

    public void setData(ArrayList<VideoItemInfo> data) {
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public static VideoInfo parseJSON(JSONObject json) {
        VideoInfo info = new VideoInfo();
        try {
            info.setStatus(JsonParseUtil.getString(json, "a"));
            // getJSONObject throws when "b" is missing or not an object; the catch then leaves
            // data null while status is already set.
            ArrayList<VideoItemInfo> data = VideoItemInfo
                    .parseJson(json.getJSONObject("b"));
            info.setData(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A non-null VideoInfo is returned even when parsing failed.
        return info;

    }

}
