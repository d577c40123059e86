/*
 * Marks an item as a folder and holds the ShortcutInfo entries inside it, starting empty.
 */
package com.android.launcher.bean;

import com.android.launcher.db.LauncherSettings;

import java.util.ArrayList;

/**
 * 桌面上的文件夹
 */
public class FolderInfo extends ItemInfo {

	/** 文件夹中的图标 */
	public ArrayList<ShortcutInfo> contents = new ArrayList<ShortcutInfo>();

	public FolderInfo() {
		itemType = LauncherSettings.Favorites.ITEM_TYPE_FOLDER;
	}
}
