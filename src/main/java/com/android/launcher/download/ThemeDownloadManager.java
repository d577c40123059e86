/*
 * Keeps one shared registry of theme downloads keyed by theme id, runs each download as a
 * DownloadTask on the shared download pool, and reports state and progress changes to registered
 * observers. download moves an entry to waiting, records it as unfinished in ThemeDB and starts a
 * task. The task streams the HTTP body to the entry's path, resuming from the file's length when
 * some bytes were already saved. At end of stream it checks the file as an installable package
 * before marking it downloaded or failed. pause only changes the state; the running task notices
 * it and waits on the info object until continueTask or stopTask wakes it. Caller threads and pool
 * threads share mDownloadMap and mTaskMap, so both are concurrent maps.
 */
package com.android.launcher.download;

import android.net.Uri;
import android.text.TextUtils;

import com.android.launcher.LauncherApplication;
import com.android.launcher.bean.ThemeDownloadInfo;
import com.android.launcher.bean.ThemeInfo;
import com.android.launcher.db.ThemeDB;
import com.android.launcher.log.StatisticsUtil;
import com.android.launcher.util.PackageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThemeDownloadManager {
    /** 未下载 */
    public static final int STATE_NONE = 0;
    /** 等待下载 */
    public static final int STATE_WAITING = 1;
    /** 正在下载 */
    public static final int STATE_DOWNLOADING = 2;
    /** 暂停下载 */
    public static final int STATE_PAUSED = 3;
    /** 下载完成 */
    public static final int STATE_DOWNLOADED = 4;
    /** 下载失败 */
    public static final int STATE_ERROR = 5;

    /**
     * Every known download info by theme id. It is seeded at construction with the unfinished
     * records from ThemeDB, and addDownloadInfo never replaces an existing entry.
     */
    private Map<Integer, ThemeDownloadInfo> mDownloadMap = new ConcurrentHashMap<Integer, ThemeDownloadInfo>();
    private List<DownloadObserver> mObservers = new ArrayList<DownloadObserver>();
    /**
     * Live task per theme id. An entry is removed when its task stops, fails, completes or pauses
     * after an exception, so download restarts a paused entry that has no task with a new task,
     * which then resumes from the saved file.
     */
    private Map<Integer, DownloadTask> mTaskMap = new ConcurrentHashMap<Integer, DownloadTask>();

    private static ThemeDownloadManager instance;

    /**
     * Reloads paused downloads left over from an earlier run. They keep their current size, so the
     * next run can resume with a Range request.
     */
    private ThemeDownloadManager() {
        // 上次未完成的下载（暂停状态），继续时从已下载的位置开始
        for (ThemeDownloadInfo info : ThemeDB.getInstance().queryAllThemeUnfinished()) {
            addDownloadInfo(info);
        }
    }

    /**
     * Synchronized on the class, so two first callers cannot build two registries.
     */
    public synchronized static ThemeDownloadManager getInstance() {
        if (instance == null) {
            instance = new ThemeDownloadManager();
        }
        return instance;
    }

    /**
     * Returns the live map itself, so callers see the shared state and can alter it.
     */
    public Map<Integer, ThemeDownloadInfo> getDownloadMap() {
        return mDownloadMap;
    }

    /**
     * The first entry stored for an id wins; later infos with the same id are ignored.
     */
    public void addDownloadInfo(ThemeDownloadInfo info) {
        ThemeDownloadInfo downloadInfo = mDownloadMap.get(info.getId());
        if (downloadInfo == null) {
            mDownloadMap.put(info.getId(), info);
        }
    }

    /**
     * 注册
     */
    public void registerObserver(DownloadObserver observer) {
        // Guards the list because the notify methods iterate it from pool threads; duplicate
        // observers are refused.
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    /**
     * 取消注册
     */
    public void unRegisterObserver(DownloadObserver observer) {
        synchronized (mObservers) {
            if (mObservers.contains(observer)) {
                mObservers.remove(observer);
            }
        }
    }

    /**
     * 当下载状态改变时被调用
     *
     * @param info
     */
    public void notifyDownloadStateChanged(ThemeDownloadInfo info) {
        // Observers are called on whichever thread changed the state, often a download pool
        // thread, while the observers lock is held.
        synchronized (mObservers) {
            for (DownloadObserver observer : mObservers) {
                observer.onDownloadStateChanged(info);
            }
        }
    }

    /**
     * 当下载进度改变时被调用
     */
    public void notifyDownloadProgressed(ThemeDownloadInfo info) {
        synchronized (mObservers) {
            for (DownloadObserver observer : mObservers) {
                observer.onDownloadProgressed(info);
            }
        }
    }

    /**
     * Creates the info from the ThemeInfo on first use. A paused entry whose task still exists is
     * woken in place. An entry in the none, paused or error state gets a fresh task. Waiting,
     * downloading or downloaded entries are left alone, so repeated calls do not start duplicates.
     */
    public synchronized void download(ThemeInfo appInfo) {
        ThemeDownloadInfo info = mDownloadMap.get(appInfo.id);
        if (info == null) {
            info = ThemeDownloadInfo.clone(appInfo);
            mDownloadMap.put(appInfo.id, info);
        }

        DownloadTask ctask = mTaskMap.get(info.getId());
        if (ctask != null && info.getDownloadState() == STATE_PAUSED) {
            ctask.continueTask();
        } else if (info.getDownloadState() == STATE_NONE
                || info.getDownloadState() == STATE_PAUSED
                || info.getDownloadState() == STATE_ERROR) {
            //等待下载
            info.setDownloadState(STATE_WAITING);
            notifyDownloadStateChanged(info);

            DownloadTask task = new DownloadTask(info);
            // Replaces any older task for the id, so stopDownload and the task's own cleanup act
            // on the new one.
            mTaskMap.remove(info.getId());
            mTaskMap.put(info.getId(), task);

            //先删除相同的已下载完成记录
            ThemeDB.getInstance().deleteThemeFinished(info.getAppName());
            ThreadManager.getDownloadPool().execute(task);

            // Rewrites the unfinished record from the current info, so a restart of the app can
            // reload this download.
            ThemeDB.getInstance().deleteThemeUnfinished(info.getAppName());
            ThemeDB.getInstance().insertThemeUnfinished(info);
            StatisticsUtil.getInstance(LauncherApplication.getInstance()).addDownloadThemeLog(info.getId());
        }

    }

    /**
     * Only sets the paused state. The running task sees it at the top of its read loop and blocks
     * in info.wait() until continueTask or stopTask calls notifyAll. The task stays in mTaskMap.
     */
    public synchronized void pause(ThemeInfo appInfo) {
        ThemeDownloadInfo info = mDownloadMap.get(appInfo.id);
        if (info != null) {
            info.setDownloadState(STATE_PAUSED);
            notifyDownloadStateChanged(info);
        }

    }

    /**
     * Stops and removes the task first so no further bytes are appended. Then it resets the entry
     * to none with a zero size and deletes the partial file; the info itself stays in
     * mDownloadMap.
     */
    public synchronized void cancel(ThemeInfo appInfo) {
        stopDownload(appInfo);
        ThemeDownloadInfo info = mDownloadMap.get(appInfo.id);
        if (info != null) {
            info.setDownloadState(STATE_NONE);
            notifyDownloadStateChanged(info);
            info.setCurrentSize(0);
            File file = new File(info.getPath());
            file.delete();
        }

    }

    /**
     * stopTask sets the stop flag and wakes the task if it is waiting while paused, so its loop
     * can end.
     */
    private synchronized void stopDownload(ThemeInfo appInfo) {
        DownloadTask task = mTaskMap.remove(appInfo.id);
        if (task != null) {
            task.stopTask();
            ThreadManager.getDownloadPool().cancel(task);
        }
    }

    /**
     * Returns null and drops the entry when no file exists at the entry's path. An entry whose
     * file has not been created yet, such as one still waiting, is dropped too.
     */
    public synchronized ThemeDownloadInfo getDownloadInfo(int id) {
        ThemeDownloadInfo tInfo = mDownloadMap.get(id);
        if (tInfo != null) {
            File file = new File(tInfo.getPath());
            if (!file.exists()) {
                mDownloadMap.remove(id); //清理数据
                tInfo = null;
            }
        }
        return tInfo;
    }

    public interface DownloadObserver {
        /**
         * 当下载状态改变时被调用
         *
         * @param info
         */
        void onDownloadStateChanged(ThemeDownloadInfo info);

        /**
         * 当下载进度改变时被调用
         */
        void onDownloadProgressed(ThemeDownloadInfo info);
    }

    /**
     * One download run for one info. The stop flag and the info's state are its only controls, and
     * the info object is also the monitor it waits on while paused.
     */
    public class DownloadTask implements Runnable {
        private ThemeDownloadInfo info;
        /**
         * Set from another thread by stopTask and checked on each pass of the read loop.
         */
        private boolean isStop = false;

        public DownloadTask(ThemeDownloadInfo info) {
            this.info = info;
        }

        public void stopTask() {
            isStop = true;
            synchronized (info) {
                info.notifyAll();
            }
        }

        /**
         * Sets the downloading state before waking the task, so the woken loop does not find the
         * paused state again and wait once more.
         */
        public void continueTask() {
            info.setDownloadState(STATE_DOWNLOADING);
            notifyDownloadStateChanged(info);
            // wait状态中断
            synchronized (info) {
                info.notifyAll();
            }

        }

        @Override
        public void run() {
            // Overwrites any state set while the task sat in the pool, such as a pause made while
            // it was waiting.
            info.setDownloadState(STATE_DOWNLOADING);
            notifyDownloadStateChanged(info);
            URL url;
            File file = new File(info.getPath());
            InputStream stream = null;
            FileOutputStream fos = null;
            try {
                url = new URL(info.getUrl());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Connection", "Keep-Alive");

                //断点续传,需要判断
                long tSize = 0;
                double oldCompleted = 0;
                // A task stopped before it ran returns here without touching the file.
                if (!isStop && info.getDownloadState() == STATE_DOWNLOADING) {
                    // Resumes only when some bytes were counted and the file still exists. For
                    // example, 40960 bytes on disk sends Range bytes=40960- and resets currentSize
                    // to 40960. Otherwise any stale file is deleted and counting starts at zero.
                    if (info.getCurrentSize() != 0 && file.exists()) {
                        tSize = file.length();
                        conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
                        info.setCurrentSize(tSize);
                    } else {
                        info.setCurrentSize(0);
                        file.delete();
                    }

                    // getInputStream opens the connection; a network or HTTP failure throws and
                    // ends in the catch below as a pause.
                    stream = conn.getInputStream();
                    if (stream == null) {
                        info.setDownloadState(STATE_ERROR);
                        notifyDownloadStateChanged(info);
                        mTaskMap.remove(info.getId());
                        return;
                    }

                    // Takes the total size from the response only when it is still unknown;
                    // getContentLength gives -1 when the server sends no length.
                    if (info.getAppSize() == 0) {
                        info.setAppSize(conn.getContentLength());
                    }

                    try {
                        // Append mode, so a resumed download continues the existing file.
                        fos = new FileOutputStream(file, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A busy storage device marks the sdcard unavailable and leaves the
                        // download paused for a later retry.
                        if (e.getMessage().contains("open failed: EBUSY (Device or resource busy)")) {
                            LauncherApplication.getInstance().setSdcardAvailable(false);
                            info.setDownloadState(STATE_PAUSED);
                            notifyDownloadStateChanged(info);
                            mTaskMap.remove(info.getId());
                            return;
                        }
                    }

                    // Reads in chunks of 1024 * 100 = 102400 bytes.
                    byte[] buffer = new byte[1024 * 100];
                    int numRead = 0;
                    boolean isDone = true;
                    while (!isStop && isDone) {
                        // Checked before each read, so a pause takes effect after the current
                        // chunk. wait releases the info monitor until continueTask or stopTask
                        // calls notifyAll.
                        synchronized (info) {
                            if (info.getDownloadState() == STATE_PAUSED) {
                                try {
                                    info.wait();
                                } catch (Exception e) {

                                }
                            }
                        }
                        // After waking, a stop exits without reading more.
                        if (isStop) {
                            break;
                        }

                        if ((numRead = stream.read(buffer)) > 0) {
                            fos.write(buffer, 0, numRead);
                            fos.flush();
                            info.setCurrentSize(info.getCurrentSize() + numRead);
                            tSize += numRead;
                            // Percent of the whole file, including resumed bytes; 3,000,000 of
                            // 10,000,000 bytes gives 30.
                            double completed = (tSize * 100f / info.getAppSize());
                            // Reports progress only in steps of at least 5 points: after reporting
                            // 30, the next report comes at 35 or more.
                            if (oldCompleted + 5 <= completed) {
                                oldCompleted = completed;
                                notifyDownloadProgressed(info);
                            }
                            // Updates the unfinished record after every chunk, so a restart
                            // resumes near the last written byte.
                            ThemeDB.getInstance().updateThemeUnfinished(info);
                        } else {
                            // read returns -1 at end of stream. The file is then accepted only if
                            // checkDownloadFile finds a package in it.
                            isDone = false;
                            if (checkDownloadFile(info.getPath())) {
                                info.setDownloadState(STATE_DOWNLOADED);
                                notifyDownloadStateChanged(info);

                                ThemeDB.getInstance().insertThemeFinished(info);
                                ThemeDB.getInstance().deleteThemeUnfinished(info.getAppName());
                            } else {
                                info.setDownloadState(STATE_ERROR);
                                notifyDownloadStateChanged(info);
                                // The rejected file is deleted, so the next download starts from
                                // zero.
                                file.delete();
                                ThemeDB.getInstance().deleteThemeUnfinished(info.getAppName());
                            }

                            break;
                        }
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
                System.out.println("下载异常");
                e.printStackTrace();
                // Any exception, including timeouts and I/O errors, leaves the download paused
                // rather than failed. The task is dropped, so download later starts a new one that
                // resumes from the file.
                info.setDownloadState(STATE_PAUSED);
                notifyDownloadStateChanged(info);
                mTaskMap.remove(info.getId());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // 异常也移除
            if (isStop || info.getDownloadState() == STATE_ERROR || info.getDownloadState() == STATE_DOWNLOADED) {
                // Early returns inside the try skip this check, which is why those that clean up
                // remove the task themselves.
                mTaskMap.remove(info.getId());
            }
        }

    }

    /**
     * 检查下载的文件是否有效
     *
     * @param downloadFile 下载的文件
     * @return 是否有效
     */
    private boolean checkDownloadFile(String downloadFile) {
        // Valid means PackageUtil can read a non-empty package name from the file at that path.
        boolean result = false;
        PackageUtil.AppSnippet sAppSnippet = PackageUtil.getAppSnippet(LauncherApplication.getInstance(), Uri.parse(downloadFile));
        if (null != sAppSnippet && !TextUtils.isEmpty(sAppSnippet.packageName)) {
            result = true;
        }
        return result;
    }

}
