package com.android.launcher;

/**
 * One page's load for AppsCustomizeAsyncTask: what runs off the main thread, and what runs on it
 * after.
 */
class AsyncTaskPageData {
	/** What kind of page data a task loads. */
	enum Type {
	}

	/**
	 * Runs first; postExecuteCallback follows once it has finished.
	 */
	AsyncTaskCallback doInBackgroundCallback;
	AsyncTaskCallback postExecuteCallback;
}
