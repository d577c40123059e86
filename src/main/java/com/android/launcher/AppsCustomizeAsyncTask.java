/*
 * Runs the two callbacks stored in one AsyncTaskPageData: doInBackgroundCallback on the worker
 * thread, then postExecuteCallback on the main thread with the same object. It also carries the
 * page index and data type for those callbacks. The priority set here is applied only when
 * syncThreadPriority runs, and then to the calling thread.
 */
package com.android.launcher;

import android.os.AsyncTask;
import android.os.Process;

class AppsCustomizeAsyncTask extends AsyncTask<AsyncTaskPageData, Void, AsyncTaskPageData> {
    int page;
    int threadPriority;
    AsyncTaskPageData.Type dataType;

    AppsCustomizeAsyncTask(int p, AsyncTaskPageData.Type ty) {
        this.page = p;
        this.threadPriority = Process.THREAD_PRIORITY_DEFAULT;
        this.dataType = ty;
    }

    @Override
    protected AsyncTaskPageData doInBackground(AsyncTaskPageData... args) {
        // Expects exactly one page-data argument; with any other count no callback runs and null
        // is returned.
        if (args.length != 1) {
            return null;
        }

        args[0].doInBackgroundCallback.run(this, args[0]);
        return args[0];
    }

    @Override
    protected void onPostExecute(AsyncTaskPageData result) {
        result.postExecuteCallback.run(this, result);
    }

    void setThreadPriority(int p) {
        threadPriority = p;
    }
    /**
     * Process.setThreadPriority with one argument changes the calling thread, so this must be
     * called from inside the worker.
     */
    void syncThreadPriority() {
        Process.setThreadPriority(threadPriority);
    }
}
