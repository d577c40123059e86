/*
 * Frees memory by killing the background processes of installed apps on a new thread, then reports
 * how much available memory grew. The worker reads available memory and loads the package cache
 * from ApplicationUtils and the ignore set from FindProcessDelayAction. It maps each
 * low-importance running process to a package, kills each package once, and measures memory again.
 * The listener is called on that worker thread, not on the main thread.
 */
package com.android.launcher.util.shell;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.widget.Toast;

import com.android.launcher.util.MemoryUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class OneKeyForceStop
{
    private Context mContext;
    private boolean showResult;
    private IOneKeyKillProcessListener killProcessListener;

    public OneKeyForceStop(Context context, IOneKeyKillProcessListener killProcessListener, boolean showResult)
    {
        this.mContext = context;
        this.killProcessListener = killProcessListener;
        this.showResult = showResult;
    }

    /**
     * 一键清理内存方法
     * */
    public void oneKeyKillProcesses()
    {
        // All the work happens on a new thread, so the method returns before any process is
        // killed; each call starts another thread.
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run()
            {
                final long beforMemory = MemoryUtils.getAvailableMemory(mContext);
                Collection<PackageInfo> packages = ApplicationUtils.getAllPackageInfo(mContext);
                ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                PackageManager pm = mContext.getApplicationContext().getPackageManager();
                HashSet<String> defaultIgnoreNames = FindProcessDelayAction.getDefaultIgnoreSet(pm, mContext);

                List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

                Iterator<RunningAppProcessInfo> l = processes.iterator();
                // Collecting package names in a set means an app with several running processes is
                // killed only once.
                HashSet<String> hashMap = new HashSet<String>();

                while (l.hasNext()) {
                    RunningAppProcessInfo si = l.next();
                    // 只处理重要性不高于可感知级别(130)的进程
                    if (si.importance >= 130) {
                        PackageInfo tempPackageInfo = FindProcessDelayAction.getPackageInfo(si.processName, packages);
                        // Packages in the ignore set, such as home apps, input methods and this
                        // app itself, are left alone.
                        if (tempPackageInfo != null && !defaultIgnoreNames.contains(tempPackageInfo.packageName)) {
                            hashMap.add(tempPackageInfo.packageName);
                        }
                    }
                }

                for (String pName : hashMap) {
                    activityManager.killBackgroundProcesses(pName);
                }

                long afterMemory = MemoryUtils.getAvailableMemory(mContext);
                // speed is the freed amount as a percent of total memory, so 150 MB freed of 3000
                // MB gives 5.
                int speed = getPercentSpeedValue((afterMemory - beforMemory), MemoryUtils.getTotalMemorySize(mContext));
                int memery = (int) (afterMemory - beforMemory);
                if (killProcessListener != null) {
                    String result = "手机已达最佳状态";
                    System.out.println("memery:" + memery);
                    // When available memory did not rise, onKillResult is skipped and only
                    // onKillFinish runs, with the default message.
                    if (memery > 0) {
                        result = "释放内存" + Formatter.formatFileSize(mContext, memery) + ",提升速度" + speed + "%";
                        killProcessListener.onKillResult(result, Formatter.formatFileSize(mContext, memery), speed + "");
                    }
                    // The finish callback gets the memory in use after the kill as a percent, so a
                    // total of 4000 MB with 1000 MB available gives 75.
                    killProcessListener.onKillFinish(getPercentValue(MemoryUtils.getTotalMemorySize(mContext) - afterMemory, MemoryUtils.getTotalMemorySize(mContext)), result);
                }

            }
        }).start();
    }

    private int getPercentSpeedValue(long memorySize, long totalMemorySize)
    {
        // Returns 1 when the gain or the total is not positive, and lifts a positive gain that
        // truncates to 0% up to 1, so a reported speed is never 0.
        int temp = 1;
        if (memorySize > 0 && totalMemorySize > 0) {
            temp = (int) (((float) memorySize / (float) totalMemorySize) * 100);
            if (temp == 0) {
                temp = 1;
            }
        }
        return temp;
    }

    private int getPercentValue(long memorySize, long totalMemorySize)
    {
        // Returns 0 for non-positive inputs; the float ratio is truncated, so 74.9% reports 74.
        int temp = 0;
        if (memorySize > 0 && totalMemorySize > 0) {
            temp = (int) (((float) memorySize / (float) totalMemorySize) * 100);
        }
        return temp;
    }

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
        }
    };
}
