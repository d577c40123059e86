/*
 * Makes a given launcher package the default home app by running a native tool through a root
 * shell. getArgs resolves the home activity of the package held in defConfig, then
 * getOldComponentName lists the competing home activities and records the highest match value in
 * the static bestMatch. setLauncher checks for root, joins these three values with the command
 * words from Common and runs the command. getArgs sets and then clears the package on the shared
 * intentLauncher, so calls are expected to run one at a time.
 */
package com.android.launcher.util.shell;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.android.launcher.log.Log;

import java.util.Collections;
import java.util.List;

public class LauncherHepler
{
    private static final String TAG = "LauncherHepler";

    /**
     * Highest ResolveInfo.match seen by getOldComponentName. It is static and never reset, so it
     * only grows across calls, and it is passed as the third command argument.
     */
    public static int bestMatch = 0;

    /**
     * Home intent carrying both HOME and DEFAULT categories, shared by the target lookup and the
     * candidate query.
     */
    private static final Intent intentLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addCategory(
            Intent.CATEGORY_DEFAULT);
    private static String defConfig = "com.obvivio.launcher";

    /**
     * 调用uid为system的接口设置默认桌面
     * @param context 上下文
     */
    public static boolean setLauncher(Context context)
    {
        boolean rest = false;
        boolean hasRoot = ShellUtils.hasRooted();
        Log.e(TAG, "root:" + hasRoot);
        // Without root nothing runs and false is returned.
        if (hasRoot) {
            String[] args = getArgs(context);
            Log.e(TAG, "length00 :" + args.length);
            for (int i = 0; i < args.length; i++) {
                Log.d(TAG, "---for-getArgs--args:" + i + " " + args[i]);
                // getArgs leaves all three entries null when the target package has no home
                // activity, so the first null aborts with false.
                if (args[i] == null) {
                    Log.e(TAG, "get args is null" + i);
                    return rest;
                }
            }
            // The space-separated command is the tool name, the set-launcher word, the new
            // component, the "#"-joined list of current home components, and bestMatch.
            String test = ShellUtils.runCmd(Common.nativeToolJar + " "
                    + Common.setDefaultLaunhcer + " " + args[0] + " " + args[1]
                    + " " + args[2]);
            Log.e(TAG, "resthasRoot :" + hasRoot + " test:" + test);
            // Returns true once the command has run, whatever its output.
            rest = true;
        }
        return rest;
    }

    private static String[] getArgs(Context context)
    {
        String[] args = new String[3];
        PackageManager pm = context.getPackageManager();
        // Restricting the intent to the package makes resolveActivity return that package's home
        // activity rather than the current default.
        intentLauncher.setPackage(defConfig);
        ComponentName newComponentName = intentLauncher.resolveActivity(pm);
        if (null == newComponentName) {
            Log.e(TAG, "resolveActivity is null");
            return args;
        }
        if (newComponentName != null) {
            Log.d(TAG, "" + newComponentName.flattenToString());
        }
        // Cleared before the candidate query so that getOldComponentName sees the home activities
        // of every package.
        intentLauncher.setPackage(null);
        args[0] = newComponentName.flattenToString();
        args[1] = getOldComponentName(pm, intentLauncher);
        args[2] = "" + bestMatch;
        return args;
    }

    private static String getOldComponentName(PackageManager pm, Intent intent)
    {
        StringBuilder sb = new StringBuilder("");
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        Log.d(TAG, " 排序前 ：size:" + resolveInfoList.size());
        for (int i = 0; i < resolveInfoList.size(); i++) {
            ResolveInfo info = resolveInfoList.get(i);
            int priority = info.priority;
            boolean isDefault = info.isDefault;
            Log.d(TAG, "priy：" + priority + "  isDe:" + isDefault + " pack:" + info.activityInfo.packageName + " acti:" + info.activityInfo.name);
        }
        if (resolveInfoList != null) {
            if (resolveInfoList != null) {
                int N = resolveInfoList.size();
                if (N > 0) {
                    ResolveInfo r0 = resolveInfoList.get(0);
                    // Keeps only the leading run of entries that share the first entry's priority
                    // and isDefault. At the first mismatch every later entry is removed and N
                    // shrinks to i, which ends the loop. For example, priorities [0, 0, -1, 0]
                    // leave the first two.
                    for (int i = 1; i < N; i++) {
                        ResolveInfo ri = resolveInfoList.get(i);
                        if (r0.priority != ri.priority
                                || r0.isDefault != ri.isDefault) {
                            while (i < N) {
                                resolveInfoList.remove(i);
                                N--;
                            }
                        }
                    }
                    // The remaining ties are ordered by display label.
                    if (N > 1) {
                        ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(
                                pm);
                        Collections.sort(resolveInfoList, rComparator);
                    }
                }
            }
            Log.d(TAG, " 排序后 ：size:" + resolveInfoList.size());
            for (int i = 0; i < resolveInfoList.size(); i++) {
                ResolveInfo info = resolveInfoList.get(i);
                int priority = info.priority;
                boolean isDefault = info.isDefault;
                // bestMatch takes the largest match among the kept entries, compared with its
                // value from any earlier call.
                if (info.match > bestMatch) {
                    bestMatch = info.match;
                }
                Log.d(TAG, "match:" + info.match + " pack:" + info.activityInfo.packageName + " acti:" + info.activityInfo.name);
            }
            boolean first = true;
            // Builds flattened "package/activity" names joined by "#", so two entries give
            // "a/.Home#b/.Launcher".
            for (ResolveInfo info : resolveInfoList) {
                if (!first) {
                    sb.append("#");
                }
                sb.append(new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name).flattenToString());
                first = false;
            }
        }
        return sb.toString();
    }
}
