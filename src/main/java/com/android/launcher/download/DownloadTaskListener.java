/*
 * Callbacks for a download run: connection start and end (end carries a DownloadException), the
 * start, progress and end of each task, completion of the whole run with a success flag, and
 * requests to refresh the UI.
 */
package com.android.launcher.download;

public interface DownloadTaskListener {
	public void downloadStarted(DownloadTask task, int finished, int all, long size);

	public void downloadProgress(DownloadTask task, int finished, int all, long progress, long totalsize);

	public void downloadEnded(DownloadTask task, int all, int itemCount);

	public void refreshUI();

	/**
	 * @param e
	 *            异常类型
	 */
	public void endConnecting(DownloadTask task, int finished, int all, DownloadException e);

	public void startConnecting(DownloadTask task, int finished, int all);

	public void downloadTaskDone(int all, int itemCount, boolean sucess);
}
