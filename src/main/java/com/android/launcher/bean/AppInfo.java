/*
 * Builds the launcher's record of one launchable activity from a ResolveInfo: a component name, a
 * launch intent aimed at it, and a title and icon filled in by the IconCache. makeShortcut turns
 * it into a ShortcutInfo for placing on a page.
 */
package com.android.launcher.bean;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.android.launcher.IconCache;
import com.android.launcher.LauncherAppState;
import com.android.launcher.db.LauncherSettings;

/**
 * 应用列表中的一个应用（一个启动Activity）
 */
public class AppInfo extends ItemInfo {

	/** 启动应用的Intent */
	public Intent intent;
	public ComponentName componentName;
	/** 名称的拼音及拼音首字母，搜索时生成 */
	public String pinyinTitle;
	public String firstPinyinTitle;
	public Bitmap iconBitmap;

	/**
	 * Title and icon come from the IconCache; the package manager is the one the model queried
	 * the activity with.
	 */
	public AppInfo(PackageManager pm, ResolveInfo info, IconCache iconCache) {
		itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
		// Pairs the owning application's package with the activity's class name, so the intent
		// starts exactly this activity.
		componentName = new ComponentName(info.activityInfo.applicationInfo.packageName,
				info.activityInfo.name);
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(componentName);
		// This is the same launcher intent shape that LauncherProvider's addApp stores for default
		// favorites.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		iconCache.getTitleAndIcon(this, info, null);
	}

	public ShortcutInfo makeShortcut() {
		return new ShortcutInfo(this);
	}

	/**
	 * 图标改变（如更换主题）后重新从IconCache读取图标
	 *
	 * @return 新图标，应用已无图标（只得到默认图标）时为null
	 */
	public Bitmap notiflyIconChangedIcon(Context context) {
		IconCache iconCache = LauncherAppState.getInstance().getIconCache();
		// The cached entry is dropped first so that getIcon loads the icon again rather than
		// returning the old bitmap; when only the default icon comes back, iconBitmap keeps its
		// previous value.
		iconCache.remove(componentName);
		Bitmap icon = iconCache.getIcon(intent);
		if (iconCache.isDefaultIcon(icon)) {
			return null;
		}
		iconBitmap = icon;
		return icon;
	}
}
