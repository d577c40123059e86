/*
 * Represents an icon on a page or in a folder, and moves it to and from the favorites table. parse
 * reads a cursor row and onAddToDatabase writes the same columns back, each after the ItemInfo
 * fields. The icon is resolved lazily: one that is set, copied from an AppInfo or decoded from a
 * stored blob wins. Otherwise getIcon asks the IconCache by intent on first use and keeps the
 * answer.
 */
package com.android.launcher.bean;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.launcher.IconCache;
import com.android.launcher.db.LauncherSettings;
import com.android.launcher.view.FastBitmapDrawable;

import java.net.URISyntaxException;

/**
 * 桌面或文件夹中的图标（应用、快捷方式；NetApp为网络应用）
 */
public class ShortcutInfo extends ItemInfo {

	/** 点击时启动的Intent */
	public Intent intent;
	/** 应用包名 */
	public String packName;
	/** 目标应用包名，用于主题图标的对应 */
	public String targetPkg;
	/** 角标文字及其说明 */
	public String label;
	public String labelDescript;
	/** 角标标志位：0x1 new，0x2 顶部new，0x4 消息，0x8 秒用，0x10 秒玩 */
	public long iconMark;
	/** 后台角标信息的版本 */
	public long iconMarkVersion;
	/** 套用主题后的图标 */
	public FastBitmapDrawable themeBitmap;

	/** 图标，null时从IconCache取 */
	private Bitmap mIcon;

	public ShortcutInfo() {
		itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
	}

	/**
	 * 应用列表中的应用对应的图标
	 */
	public ShortcutInfo(AppInfo info) {
		super(info);
		itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
		title = info.title == null ? null : info.title.toString();
		// This is a copy, so later changes to this shortcut's intent leave the AppInfo's intent
		// untouched.
		intent = new Intent(info.intent);
		packName = info.componentName.getPackageName();
		targetPkg = packName;
		// This may be null, in which case getIcon falls back to the IconCache.
		mIcon = info.iconBitmap;
	}

	public void setIcon(Bitmap icon) {
		mIcon = icon;
	}

	/**
	 * The icon set or read from the database, else the one IconCache has for the intent (its
	 * default icon for apps that are not installed).
	 */
	public Bitmap getIcon(IconCache iconCache) {
		if (mIcon == null) {
			// Once filled, mIcon is returned as is until setIcon replaces it.
			mIcon = iconCache.getIcon(intent);
		}
		return mIcon;
	}

	@Override
	public Intent getIntent() {
		return intent;
	}

	@Override
	public void parse(Cursor c) {
		super.parse(c);
		String intentUri = c.getString(c.getColumnIndex(LauncherSettings.Favorites.INTENT));
		// A null column leaves intent as it was, while a string that cannot be parsed clears it.
		if (intentUri != null) {
			try {
				intent = Intent.parseUri(intentUri, 0);
			} catch (URISyntaxException e) {
				intent = null;
			}
		}
		packName = c.getString(c.getColumnIndex(LauncherSettings.Favorites.PACKAGENAME));
		targetPkg = c.getString(c.getColumnIndex(LauncherSettings.Favorites.TARGET_PACKAGENAME));
		label = c.getString(c.getColumnIndex(LauncherSettings.Favorites.LABEL));
		labelDescript = c.getString(c.getColumnIndex(LauncherSettings.Favorites.LABEL_DESCRIPT));
		iconMark = c.getLong(c.getColumnIndex(LauncherSettings.Favorites.ICON_MARK));
		iconMarkVersion = c.getLong(c.getColumnIndex(LauncherSettings.Favorites.ICON_MARK_SERVER_VERTION));
		// Shortcuts of other apps keep their own icon in the database
		if (c.getInt(c.getColumnIndex(LauncherSettings.Favorites.ICON_TYPE)) == LauncherSettings.Favorites.ICON_TYPE_BITMAP) {
			byte[] data = c.getBlob(c.getColumnIndex(LauncherSettings.Favorites.ICON));
			// Other icon types, or a null blob, leave mIcon null so that getIcon resolves it.
			if (data != null) {
				mIcon = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		// Stored as an intent: URI string, the form parse reads back with Intent.parseUri.
		values.put(LauncherSettings.Favorites.INTENT, intent == null ? null : intent.toUri(0));
		values.put(LauncherSettings.Favorites.PACKAGENAME, packName);
		values.put(LauncherSettings.Favorites.TARGET_PACKAGENAME, targetPkg);
		values.put(LauncherSettings.Favorites.LABEL, label);
		values.put(LauncherSettings.Favorites.LABEL_DESCRIPT, labelDescript);
		values.put(LauncherSettings.Favorites.ICON_MARK, iconMark);
		values.put(LauncherSettings.Favorites.ICON_MARK_SERVER_VERTION, iconMarkVersion);
		// A shortcut's icon cannot be looked up through its intent, so it is stored
		if (itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT && mIcon != null) {
			// Only shortcut items that have an icon write ICON_TYPE_BITMAP, the marker parse
			// checks before decoding the blob; application items store no icon.
			values.put(LauncherSettings.Favorites.ICON_TYPE, LauncherSettings.Favorites.ICON_TYPE_BITMAP);
			writeBitmap(values, mIcon);
		}
	}
}
