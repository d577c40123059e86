package com.android.launcher.bean;

/**
 * A song from the device's media store.
 */
public class Music {

	private final String title;
	private final String singer;
	/** File path of the song. */
	private final String path;

	/**
	 * Values are fixed at construction and not checked, so any may be null.
	 */
	public Music(String title, String singer, String path) {
		this.title = title;
		this.singer = singer;
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public String getSinger() {
		return singer;
	}

	public String getPath() {
		return path;
	}
}
