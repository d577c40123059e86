/*
 * Builds the set of package names a memory cleanup must leave running, and maps a running process
 * name back to an installed package. getDefaultIgnoreSet fills one HashSet from four sources in
 * turn: home-screen activities, input methods, the live wallpaper and SMS handlers. It then adds
 * the caller's own package, and duplicates collapse in the set. getPackageInfo scans a package
 * collection, such as the one ApplicationUtils returns, and returns the first match.
 */
package com.android.launcher.util.shell;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class FindProcessDelayAction {
    
    /**
     * 获取所有默认过滤不能杀的进程名集合
     */
    public static HashSet<String> getDefaultIgnoreSet(
            PackageManager packageManager, Context context) {
        HashSet<String> names = new HashSet<String>();
        getHomes(packageManager, names);

        getInputMethodList(names, context);

        getWallpaper(names, context);
        getSms(packageManager, names, context);
        names.add(context.getPackageName());
        return names;
    }

    /**
     * 获取短信应用包名
     */
    private static void getSms(PackageManager packageManager,
            HashSet<String> names, Context context) {
        // Matches ACTION_MAIN activities that declare the MMS/SMS directory MIME type, and
        // MATCH_DEFAULT_ONLY keeps only those that also carry the default category.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setType("vnd.android-dir/mms-sms");
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfo) {
            names.add(ri.activityInfo.packageName);
        }
    }

    /**
     * 获取桌面壁纸应用包名
     */
    private static void getWallpaper(HashSet<String> names, Context context) {
        WallpaperManager wallpaperManager = WallpaperManager
                .getInstance(context);
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        // getWallpaperInfo is null when the current wallpaper is a static image rather than a live
        // wallpaper service, so nothing is added then.
        if (wallpaperInfo != null) {
            names.add(wallpaperInfo.getPackageName());
        }
    }

    /**
     * 获取系统输入法应用包名
     */
    private static void getInputMethodList(HashSet<String> names,
            Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputProcesses = inputMethodManager
                .getInputMethodList();
        // Every installed input method is kept, not only the one currently selected.
        Iterator<InputMethodInfo> l = inputProcesses.iterator();
        while (l.hasNext()) {
            names.add(l.next().getPackageName());
        }
    }

    /**
     * 获取系统桌面应用包名的
     */
    private static void getHomes(PackageManager packageManager,
            HashSet<String> names) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY limits the results to home activities that also carry
        // CATEGORY_DEFAULT.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfo) {
            names.add(ri.activityInfo.packageName);
        }
    }

    /**
     * 通过进程名获取相应的应用包信息对象
     * @param processName 进程名
     * @param allAppList 所有应用包信息集合
     * @return PackageInfo应用程序信息
     */
    public static PackageInfo getPackageInfo(String processName,
            Collection<PackageInfo> allAppList) {
        // A null process name yields null without scanning.
        if (processName != null) {
            Iterator<PackageInfo> iterator = allAppList.iterator();
            while (iterator.hasNext()) {
                PackageInfo pakinfo = iterator.next();
                // An exact name match returns at once; an app's main process is named after its
                // package.
                if (processName.equals(pakinfo.packageName)) {
                    return pakinfo;
                }
                // Otherwise a prefix match counts only for a process name containing a colon, such
                // as "com.example.app:push" against package "com.example.app", and only when that
                // package is not a system app. A system match falls through and the scan goes on.
                // When several packages are prefixes of the name, the result depends on iteration
                // order.
                if (processName.startsWith(pakinfo.packageName)) {
                    if (processName.contains(":")) {
                        if ((pakinfo.applicationInfo.flags
                                & ApplicationInfo.FLAG_SYSTEM) > 0) {
                        } else {
                            return pakinfo;
                        }
                    }
                }
            }
        }
        return null;
    }
}
