/*
 * Static helpers for the clean widget, grouped around memory figures, size text, app lookups and
 * store launching. Memory usage comes from the available and total figures, and getTotalMem caches
 * the total in a static field. unitFormatter turns a byte count into text scaled to K, M or G. The
 * store helpers chain together: openGooglePlay checks hasGoogleFramework, tries the store app,
 * then falls back to a URL. Every start goes through startGooglePlay(Context, Intent), which
 * reports failure instead of throwing. Several helpers use reflection and return a default when it
 * fails.
 */
package com.android.launcher.cleanwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.android.launcher.LauncherApplication;
import com.android.launcher.util.MemoryUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;

public class Utils {
    /**
     * Empty or null package names are ignored, as is a missing activity service.
     */
    public static void killBackgroundApp(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            ActivityManager am = getActivityManager();
            if (am != null) {
                am.killBackgroundProcesses(packageName);
            }
        }
    }

    /**
     * Returns the used-memory percent as 100 minus the available share, with integer division.
     * Example: 1.5 GB free of 4 GB gives 37, so 63 is returned. total must be nonzero, since it is
     * the divisor.
     */
    public static int getUsagePercent(Context context) {
        long avail = MemoryUtils.getAvailableMemory(context);
        long total = MemoryUtils.getTotalMemorySize(context);
        long mem = avail * 100 / total;
        return (int) (100 - mem);
    }

    public static ActivityManager getActivityManager() {
        return (ActivityManager) LauncherApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Cache for getTotalMem. A zero value means not yet known, so a failed read is retried on the
     * next call.
     */
    private static long totalMem = 0;
    @SuppressLint("NewApi")
    public static long getTotalMem() {
        // Returns the cached total after the first successful read.
        if (totalMem > 0) {
            return totalMem;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

            ActivityManager am = getActivityManager();
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(outInfo);
            totalMem = outInfo.totalMem;
            return totalMem;

        } else {

            BufferedReader localBufferedReader = null;
            try {
                localBufferedReader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
                String firstLine = localBufferedReader.readLine();
                // The first line of the file is split on whitespace; its second field is taken as
                // the total in kilobytes and multiplied by 1024 to give bytes.
                String[] arrayOfString = firstLine.split("\\s+");

                int size = Integer.valueOf(arrayOfString[1]).intValue();
                localBufferedReader.close();

                totalMem = (size * 1024L);
            } catch (IOException e) {
            }
            return totalMem;
        }
    }
    /**
     * Formats a byte count with the largest unit it reaches, using 1024-based steps and scale
     * decimal places rounded half up. Negative input is returned as the bare number. Values from 1
     * to 1023 give "< 1 K", and zero gives "0 K".
     */
    public static String unitFormatter(long cleanSize, int scale) {

        String unit = null;

        long cleanSize1;

        long resultValue;

        if (cleanSize < 0) {

            unit = String.valueOf(cleanSize);

        } else if (cleanSize >= 1073741824) {

            // Builds three decimal digits by long division of the remainder, then rounds with
            // BigDecimal. The same steps serve the M and K branches.
            cleanSize1 = cleanSize % 1073741824;

            resultValue = cleanSize1 * 10 % 1073741824;

            unit = String.format("%sG", new Object[]{new BigDecimal(String.valueOf(String.valueOf(String.valueOf(cleanSize / (1024 * 1024 * 1024))) + "." +

                    String.valueOf((cleanSize1 * 10 / 1073741824)) +

                    String.valueOf((resultValue * 10 / 1073741824) + String.valueOf(((resultValue * 10) % 1073741824) * 10 / 1073741824))))

                    .setScale(scale, BigDecimal.ROUND_HALF_UP).toString()});

        } else if (cleanSize >= 1048576) {

            // Example: 1572864 bytes leaves a remainder of 524288. The digits are 5, 0 and 0,
            // which gives "1.500"; with scale 1 the result is "1.5M".
            cleanSize1 = cleanSize % 1048576;

            resultValue = cleanSize1 * 10 % 1048576;

            unit = String.format("%sM", new Object[]{new BigDecimal(new StringBuilder(String.valueOf(String.valueOf(String.valueOf(cleanSize / (1024 * 1024))))).append(".").

                    append(String.valueOf(((cleanSize1 * 10) / 1048576))).append(String.valueOf(resultValue * 10 / 1048576)).

                    append(String.valueOf(((resultValue * 10) % 1048576) * 10 / 1048576)).toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toString()});

        } else if (cleanSize >= 1024) {

            cleanSize1 = cleanSize % 1024;

            resultValue = cleanSize1 * 10 % 1024;

            unit = String.format("%sK", new Object[]{new BigDecimal(new StringBuilder(String.valueOf(String.valueOf(String.valueOf(cleanSize / 1024)))).append(".").

                    append(String.valueOf(((cleanSize1 * 10) / 1024))).append(String.valueOf(resultValue * 10 / 1024)).

                    append(String.valueOf(((resultValue * 10) % 1024) * 10 / 1024)).toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toString()});

        } else if (cleanSize != 0) {

            unit = "< 1 K";

        } else {

            unit = "0 K";

        }

        return unit;

    }

    /**
     * Returns the application singleton; CleanerActivity uses it for resources and its package
     * name.
     */
    public static Context getAppContext() {

        return LauncherApplication.getInstance();

    }

    /**
     * Acts only on API level 15, and only when the window manager's class is
     * Window$LocalWindowManager. There it sets that class's mHardwareAccelerated field to false
     * through reflection. Any reflection failure is ignored.
     */
    public static void enableHardwareAccelerated(final Activity activity) {

        try {

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                Object windowManager = activity.getWindow().getWindowManager();

                String objectName = windowManager.getClass().getName();

                if (objectName.equals("android.view.Window$LocalWindowManager")) {

                    Class clazz = Class.forName("android.view.Window$LocalWindowManager");

                    Field field = clazz.getDeclaredField("mHardwareAccelerated");

                    field.setAccessible(true);

                    field.setBoolean(windowManager, false);

                }

            }

        } catch (Exception e) {

        }

    }

    /**
     * Calls overridePendingTransition(-1, -1) through reflection when the context's class has that
     * method. For other contexts, or on error, nothing happens.
     */
    public static void enableOverridePendingTransition(final Context context) {

        if (null == context || Build.VERSION.SDK_INT < 5)

            return;

        try {

            Method method = context.getClass().getMethod(

                    "overridePendingTransition", new Class[]{int.class,

                            int.class});

            if (null != method) {

                method.invoke(context, new Object[]{-1, -1});

            }

        } catch (Exception e) {

        }

    }

    /**
     * Opens the store app first, but only if pkgname is set and hasGoogleFramework passes.
     * Otherwise, or if that start fails, it views backupUrl in a new task.
     */
    public static void openGooglePlay(String pkgname, String backupUrl, Context context) {

        boolean isOpenSuccess = false;

        if (!TextUtils.isEmpty(pkgname) && hasGoogleFramework(context)) {

            isOpenSuccess = startGooglePlay(pkgname, context);

        }

        if (!isOpenSuccess) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(backupUrl));

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            isOpenSuccess = startGooglePlay(context, intent);


        }

    }

    /**
     * pkgname is used directly as the intent's data URI, so it must already be a full URI. A
     * non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
     */
    public static boolean startGooglePlay(String pkgname, Context context) {

        boolean isSuccess = false;

        if (pkgname == null || pkgname.length() == 0) return isSuccess;

        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setPackage("com.android.vending");

            if (!(context instanceof Activity)) {

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            } else {

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            }

            intent.setData(Uri.parse(pkgname));

            isSuccess = startGooglePlay(context, intent);

        } catch (Exception e) {

            e.printStackTrace();

        }

        return isSuccess;

    }

    /**
     * Returns false for the four caught exceptions; other exceptions still reach the caller.
     */
    public static boolean startGooglePlay(Context context, Intent intent) {

        boolean isSuccess = true;

        try {

            context.startActivity(intent);

        } catch (IllegalStateException ex) {

            isSuccess = false;

        } catch (NullPointerException ex) {
            isSuccess = false;

        } catch (SecurityException ex) {

            isSuccess = false;

        } catch (ActivityNotFoundException ex) {

            isSuccess = false;

        }

        return isSuccess;

    }

    /**
     * True only when the store package is installed and the framework package is present with
     * FLAG_SYSTEM set.
     */
    public static boolean hasGoogleFramework(Context context) {

        boolean bHas = false;

        if (isInstalledApp(context, "com.android.vending")) {

            PackageInfo gsfPkgInfo = getPackageInfo(context, "com.google.android.gsf");

            bHas = gsfPkgInfo != null;

            if (bHas) {

                bHas = (gsfPkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;

            }

        }

        return bHas;

    }

    /**
     * Returns null for empty input or when parsing throws.
     */
    public static CharSequence getHtmlFormatString(String string) {

        CharSequence result = null;

        if (TextUtils.isEmpty(string)) {

            result = null;

        } else {

            try {

                result = Html.fromHtml(string);

            } catch (Exception e) {

            }

        }

        return result;

    }

    /**
     * True only for a non-null context and non-empty name that getPackageInfo can resolve.
     */
    public static boolean isInstalledApp(Context context, String pkgName) {

        return !(context == null || TextUtils.isEmpty(pkgName)) && getPackageInfo(context, pkgName)

                != null;

    }

    /**
     * Any lookup failure, such as a package that is not installed, leaves the result null.
     */
    public static PackageInfo getPackageInfo(Context context, String pkgName) {

        PackageInfo packageInfo = null;

        if (context != null && !TextUtils.isEmpty(pkgName)) {

            try {

                //flags:版本签名、权限等具体信息，参见PackageManager.GET_XXXXXX（各种信息）

                packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_GIDS);

            } catch (Exception e) {

            }

        }

        return packageInfo;

    }

    /**
     * Reads the resource id from the platform's internal dimen class through reflection, then
     * converts it to pixels for this context. It returns 0 if any step fails.
     */
    public static int getStatusBarHeight(Context context) {
        int h = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            h = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e){
            e.printStackTrace();
        }
        return h;
    }

}
