/*
 * Keeps an in-memory map from component names to a rendered icon bitmap and label, filled lazily
 * from package manager data. It also reads and writes PNG copies of icons on disk and looks up
 * fallback icon names in an asset mapping file. Lookups go through getTitleAndIcon or the getIcon
 * methods, which lock the map and call cacheLocked. On a miss, cacheLocked loads the label,
 * optionally through a shared label cache, and renders a full-resolution drawable into a bitmap.
 * The getFullResIcon overloads resolve drawables at the launcher's large icon density and fall
 * back to the system default app icon. remove, flush and flushInvalidIcons evict entries under the
 * same lock.
 */
package com.android.launcher;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.android.launcher.bean.AppInfo;
import com.android.launcher.util.MD5Util;
import com.android.launcher.util.TaskManager;
import com.android.launcher.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IconCache {

    private static final String TAG = "Launcher.IconCache";

    private static final int INITIAL_ICON_CACHE_CAPACITY = 50;

    private static class CacheEntry {
        public Bitmap icon;
        public String title;
    }

    /**
     * Bitmap of the system default app icon, handed out for unresolvable intents; isDefaultIcon
     * compares against this exact instance.
     */
    private final Bitmap mDefaultIcon;
    private int mIconDpi;
    private final Context mContext;
    private final PackageManager mPackageManager;

    /**
     * Guarded by synchronizing on the map itself; every method here that reads or changes it takes
     * that lock first.
     */
    private final HashMap<ComponentName, CacheEntry> mCache = new HashMap<ComponentName, CacheEntry>(
            INITIAL_ICON_CACHE_CAPACITY);

    public IconCache(Context context) {

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        mContext = context;
        mPackageManager = context.getPackageManager();
        mIconDpi = activityManager.getLauncherLargeIconDensity();
        // Built after mIconDpi is set, because makeDefaultIcon loads the default drawable at that
        // density.
        mDefaultIcon = makeDefaultIcon();
    }

    public Drawable getFullResDefaultActivityIcon() {
        return getFullResIcon(Resources.getSystem(), android.R.mipmap.sym_def_app_icon);
    }

    public Drawable getFullResIcon(Resources resources, int iconId) {
        Drawable d = null;

        try {
            // A missing resource or a null result is replaced by the system default app icon
            // below.
            d = resources.getDrawableForDensity(iconId, mIconDpi);
        } catch (Resources.NotFoundException e) {
        }

        if (d == null)
            d = getFullResDefaultActivityIcon();
        return d;
    }

    public Drawable getFullResIcon(String packageName, int iconId) {
        Drawable iconFromApk = null;
        Resources resources = null;
        try {
            // Returns the system default when the package is unknown, iconId is 0, or
            // getApplicationInfo fails; otherwise it prefers an icon read from the package's APK
            // path and falls back to iconId in the package's resources.
            resources = mPackageManager.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (resources != null) {
            if (iconId != 0) {
                try {
                    ApplicationInfo info = mPackageManager.getApplicationInfo(packageName, 0);
                    iconFromApk = getIconFromApk(mContext, info.sourceDir, null);

                    if (iconFromApk == null) {
                        return getFullResIcon(resources, iconId);
                    } else {
                        return iconFromApk;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return getFullResDefaultActivityIcon();
    }

    public Drawable getFullResIcon(ResolveInfo info) {
        // Tries the APK for this activity's class first, then falls back to the activity's icon
        // resource.
        Drawable iconFromApk = getIconFromApk(mContext, info.activityInfo.applicationInfo.sourceDir,
                info.activityInfo.name);
        if (iconFromApk == null) {
            return getFullResIcon(info.activityInfo);
        } else {
            return iconFromApk;
        }
    }

    public Drawable getFullResIcon(ActivityInfo info) {
        Resources resources = null;
        try {
            resources = mPackageManager.getResourcesForApplication(info.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (resources != null) {
            // getIconResource gives the activity's icon, or the application icon when the activity
            // sets none; 0 means neither exists.
            int iconId = info.getIconResource();
            if (iconId != 0) {
                return getFullResIcon(resources, iconId);
            }
        }
        return getFullResDefaultActivityIcon();
    }

    /**
     * Remove any records for the supplied ComponentName.
     */
    public void remove(ComponentName componentName) {
        synchronized (mCache) {
            mCache.remove(componentName);
        }
    }

    /**
     * Empty out the cache.
     */
    public void flush() {
        synchronized (mCache) {
            mCache.clear();
        }
    }

    /**
     * Empty out the cache that aren't of the correct grid size
     */
    public void flushInvalidIcons(DeviceProfile grid) {
        synchronized (mCache) {
            Iterator<Map.Entry<ComponentName, CacheEntry>> it =
                    mCache.entrySet().iterator();
            while (it.hasNext()) {
                final CacheEntry e = it.next().getValue();
                // Drops every entry whose bitmap is not iconSizePx on both sides; with iconSizePx
                // 96, a 72x72 entry is removed and rebuilt on its next lookup.
                if ((e.icon.getWidth() != grid.iconSizePx) || (e.icon.getHeight() != grid.iconSizePx)) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the entry set.
                    it.remove();
                }
            }
        }
    }

    public void getTitleAndIcon(
            AppInfo application, ResolveInfo info, HashMap<Object, CharSequence> labelCache) {
        synchronized (mCache) {
            // The label and bitmap are copied into the AppInfo while the lock is still held.
            CacheEntry entry = cacheLocked(application.componentName, info, labelCache);

            application.title = entry.title;
            application.iconBitmap = entry.icon;
        }
    }

    public Bitmap getIcon(Intent intent) {
        synchronized (mCache) {
            final ResolveInfo resolveInfo = mPackageManager.resolveActivity(intent, 0);
            final ComponentName component = intent.getComponent();

            // Intents that do not resolve or carry no explicit component get the shared default
            // bitmap, whereas the other getIcon overload returns null.
            if (resolveInfo == null || component == null) {
                return mDefaultIcon;
            }

            CacheEntry entry = cacheLocked(component, resolveInfo, null);
            return entry.icon;
        }
    }

    public Bitmap getIcon(ComponentName component, ResolveInfo resolveInfo,
            HashMap<Object, CharSequence> labelCache) {
        synchronized (mCache) {
            if (resolveInfo == null || component == null) {
                return null;
            }

            CacheEntry entry = cacheLocked(component, resolveInfo, labelCache);
            return entry.icon;
        }
    }

    public boolean isDefaultIcon(Bitmap icon) {
        // This is a reference comparison: only the mDefaultIcon instance matches, not a copy that
        // looks the same.
        return mDefaultIcon == icon;
    }

    private CacheEntry cacheLocked(
            ComponentName componentName, ResolveInfo info,
            HashMap<Object, CharSequence> labelCache) {
        // Callers must hold mCache. On a hit the existing entry is returned unchanged, so a loaded
        // label and icon stay until remove, flush or flushInvalidIcons evicts them.
        CacheEntry entry = mCache.get(componentName);
        if (entry == null) {
            entry = new CacheEntry();

            // The entry is stored before its fields are set; other threads cannot see it
            // half-filled because every caller holds the lock until this returns.
            mCache.put(componentName, entry);

            // The label cache is keyed by the component derived from the ResolveInfo, not by
            // componentName, so callers sharing one labelCache reuse labels per resolved activity.
            ComponentName key = LauncherModel.getComponentNameFromResolveInfo(info);
            if (labelCache != null && labelCache.containsKey(key)) {
                entry.title = labelCache.get(key).toString();
            } else {
                entry.title = info.loadLabel(mPackageManager).toString();
                if (labelCache != null) {
                    labelCache.put(key, entry.title);
                }
            }
            if (entry.title == null) {
                entry.title = info.activityInfo.name;
            }

            // Renders the full-resolution drawable into a launcher-sized bitmap through
            // BitmapUtil.
            entry.icon = BitmapUtil.createIconBitmap(getFullResIcon(info), mContext);
        }
        return entry;
    }

    private Drawable getIconFromApk(Context context, String apkPath, String className) {
        return null;
    }

    private Bitmap makeDefaultIcon() {
        Drawable d = getFullResDefaultActivityIcon();
        // Math.max keeps each side at least 1 pixel, since Bitmap.createBitmap rejects a zero size
        // from a drawable with no intrinsic size.
        Bitmap b = Bitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1),
                Math.max(d.getIntrinsicHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(c);
        // Detaches the canvas from the bitmap once drawing is done.
        c.setBitmap(null);
        return b;
    }

    /**
     * 获取所有的Icon
     */
    public HashMap<ComponentName, Bitmap> getAllIcons() {
        synchronized (mCache) {
            // Returns a new map so callers can iterate it after the lock is released; the bitmaps
            // in it are the cached instances.
            HashMap<ComponentName, Bitmap> set = new HashMap<ComponentName, Bitmap>();
            for (ComponentName cn : mCache.keySet()) {
                final CacheEntry e = mCache.get(cn);
                set.put(cn, e.icon);
            }
            return set;
        }
    }

    public Bitmap getLocalCacheIcon(String intentUri) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(intentUri))
            return bitmap;
        try {
            // Disk copies live under cacheDir/iconcache, named by the MD5 of the intent URI, which
            // is the same path saveLocalCacheIcon writes.
            String fileNameMD5 = String.valueOf(MD5Util.getMD5(intentUri));

            File dirFile = new File(mContext.getCacheDir(), "iconcache");
            File sFile = new File(dirFile, fileNameMD5);
            // A missing or empty file, or any exception, yields null.
            if (sFile.exists() && sFile.length() > 0) {
                bitmap = BitmapFactory.decodeFile(sFile.getAbsolutePath());
            }
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }

        return bitmap;
    }

    public void saveLocalCacheIcon(final String intentUri, final Bitmap icon) {

        if (TextUtils.isEmpty(intentUri))
            return;

        // The write runs in a TaskManager runnable, so the file may not exist yet when this method
        // returns.
        TaskManager.getInstance().execRunnableSingle(new Runnable() {

            @Override
            public void run() {
                FileOutputStream stream = null;

                try {

                    File dirFile = new File(mContext.getCacheDir(), "iconcache");
                    Util.makeDir(dirFile);

                    String fileNameMD5 = String.valueOf(MD5Util.getMD5(intentUri));

                    // This is the same directory as dirFile, built as a string path.
                    String iconRoot = mContext.getCacheDir().toString() + "/" + "iconcache";

                    File sFile = new File(iconRoot, fileNameMD5);
                    // Any older copy is removed before a new stream is opened.
                    Util.deleteFile(sFile);
                    stream = new FileOutputStream(sFile);

                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    stream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    /**
     * 获取默认Icon的资源Id
     */
    public static int getDefaultIconResource(Context context, String componentName, String packageName) {

        // A null component name returns 0 even when packageName would match a line.
        if (componentName == null) {
            return 0;
        }

        int iconRes = 0;
        try {

            InputStream is = context.getAssets().open("icon_mapping");
            BufferedReader sReader = new BufferedReader(new InputStreamReader(is));

            String strLine;
            // Scans the asset icon_mapping, one key=value per line, and stops at the first line
            // whose key equals componentName or packageName. Its value is resolved as a drawable
            // in this app's own package: a line pkg.a=icon_a with packageName pkg.a returns the id
            // of drawable icon_a. The result is 0 for no match, no such drawable, or a read error.
            while ((strLine = sReader.readLine()) != null) {
                String tempArray[] = strLine.split("=");
                if (tempArray[0].equals(componentName) || tempArray[0].equals(packageName)) {
                    iconRes = context.getResources().getIdentifier(tempArray[1], "drawable",
                            context.getPackageName());
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return iconRes;
    }

    public static String getDefaultIconResourceName(Context context, String componentName,
            String packageName) {
        // Returns an empty string for a null componentName, for no matching line, or on a read
        // error.
        if (componentName == null) {
            return "";
        }
        String iconResName = "";
        try {

            InputStream is = context.getAssets().open("icon_mapping");
            BufferedReader sReader = new BufferedReader(new InputStreamReader(is));
            String strLine;
            while ((strLine = sReader.readLine()) != null) {
                String tempArray[] = strLine.split("=");
                // Lines without '=' split into fewer than two parts and are skipped.
                if (tempArray.length < 2) {
                    continue;
                }
                if (tempArray[0].equals(packageName) || tempArray[0].equals(componentName)) {
                    iconResName = tempArray[1];
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return iconResName;
    }
}
