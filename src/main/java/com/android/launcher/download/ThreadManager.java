/*
 * Runs download tasks on one shared pool of three threads, created on first use; further tasks
 * wait in an unbounded queue in arrival order.
 */
package com.android.launcher.download;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 下载线程池
 */
public class ThreadManager {

	/** 同时下载的任务数，其余排队等待 */
	private static final int DOWNLOAD_THREADS = 3;

	private static ThreadPool sDownloadPool;

	public static synchronized ThreadPool getDownloadPool() {
		if (sDownloadPool == null) {
			sDownloadPool = new ThreadPool(DOWNLOAD_THREADS);
		}
		return sDownloadPool;
	}

	public static class ThreadPool {
		private final ThreadPoolExecutor mExecutor;

		ThreadPool(int threads) {
			// Core and maximum sizes are equal and the queue is unbounded, so the pool never
			// exceeds threads; idle threads end after 30 seconds.
			mExecutor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
			mExecutor.allowCoreThreadTimeOut(true);
		}

		public void execute(Runnable task) {
			mExecutor.execute(task);
		}

		/**
		 * 取消排队中的任务；已在运行的任务需自己停止
		 */
		public void cancel(Runnable task) {
			// Only a task still queued, passed as the same Runnable instance, is removed.
			mExecutor.remove(task);
		}
	}
}
