/*
 * Stand-in for the Umeng update SDK: the listener UmengUpdateAgent.startDownload reports to.
 */
package com.umeng.update;

public interface UmengDownloadListener {

	/** Called on the main thread before the first byte. */
	void OnDownloadStart();

	/** Called on the main thread each time the downloaded percentage changes. */
	void OnDownloadUpdate(int percent);

	/** Called on the main thread: result 1 with the file's path on success, 0 with null otherwise. */
	void OnDownloadEnd(int result, String path);
}
