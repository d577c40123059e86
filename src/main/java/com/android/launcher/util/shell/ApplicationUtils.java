/*
 * Caches the installed package list in three concurrent maps keyed by package name: all packages,
 * those flagged as system, and the rest. getAllPackageInfo fills the maps from PackageManager when
 * the full map is empty or packageDirty is set. The other getters and lookups read the maps, so
 * isPkgInstall, loadIcon and loadLabel see only what the last refresh loaded. Every method except
 * forceStopPackage is synchronized on the class.
 */
package com.android.launcher.util.shell;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationUtils {
    /**
     * 包信息改变
     */
    public static boolean packageDirty = false;
    /**
     * 所有的应用信息键值对
     */
    private static final ConcurrentHashMap<String, PackageInfo> packageInfoMap = new ConcurrentHashMap<String, PackageInfo>(
            200);
    /**
     * 第三方应用信息集合
     */
    private static final ConcurrentHashMap<String, PackageInfo> thirdPartyAppMap = new ConcurrentHashMap<String, PackageInfo>(
            100);
    /**
     * 系统应用信息集合
     */
    private static final ConcurrentHashMap<String, PackageInfo> systemAppMap = new ConcurrentHashMap<String, PackageInfo>(
            100);

    /**
     * 获取所有应用的包信息
     * @param context 上下文
     */
    public static synchronized Collection<PackageInfo> getAllPackageInfo(Context context) {
        // A refresh runs on first use or after another caller sets packageDirty; otherwise the
        // cached values are returned without querying the system.
        if (packageInfoMap.size() == 0 || packageDirty) {
            try {
                // All three maps are cleared together so that a package removed since the last
                // load disappears from every view.
                packageInfoMap.clear();
                thirdPartyAppMap.clear();
                systemAppMap.clear();
                List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
                for (PackageInfo p : packageInfoList) {
                    // A package with a null applicationInfo goes into the third-party map, since
                    // only a set FLAG_SYSTEM bit sends one to the system map.
                    if (p.applicationInfo != null && (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                        systemAppMap.put(p.packageName, p);
                    } else {
                        thirdPartyAppMap.put(p.packageName, p);
                    }
                    packageInfoMap.put(p.packageName, p);
                }
                // The flag is reset only after the whole loop completes, so if the query throws,
                // packageDirty stays set and the next call tries again.
                packageDirty = false;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // values() is a live view of the map, so a later refresh changes what a caller is
        // iterating.
        return packageInfoMap.values();
    }

    /**
     * 加载指定包名的应用图标Drawable
     * @param pkgName 包名
     * @param packageManager 包管理器
     */
    public static synchronized Drawable loadIcon(String pkgName, PackageManager packageManager) {
        // Returns null for a package that is not cached; it does not trigger a refresh.
        return packageInfoMap.containsKey(pkgName) ? packageInfoMap.get(pkgName).applicationInfo.loadIcon(packageManager) : null;
    }

    /**
     * 获取系统应用包信息集合
     * @param context 上下文
     */
    public static synchronized Collection<PackageInfo> getSystemPackgeInfo(Context context) {
        if (systemAppMap.size() == 0)
            getAllPackageInfo(context);
        return systemAppMap.values();
    }

    /**
     * 获取第三方应用包信息集合
     * @param context 上下文
     */
    public static synchronized Collection<PackageInfo> getUserPackgeInfo(Context context) {
        if (thirdPartyAppMap.size() == 0 || packageDirty) {
            getAllPackageInfo(context);
        }
        return thirdPartyAppMap.values();
    }

    /**
     * 判断是否安装了指定包名的应用
     * @param pkgName 包名
     * @return 已安装返回true
     */
    public static synchronized boolean isPkgInstall(String pkgName) {
        return packageInfoMap.containsKey(pkgName);
    }

    /**
     * 加载指定包名的应用程序名称
     * @param pkgName 包名
     * @param packageManager 包管理器
     */
    public static synchronized String loadLabel(String pkgName, PackageManager packageManager) {
        // Falls back to the package name itself when the package is not cached.
        return packageInfoMap.containsKey(pkgName) ? packageInfoMap.get(pkgName).applicationInfo.loadLabel(packageManager).toString() : pkgName;
    }

    /**
     * 强制停止应用
     * @param pkgName 包名
     */
    public static void forceStopPackage(String pkgName) {
        ShellUtils.runCmdWithoutResult("andashi_service force-stop " + pkgName);
    }

}
