/*
 * Turns the "data" array of a search response into SearchApp items, each tagged with this object's
 * type.
 */
package com.android.launcher.bean;

import com.android.launcher.util.JsonParseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAppData {
    /**
     * 类型
     */
    public int type;

    public ArrayList<SearchApp> searchAppList;

    /**
     * Set type before calling, since it is copied into every item. If "data" is missing or empty,
     * searchAppList is left untouched rather than made empty. A JSONException keeps the items
     * added before it.
     */
    public void parseJson(JSONObject json) {
        try {
            JSONArray jsonData = JsonParseUtil.getJsonArray(json, "data");
            if (jsonData != null && jsonData.length() > 0) {
                searchAppList = new ArrayList<SearchApp>();
                for (int i = 0; i < jsonData.length(); i++) {
                    JSONObject job = jsonData.getJSONObject(i);
                    SearchApp searchApp = SearchApp.parseJson(job, type);
                    searchAppList.add(searchApp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
