/*
 * Callback given the running task and the page data it processes.
 */
package com.android.launcher;

interface AsyncTaskCallback {
    void run(AppsCustomizeAsyncTask task, AsyncTaskPageData data);
}
