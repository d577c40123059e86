/*
 * Persists download tasks as rows of a content-provider table and carries them between components
 * as Parcelables. toContentValues and getContent convert between a task and a row. getContent
 * reads columns by position, so its indices must follow the order of CONTENT_PROJECTION. The
 * static helpers insert, update, delete, count and query rows, selecting by type plus download
 * URL, by package, or by comparing the state column with the STATE_ constants. The public static
 * database helpers are static synchronized, so they run one at a time under the class lock, while
 * updateState locks only its own instance.
 */
package com.android.launcher.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.launcher.LauncherApplication;
import com.android.launcher.bean.NetApp;
import com.android.launcher.db.DbProvider;
import com.android.launcher.db.LauncherProvider;
import com.android.launcher.log.Log;
import com.android.launcher.log.StatisticsUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class DownloadTask implements Parcelable {

    private static String TAG = "DownloadTask";

    /**
     * Every insert, update, delete, count and query in this class goes through this URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.obvivio.launcher.settings/download");

    public static final int TYPE_SELF_UPDATE = -1;

    public static final int TYPE_HIDE = -2;

    public static final int TYPE_LAUNCHER = 1;

    public static final int TYPE_PUSH = 2;
    /**
     *  信息流
     */
    public static final int TYPE_INFO_FLOW = 3;

    public static final int TYPE_MIAOZHUANG = 4;

    public static final int TYPE_VIDEO_WIDGET = 5;

    public static final int TYPE_SEARCH = 6;
    /* 本地推荐 */
    public static final int TYPE_LOCAL_RECOMMEND = 7;
    /* 推荐 全屏窗口 */
    public static final int TYPE_FULL_NAV = 8;

    public static final int TYPE_CLEAN_AD = 9;

    public static final int TYPE_SEARCH_APP = 10;
    public static final int TYPE_SEARCH_APP_USE  = 11;
    public static final int TYPE_SEARCH_NEWS = 12;
    public static final int TYPE_SEARCH_VIDEO = 13;
    public static final int TYPE_CLEAN_ACTIVITY_AD = 14;

    public static final int TYPE_INTERSTITIAL_AD = 15;

    public static final int TYPE_RECOMMEND_APP = 16;

    /**
     * State values are ordered on purpose. The queries below use "state < X": below STATE_FAIL
     * matches wait, retry and ongoing (1 to 3); below STATE_PAUSE also matches fail; below
     * STATE_FINISH matches everything except finished rows.
     */
    public static final int STATE_WAIT = 1;

    /**
     * 准备重试
     */
    public static final int STATE_RETRY = 2;

    /**
     * 下载中
     */
    public static final int STATE_ONGOING = 3;

    /**
     * 下载失败
     */
    public static final int STATE_FAIL = 4;
    /**
     * 下载暂停
     */
    public static final int STATE_PAUSE = 5;

    /**
     * 下载完成
     */
    public static final int STATE_FINISH = 6;

    public static final String COLUMN_RECORD_ID = "_id";

    public static final String COLUMN_SERVER_ID = "sId";

    public static final String COLUMN_TYPE = "type";

    public static final String COLUMN_TASK_NAME = "tn";

    public static final String COLUMN_TASK_VERSION_CODE = "tvc";

    public static final String COLUMN_TASK_SIZE = "ts";

    public static final String COLUMN_DOWNLOAD_URL = "du";

    public static final String COLUMN_DOWNLOAD_TIME = "dt";

    public static final String COLUMN_IMAGE_URL = "iu";

    public static final String COLUMN_STATE = "state";

    public static final String COLUMN_PKG = "pkg";

    public static final String COLUMN_MIME_TYPE = "mimeType";

    public static final String COLUMN_MIAOZHUANG = "mz";

    public static final String COLUMN_FROM_ID = "fromId";

    public static final int MIME_TYPE_APK = 0;

    public static final int MIME_TYPE_APK_URL = 1;

    /**
     * Rebuilds a task through the private Parcel constructor, which must read fields in the same
     * order that writeToParcel writes them.
     */
    public static final Parcelable.Creator<DownloadTask> CREATOR = new Parcelable.Creator<DownloadTask>() {
        public DownloadTask createFromParcel(Parcel source) {
            return new DownloadTask(source);
        }

        public DownloadTask[] newArray(int size) {
            return new DownloadTask[size];
        }
    };


    public String sId;// 服务器id
    public String pkg;
    public String title;
    public int versionCode;
    public long taskSize;// 任务大小
    public String downloadUrl;
    public long downloadTime;
    public String imageUrl;
    public long currDownloadSize;
    public int state = STATE_WAIT;
    public boolean isInstalled;
    public int type;
    /**
     * Neither persisted by toContentValues nor written to the Parcel, so it is empty on any task
     * loaded from the table or unparcelled.
     */
    public Drawable iconDrawable;
    /**
     * 0:apk 1:apkurl
     */
    public int mimeType;
    /* 标记是否是秒装 */
    public int miaozhuang;
    public long fromId;

    /**
     * Row id read from the _id column by getContent; toContentValues never writes it, so the
     * provider assigns it.
     */
    public long mId;

    /**
     * Column order here is the contract for getContent's positional reads: index 0 is _id through
     * index 13 fromId.
     */
    private static final String[] CONTENT_PROJECTION = { COLUMN_RECORD_ID, COLUMN_SERVER_ID, COLUMN_TYPE,
            COLUMN_TASK_NAME, COLUMN_TASK_VERSION_CODE, COLUMN_TASK_SIZE, COLUMN_DOWNLOAD_URL, COLUMN_DOWNLOAD_TIME,
            COLUMN_IMAGE_URL, COLUMN_STATE, COLUMN_PKG, COLUMN_MIME_TYPE, COLUMN_MIAOZHUANG, COLUMN_FROM_ID };

    public DownloadTask() {
    }

    /**
     * Reads the same sequence that writeToParcel writes, including the second currDownloadSize and
     * isInstalled values, so both methods must change together.
     */
    private DownloadTask(Parcel in) {
        sId = in.readString();
        pkg = in.readString();
        title = in.readString();
        versionCode = in.readInt();
        taskSize = in.readLong();
        downloadUrl = in.readString();
        downloadTime = in.readLong();
        imageUrl = in.readString();
        currDownloadSize = in.readLong();
        state = in.readInt();
        isInstalled = in.readInt() != 0;
        type = in.readInt();
        mimeType = in.readInt();
        currDownloadSize = in.readLong();
        isInstalled = in.readInt() != 0;
        miaozhuang = in.readInt();
        fromId = in.readLong();
    }

    /**
     * Builds the row values for insert or update. It leaves out _id, currDownloadSize, isInstalled
     * and iconDrawable, so these never reach the table.
     */
    public ContentValues toContentValues() {
        ContentValues sContentValues = new ContentValues();
        sContentValues.put(COLUMN_SERVER_ID, sId);
        sContentValues.put(COLUMN_TYPE, type);
        sContentValues.put(COLUMN_TASK_NAME, title);
        sContentValues.put(COLUMN_TASK_VERSION_CODE, versionCode);
        sContentValues.put(COLUMN_TASK_SIZE, taskSize);
        sContentValues.put(COLUMN_DOWNLOAD_URL, downloadUrl);
        sContentValues.put(COLUMN_DOWNLOAD_TIME, downloadTime);
        sContentValues.put(COLUMN_IMAGE_URL, imageUrl);
        sContentValues.put(COLUMN_STATE, state);
        sContentValues.put(COLUMN_PKG, pkg);
        sContentValues.put(COLUMN_MIME_TYPE, mimeType);
        sContentValues.put(COLUMN_MIAOZHUANG, miaozhuang);
        sContentValues.put(COLUMN_FROM_ID, fromId);
        return sContentValues;
    }

    /**
     * Expects a cursor positioned on a row and projected with CONTENT_PROJECTION; reading column 3
     * as the title relies on that order.
     */
    public static DownloadTask getContent(Cursor cursor) {
        DownloadTask sDownloadTask = new DownloadTask();
        sDownloadTask.mId = cursor.getLong(0);
        sDownloadTask.sId = cursor.getString(1);
        sDownloadTask.type = cursor.getInt(2);
        sDownloadTask.title = cursor.getString(3);
        sDownloadTask.versionCode = cursor.getInt(4);
        sDownloadTask.taskSize = cursor.getLong(5);
        sDownloadTask.downloadUrl = cursor.getString(6);
        sDownloadTask.downloadTime = cursor.getLong(7);
        sDownloadTask.imageUrl = cursor.getString(8);
        sDownloadTask.state = cursor.getInt(9);
        sDownloadTask.pkg = cursor.getString(10);
        sDownloadTask.mimeType = cursor.getInt(11);
        sDownloadTask.miaozhuang = cursor.getInt(12);
        sDownloadTask.fromId = cursor.getLong(13);
        return sDownloadTask;
    }

    public String[] getContentProjection() {
        return CONTENT_PROJECTION;
    }

    /**
     * Treats type plus download URL as the task's identity. A matching row is overwritten with the
     * task and its state reset to STATE_WAIT; otherwise a new row is inserted and a download-start
     * statistic is recorded.
     */
    public static synchronized void addDownloadTask(Context context, DownloadTask task) {
        Cursor cursor = null;
        String selection = COLUMN_TYPE + " = ? and " + COLUMN_DOWNLOAD_URL + " = ? ";
        String[] selectionArgs = {String.valueOf(task.type), task.downloadUrl};
        try {
            cursor = LauncherProvider.query(context, CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                // Set on the passed task itself, so the caller's object also ends up in the wait
                // state.
                task.state = STATE_WAIT;
                DbProvider.closeCursor(cursor);
                LauncherProvider.update(context, CONTENT_URI, task.toContentValues(), selection, selectionArgs);
            } else {
                DbProvider.closeCursor(cursor);
                context.getContentResolver().insert(CONTENT_URI, task.toContentValues());
                StatisticsUtil.getInstance(context).addDownloadStartLog(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DbProvider.closeCursor(cursor);
            // If the query or update throws, the task is inserted anyway and counted as a start,
            // so a failure can add a second row for the same type and URL.
            context.getContentResolver().insert(CONTENT_URI, task.toContentValues());
            StatisticsUtil.getInstance(context).addDownloadStartLog(task);
        } finally {
            DbProvider.closeCursor(cursor);
        }
    }

    /**
     * Matches rows by download URL only, so every row with that URL is updated whatever its type.
     * Besides the state, it refreshes the server id, title, size, version code and image URL.
     */
    public synchronized void updateState(Context context, int state) {
        this.state = state;
        ContentValues sContentValues = new ContentValues();
        sContentValues.put(COLUMN_STATE, state);
        sContentValues.put(COLUMN_SERVER_ID, sId);
        sContentValues.put(COLUMN_TASK_NAME, title);
        sContentValues.put(COLUMN_TASK_SIZE, taskSize);
        sContentValues.put(COLUMN_TASK_VERSION_CODE, versionCode);
        sContentValues.put(COLUMN_IMAGE_URL, imageUrl);
        String selection = DownloadTask.COLUMN_DOWNLOAD_URL + " = ? ";
        String[] selectionArgs = {
                downloadUrl
        };
        LauncherProvider.update(context, CONTENT_URI, sContentValues, selection, selectionArgs);
    }

    /**
     * Removes rows using the same type-plus-URL identity that addDownloadTask uses.
     */
    public static synchronized void deleteDownloadTask(Context context, DownloadTask task) {
        String selection = COLUMN_TYPE + " = ? and " + COLUMN_DOWNLOAD_URL + " = ? ";
        String[] selectionArgs = {String.valueOf(task.type), task.downloadUrl};
        LauncherProvider.delete(context, CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Counts rows in wait, retry or ongoing state; any exception is logged and 0 is returned.
     */
    public static synchronized int getDownloaddingCount() {
        int count = 0;
        try {
            Context context = LauncherApplication.getInstance().getApplicationContext();
            String selection = COLUMN_STATE + " < ? ";
            String[] selectionArgs = {String.valueOf(STATE_FAIL)};
            count = DbProvider.count(context, CONTENT_URI, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "getDownloaddingCount", e);
        }
        return count;
    }

    /**
     * Returns the row at the given zero-based offset among tasks that are not paused or finished,
     * sorted by ascending state. Returns null when the offset is past the end or the query fails.
     */
    public static synchronized DownloadTask loadOneDownloaddingTask(Context context, int offset) {
        String sortOrder = COLUMN_STATE + " asc ";
        String selection = COLUMN_STATE + " < ?";
        String[] selectionArgs = {String.valueOf(STATE_PAUSE)};
        Cursor c = null;
        try {
            c = context.getContentResolver()
                    .query(CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs, sortOrder);
            // A fresh cursor sits before the first row, so moving by offset + 1 lands on row
            // offset; for example offset 0 moves 1 step to the first row.
            if (!c.move(offset + 1)) {
                return null;
            }
            DownloadTask sDownloadTask = getContent(c);
            return sDownloadTask;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbProvider.closeCursor(c);
        }
        return null;
    }

    /**
     * Returns null for a null or empty package, but an empty list when nothing matches, so callers
     * must handle both cases.
     */
    public static synchronized ArrayList<DownloadTask> getDownloadTask(Context ctx, String pkg) {
        ArrayList<DownloadTask> tasks = null;
        Cursor c = null;
        if (!TextUtils.isEmpty(pkg)) {
            String selection = COLUMN_PKG + " = ? ";
            String[] selectionArgs = {pkg};
            tasks = new ArrayList<DownloadTask>();
            try {
                c = ctx.getContentResolver().query(CONTENT_URI,CONTENT_PROJECTION, selection, selectionArgs,null);
                while (c.moveToNext()) {
                    tasks.add(getContent(c));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbProvider.closeCursor(c);
            }
        }
        return tasks;
    }
    /**
     * Returns only the first row for the type and URL pair, or null when the URL is empty, no row
     * matches or the query throws.
     */
    public static synchronized DownloadTask getDownloadTaskWithUrl(Context ctx,int type, String url) {
        DownloadTask task = null;
        Cursor c = null;
        if (!TextUtils.isEmpty(url)) {
            String selection = COLUMN_TYPE + " = ? and " + COLUMN_DOWNLOAD_URL + " = ? ";
            String[] selectionArgs = {String.valueOf(type), url};
            try {
                c = ctx.getContentResolver().query(CONTENT_URI,CONTENT_PROJECTION, selection, selectionArgs,null);
                if (c.moveToNext()) {
                    task = getContent(c);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbProvider.closeCursor(c);
            }
        }
        return task;
    }

    /**
     * Looks up by package and type, and gives null for an empty package or no match.
     */
    public static synchronized DownloadTask getDownloadTask(Context ctx, int type, String pkg) {
        DownloadTask task = null;
        if (!TextUtils.isEmpty(pkg)) {
            String selection = COLUMN_PKG + " = ? and " + COLUMN_TYPE + " = ? ";
            String[] selectionArgs = {pkg, String.valueOf(type)};
            task = getDownloadTask(ctx, selection, selectionArgs);
        }
        return task;
    }
    /**
     * Shared single-row lookup. A failed query is printed and yields null, the same result as no
     * match.
     */
    private static DownloadTask getDownloadTask(Context ctx, String selection, String[] selectionArgs) {
        DownloadTask sDownloadTask = null;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection,
                    selectionArgs, null);
            if (!c.moveToFirst()) {
                return sDownloadTask;
            }
            sDownloadTask = getContent(c);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbProvider.closeCursor(c);
        }
        return sDownloadTask;
    }
    /**
     * 取出所有的下载任务
     */
    public static synchronized ArrayList<DownloadTask> getAllDownloadTasks() {
        // A null selection makes the provider return every row.
        return getDownloadTasks(null, null);
    }
    /**
     * 取出所有需要自动更新的任务 排除已完成的
     */
    public static synchronized ArrayList<DownloadTask> getAllAutoUpdateTasks() {
        // Keeps every row that has not reached STATE_FINISH, including failed and paused ones.
        String selection = COLUMN_STATE + " < ? ";
        String[] selectionArgs = { String.valueOf(STATE_FINISH) };
        return getDownloadTasks(selection, selectionArgs);
    }
    /**
     * 取出所有失败的任务
     */
    public static synchronized ArrayList<DownloadTask> getAllFailedTasks() {
        String selection = COLUMN_STATE + " = ? ";
        String[] selectionArgs = { String.valueOf(STATE_FAIL) };
        return getDownloadTasks(selection, selectionArgs);
    }
    /**
     * 取出所有可以下载的任务
     */
    public static synchronized ArrayList<DownloadTask> getAllDownloadingTasks() {// 取出所有的可以下载的任务
        String selection = COLUMN_STATE + " < ? ";
        String[] selectionArgs = { String.valueOf(STATE_FAIL) };
        return getDownloadTasks(selection, selectionArgs);
    }
    /**
     * 按条件取出任务
     */
    private static ArrayList<DownloadTask> getDownloadTasks(String selection, String[] selectionArgs) {

        Context sContext = LauncherApplication.getInstance().getApplicationContext();
        ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
        Cursor c = null;
        try {
            c = sContext.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection,
                    selectionArgs, null);
            while (c.moveToNext()) {
                DownloadTask downloadTask = getContent(c);
                downloadTasks.add(downloadTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbProvider.closeCursor(c);
        }
        return downloadTasks;
    }

    /**
     * 按类型取出任务，以包名为键
     */
    public static synchronized HashMap<String, DownloadTask> getDownloadTasks(int type) {

        Context sContext = LauncherApplication.getInstance().getApplicationContext();

        String selection = COLUMN_TYPE + " = ? ";
        String[] selectionArgs = {String.valueOf(type)};

        HashMap<String, DownloadTask> downloadTasks = new HashMap<String, DownloadTask>();
        Cursor c = null;
        try {
            c = sContext.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection,
                    selectionArgs, null);
            while (c.moveToNext()) {
                DownloadTask downloadTask = getContent(c);
                downloadTasks.put(downloadTask.pkg, downloadTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbProvider.closeCursor(c);
        }
        return downloadTasks;
    }

    /**
     * 将所有下载中的任务标记为失败
     */
    public static synchronized void pauseAllDownloadingTasks() {
        Context sContext = LauncherApplication.getInstance().getApplicationContext();

        ContentValues values = new ContentValues();
        values.put(DownloadTask.COLUMN_STATE, STATE_FAIL);
        String where = COLUMN_STATE + " < ? ";
        String[] selectionArgs = {String.valueOf(STATE_FAIL)};
        sContext.getContentResolver().update(CONTENT_URI, values, where, selectionArgs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Pairs where either side is not a DownloadTask compare as equal. Sorting with this comparator
     * therefore only separates installed tasks from uninstalled ones.
     */
    public static class ComparatorImpl implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            if (lhs instanceof DownloadTask && rhs instanceof DownloadTask) {
                DownloadTask left = (DownloadTask) lhs;
                DownloadTask right = (DownloadTask) rhs;
                return left.compare(right);
            }
            return 0;
        }
    }

    /**
     * Gives 0 when both tasks share the same installed flag, -1 when only the other task is
     * installed and 1 when only this task is installed, so installed tasks rank last.
     */
    public int compare(DownloadTask rhs) {
        if (isInstalled == rhs.isInstalled) {
            return 0;
        } else if (rhs.isInstalled) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + type;
        result = 31 * result + pkg.hashCode();
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sId);
        dest.writeString(pkg);
        dest.writeString(title);
        dest.writeInt(versionCode);
        dest.writeLong(taskSize);
        dest.writeString(downloadUrl);
        dest.writeLong(downloadTime);
        dest.writeString(imageUrl);
        dest.writeLong(currDownloadSize);
        dest.writeInt(state);
        dest.writeInt(isInstalled ? 1 : 0);
        dest.writeInt(type);
        dest.writeInt(mimeType);
        dest.writeLong(currDownloadSize);
        dest.writeInt(isInstalled ? 1 : 0);
        dest.writeInt(miaozhuang);
        dest.writeLong(fromId);
    }

    /**
     * Maps a network app entry to a new task in the wait state, stamped with the current time. A
     * null title becomes an empty string. type and mimeType keep their default of 0.
     */
    public static DownloadTask convert(NetApp appInfo) {
        DownloadTask sDownloadTask = new DownloadTask();
        sDownloadTask.sId = String.valueOf(appInfo.extendId);
        sDownloadTask.title = (appInfo.title == null) ? "" : appInfo.title.toString();
        sDownloadTask.versionCode = appInfo.versionCode;
        sDownloadTask.taskSize = appInfo.size;
        sDownloadTask.downloadUrl = appInfo.url;
        sDownloadTask.downloadTime = System.currentTimeMillis();
        sDownloadTask.imageUrl = appInfo.iconUrl;
        sDownloadTask.state = DownloadTask.STATE_WAIT;
        sDownloadTask.pkg = appInfo.packName;
        // The app's state value becomes the miaozhuang flag, and its container becomes fromId.
        sDownloadTask.miaozhuang = appInfo.state;
        sDownloadTask.fromId = appInfo.container;
        return sDownloadTask;
    }
}
