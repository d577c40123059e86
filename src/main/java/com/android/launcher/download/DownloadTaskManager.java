package com.android.launcher.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.launcher.LauncherApplication;
import com.android.launcher.net.ConnectionListener;
import com.android.launcher.net.MyHttpClient;
import com.android.launcher.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives the app (apk) downloads kept in the download table. Transfers run on ThreadManager's
 * download pool, a few at a time; listener events are posted to the main thread in the order they
 * happen, so DownloadUtil's map is only touched there.
 * <p>
 * Events per task: startConnecting, downloadStarted, downloadProgress..., then on finish
 * downloadEnded and endConnecting(null), on failure, pause or delete endConnecting(exception).
 * downloadTaskDone follows once no task of the batch is left.
 */
public class DownloadTaskManager {

	private static DownloadTaskManager sInstance;

	private final Context mContext;
	private final MyHttpClient mHttpClient = new MyHttpClient();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<DownloadTaskListener> mListeners = new CopyOnWriteArrayList<DownloadTaskListener>();
	/** Queued or running downloads by url, guarded by this */
	private final HashMap<String, Runner> mRunners = new HashMap<String, Runner>();
	/** The current batch: tasks queued, tasks ended, tasks finished, whether one failed */
	private int mAll;
	private int mEnded;
	private int mSucceeded;
	private boolean mFailed;

	private DownloadTaskManager() {
		mContext = LauncherApplication.getInstance().getApplicationContext();
	}

	public static synchronized DownloadTaskManager getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadTaskManager();
		}
		return sInstance;
	}

	public void addListener(DownloadTaskListener listener) {
		// A listener added twice still gets each event only once.
		mListeners.addIfAbsent(listener);
	}

	public void removeListener(DownloadTaskListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Starts the tasks waiting in the download table (wait, retry or ongoing, e.g. left over from
	 * an earlier run), from the bytes already on disk.
	 */
	public void startDownloadTask() {
		for (DownloadTask task : DownloadTask.getAllDownloadingTasks()) {
			enqueue(task, true);
		}
	}

	/**
	 * Stores the task and downloads it, going on from the bytes already on disk: a tap on a paused
	 * or failed app adds its task again (DownloadUtil)
	 */
	public void addDownloadTask(DownloadTask task) {
		store(task, true);
	}

	/** Stores the task again and downloads it from the bytes already on disk */
	public void goOnDownloadTask(DownloadTask task) {
		store(task, true);
	}

	public void pauseDownloadTask(DownloadTask task) {
		if (!stop(task.downloadUrl, DownloadTask.STATE_PAUSE)) {
			// not queued or running: only the stored state changes
			task.updateState(mContext, DownloadTask.STATE_PAUSE);
		}
	}

	/** Cancels the task, removes its row and its (partial) file */
	public void deleteDownloadTask(DownloadTask task) {
		stop(task.downloadUrl, 0);
		DownloadTask.deleteDownloadTask(mContext, task);
		Util.deleteFile(new File(Util.getDownloadedFilePath(task.downloadUrl)));
	}

	/** Pauses the running tasks and the ones waiting in the table */
	public void pauseAllTasks() {
		for (DownloadTask task : DownloadTask.getAllDownloadingTasks()) {
			pauseDownloadTask(task);
		}
	}

	/** Goes on with every unfinished task, paused and failed ones included */
	public void goonAllTasks() {
		for (DownloadTask task : DownloadTask.getAllAutoUpdateTasks()) {
			enqueue(task, true);
		}
	}

	/**
	 * Without a connection the running tasks stop and every unfinished download is stored as failed
	 * (not paused, which is the user's choice); once connected the failed ones go on.
	 */
	public void onConnectionStateChanged(int state) {
		if (state == ConnectionListener.CONN_NONE) {
			ArrayList<String> urls;
			// The keys are copied under the lock because stop() removes entries. Iterating the
			// live map would throw a ConcurrentModificationException.
			synchronized (this) {
				urls = new ArrayList<String>(mRunners.keySet());
			}
			for (String url : urls) {
				stop(url, DownloadTask.STATE_FAIL);
			}
			DownloadTask.pauseAllDownloadingTasks();
		} else {
			for (DownloadTask task : DownloadTask.getAllFailedTasks()) {
				enqueue(task, true);
			}
		}
	}

	private void store(DownloadTask task, boolean resume) {
		synchronized (this) {
			// A url that is already queued or running is not stored again, so its row and state
			// stay as they are.
			if (mRunners.containsKey(task.downloadUrl)) {
				return;
			}
		}
		task.state = DownloadTask.STATE_WAIT;
		DownloadTask.addDownloadTask(mContext, task);
		// the row id names the task's notification; it is not parcelled
		DownloadTask row = DownloadTask.getDownloadTaskWithUrl(mContext, task.type, task.downloadUrl);
		if (row != null) {
			task.mId = row.mId;
		}
		enqueue(task, resume);
	}

	private void enqueue(DownloadTask task, boolean resume) {
		Runner runner;
		synchronized (this) {
			// This check is repeated here because startDownloadTask and goonAllTasks enter without
			// store(). One runner per url, and mAll counts it once.
			if (mRunners.containsKey(task.downloadUrl)) {
				return;
			}
			runner = new Runner(task, resume);
			mRunners.put(task.downloadUrl, runner);
			mAll++;
		}
		// Runs outside the lock. The runner checks mStopped under the lock before it opens a
		// connection.
		ThreadManager.getDownloadPool().execute(runner);
	}

	/**
	 * Cancels the queued or running download of the url, stores state (nothing for 0) and ends it
	 * with a cancel exception. Returns false if there is no such download.
	 */
	private boolean stop(String url, int state) {
		Runner runner;
		synchronized (this) {
			// The entry is removed first, so the runner's own end in run() neither removes it nor
			// fires events again.
			runner = mRunners.remove(url);
			if (runner == null) {
				return false;
			}
			// mStopped is set under the same lock that run() takes before it creates the
			// downloader. So the runner either never connects, or its downloader is cancelled
			// here.
			runner.mStopped = true;
			runner.mStopState = state;
			if (runner.mDownloader != null) {
				runner.mDownloader.cancel();
			}
		}
		// This only drops a runner still waiting in the pool queue. A running one notices
		// mStopped.
		ThreadManager.getDownloadPool().cancel(runner);
		// Delete passes 0 and stores nothing here, because its row is removed right after.
		if (state > 0) {
			runner.mTask.updateState(mContext, state);
		}
		// Example: with 40960 bytes on disk, the exception reports 40960, and a later resume
		// starts there.
		long partial = new File(Util.getDownloadedFilePath(url)).length();
		// Error code 1 means cancel.
		ended(runner.mTask, new DownloadException("Download cancelled", partial, 1));
		return true;
	}

	/** Fires the end events of a task that left mRunners; e is null when it finished */
	private void ended(final DownloadTask task, final DownloadException e) {
		final int all, ended, succeeded;
		final boolean done, failed;
		synchronized (this) {
			mEnded++;
			if (e == null) {
				mSucceeded++;
			} else if (task.state == DownloadTask.STATE_FAIL) {
				mFailed = true;
			}
			all = mAll;
			ended = mEnded;
			succeeded = mSucceeded;
			failed = mFailed;
			// Example: 3 queued, 2 finished and 1 failed gives downloadTaskDone(3, 2, false) after
			// the last one ends. Resetting here makes the next enqueue start a new batch.
			done = mRunners.isEmpty();
			if (done) {
				mAll = mEnded = mSucceeded = 0;
				mFailed = false;
			}
		}
		mMainHandler.post(new Event() {
			@Override
			void fire(DownloadTaskListener listener) {
				// On success, downloadEnded comes before endConnecting(null).
				if (e == null) {
					listener.downloadEnded(task, all, ended);
				}
				listener.endConnecting(task, ended, all, e);
				if (done) {
					listener.downloadTaskDone(all, succeeded, !failed);
				}
			}
		});
	}

	/** An event posted to the main thread, handed to each listener in turn */
	private abstract class Event implements Runnable {
		@Override
		public void run() {
			// The list is copy-on-write. A listener that is added or removed during an event does
			// not change this loop.
			for (DownloadTaskListener listener : mListeners) {
				fire(listener);
			}
		}

		abstract void fire(DownloadTaskListener listener);
	}

	/** One download, run on the pool; once stopped it ends quietly since stop() fired its events */
	private class Runner implements Runnable, HttpDownloader.DownloadListener {
		final DownloadTask mTask;
		final boolean mResume;
		/** Set before the transfer, guarded by the manager */
		HttpDownloader mDownloader;
		/**
		 * Volatile because the downloader callbacks read it on the pool thread without the lock.
		 */
		volatile boolean mStopped;
		int mStopState;

		Runner(DownloadTask task, boolean resume) {
			mTask = task;
			mResume = resume;
		}

		@Override
		public void run() {
			File file = new File(Util.getDownloadedFilePath(mTask.downloadUrl));
			// Without resume, the offset is 0 and the file is opened without append, so it is
			// truncated.
			long offset = mResume ? file.length() : 0;
			final int ended, all;
			synchronized (DownloadTaskManager.this) {
				// Stopped after the pool picked it up but before it ran. stop() already fired the
				// end events.
				if (mStopped) {
					return;
				}
				mDownloader = new HttpDownloader(mTask, mHttpClient, mHttpClient.createHttpGet(mTask.downloadUrl), this);
				ended = mEnded;
				all = mAll;
			}
			mTask.currDownloadSize = offset;
			mTask.updateState(mContext, DownloadTask.STATE_ONGOING);
			mMainHandler.post(new Event() {
				@Override
				void fire(DownloadTaskListener listener) {
					listener.startConnecting(mTask, ended, all);
				}
			});
			DownloadException error = null;
			try {
				file.getParentFile().mkdirs();
				// one attempt: a failed task goes on later from the bytes on disk
				mTask.currDownloadSize = mDownloader.download(new FileOutputStream(file, offset > 0), offset);
			} catch (DownloadException e) {
				error = e;
			} catch (Exception e) {
				// e.g. the server refused to resume or the file could not be opened
				error = new DownloadException(e.toString(), file.length());
			}
			synchronized (DownloadTaskManager.this) {
				if (mStopped) {
					// put back the stopped state the downloader may have overwritten with ongoing
					if (mStopState > 0 && !mRunners.containsKey(mTask.downloadUrl)) {
						mTask.updateState(mContext, mStopState);
					}
					return;
				}
				// Removed before ended(), so ended() sees an empty map when this was the last
				// task.
				mRunners.remove(mTask.downloadUrl);
			}
			mTask.updateState(mContext, error == null ? DownloadTask.STATE_FINISH : DownloadTask.STATE_FAIL);
			ended(mTask, error);
		}

		@Override
		public void downloadStarted(DownloadTask task, final long totalLength) {
			// a stop that came before the request started is not seen by the downloader
			if (mStopped) {
				mDownloader.cancel();
				return;
			}
			final int ended = mEnded, all = mAll;
			mMainHandler.post(new Event() {
				@Override
				void fire(DownloadTaskListener listener) {
					listener.downloadStarted(mTask, ended, all, totalLength);
				}
			});
		}

		@Override
		public void downloadProgress(DownloadTask task, final long currentLength, final long totalLength) {
			if (mStopped) {
				mDownloader.cancel();
				return;
			}
			mTask.currDownloadSize = currentLength;
			final int ended = mEnded, all = mAll;
			mMainHandler.post(new Event() {
				@Override
				void fire(DownloadTaskListener listener) {
					listener.downloadProgress(mTask, ended, all, currentLength, totalLength);
				}
			});
		}

		@Override
		public void downloadEnded(DownloadTask task) {
			// handled once download() returns, which also covers a file that was already complete
		}
	}
}
