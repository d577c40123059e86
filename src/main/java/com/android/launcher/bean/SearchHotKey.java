/*
 * Holds one search hot word and its url, both fixed at construction.
 */
package com.android.launcher.bean;

/**
 * 搜索热词
 */
public class SearchHotKey {

	private final String mWord;
	private final String mUrl;

	public SearchHotKey(String word, String url) {
		mWord = word;
		mUrl = url;
	}

	public String getWord() {
		return mWord;
	}

	public String getUrl() {
		return mUrl;
	}
}
