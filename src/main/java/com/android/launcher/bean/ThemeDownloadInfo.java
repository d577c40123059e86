/*
 * Carries the state of one theme download. The id, name, version, url and path are copied from a
 * ThemeInfo by clone. The total and received byte counts and the state code are updated through
 * setters as the download runs, and getProgress derives a fraction from the two counts.
 */
package com.android.launcher.bean;

/**
 * 主题下载信息，状态见ThemeDownloadManager.STATE_*
 */
public class ThemeDownloadInfo {

	private int id;
	/** 主题名，也是下载文件名 */
	private String appName;
	private long appSize;
	private long currentSize;
	private String version;
	private String url;
	private String path;
	private int downloadState;

	/**
	 * A new download of the theme: its size is learnt when the download starts.
	 */
	public static ThemeDownloadInfo clone(ThemeInfo info) {
		ThemeDownloadInfo downloadInfo = new ThemeDownloadInfo();
		downloadInfo.id = info.id;
		downloadInfo.appName = info.title;
		downloadInfo.version = info.version;
		downloadInfo.url = info.downurl;
		downloadInfo.path = info.path;
		// appSize, currentSize and downloadState stay 0 until their setters are called.
		return downloadInfo;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public long getAppSize() {
		return appSize;
	}

	public void setAppSize(long appSize) {
		this.appSize = appSize;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	/**
	 * @return 下载进度0~1，大小未知时为0
	 */
	public float getProgress() {
		// The float cast avoids long division: 500 of 2000 bytes gives 0.25 rather than 0.
		return appSize <= 0 ? 0 : currentSize / (float) appSize;
	}
}
