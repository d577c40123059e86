package com.android.launcher.bean;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.android.launcher.LauncherModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;

/**
 * 在桌面上占空间的bean
 */
public class ItemInfo{
	/**
	 * Default for id and container before the item is saved or placed.
	 */
	public static final int NO_ID = -1;
	public static final int DISPLAY_MODE_VISIBLE = 0;
	//隐藏的，显示在“隐藏应用”里面
	public static final int DISPLAY_MODE_HIDE = 1;

	static public final int STATE_NORMAL = 0;// 正常
	static public final int STATE_MIAOZHUANG = 1;// 待下载
	static public final int STATE_MIAOZHUANG_AUTOINSTALL = 2;// 待安装

	/**
	 * One of {@link LauncherSettings.Favorites#ITEM_TYPE_APPLICATION},
	 * {@link LauncherSettings.Favorites#ITEM_TYPE_SHORTCUT},
	 * {@link LauncherSettings.Favorites#ITEM_TYPE_FOLDER},
	 */
	public int itemType;

	/**
	 * The id in the settings database for this item
	 */
	public long id = NO_ID;

	/**
	 * One of {@link LauncherSettings.Favorites#CONTAINER_DESKTOP},
	 * {@link LauncherSettings.Favorites#CONTAINER_HOTSEAT},
	 */
	public long container = ItemInfo.NO_ID;

	/**
	 * Indicates the screen in which the item resides.
	 * <P>
	 * Type: INTEGER
	 */
	public long screenId = -1;

	/**
	 * Indicates the X position of the associated cell.
	 */
	public int cellX = -1;

	/**
	 * Indicates the Y position of the associated cell.
	 */
	public int cellY = -1;

	/**
	 * Indicates the X cell span.
	 */
	public int spanX = 1;

	/**
	 * Indicates the Y cell span.
	 */
	public int spanY = 1;

	/**
	 * Indicates the minimum X cell span.
	 */
	public int minSpanX = 1;

	/**
	 * Indicates the minimum Y cell span.
	 */
	public int minSpanY = 1;

	/**
	 * Indicates that this item needs to be updated in the db
	 */
	public boolean requiresDbUpdate = false;

	/**
	 * Title of the item
	 */
	public CharSequence title;

	/**
	 * 当前item绑定的view
	 */
	public View childView = null;
	/**
	 * Position at which the view was dropped. This is set only if the item was
	 * moved via drag and drop worksace --> folder
	 */
	public int[] dropPos = null;

	//扩展字段 用来标记文件夹等...
	public long extendId = -1;
	//消息数目
	public int messageCount = 0;
	public long messageVersion;

	public int displayMode = DISPLAY_MODE_VISIBLE;
	public int state = STATE_NORMAL;
	//打开次数
	public String openTime;
	//预览图
	public Bitmap mPreviewImage;

	/**
	 * Copies placement, message and state fields; title, minimum spans, childView and preview
	 * image are not copied.
	 */
	public ItemInfo(ItemInfo itemInfo) {
		id = itemInfo.id;
		cellX = itemInfo.cellX;
		cellY = itemInfo.cellY;
		spanX = itemInfo.spanX;
		spanY = itemInfo.spanY;
		screenId = itemInfo.screenId;
		itemType = itemInfo.itemType;
		container = itemInfo.container;
		extendId = itemInfo.extendId;
		messageCount = itemInfo.messageCount;
		messageVersion = itemInfo.messageVersion;
		displayMode = itemInfo.displayMode;
		state = itemInfo.state;
		openTime = itemInfo.openTime;
		// Runs after all fields are set, so the check sees the copied values.
		LauncherModel.checkItemInfo(this);
	}

	public ItemInfo() {
	}

	/**
	 * Returns null for types other than ShortcutInfo or AppInfo, for a null intent, or when an
	 * exception is caught.
	 */
	public static ComponentName getComponentName(ItemInfo itemInfo) {
		ComponentName cnt = null;
		try {
			if (itemInfo instanceof ShortcutInfo) {
				ShortcutInfo info = (ShortcutInfo) itemInfo;
				cnt = info.intent.getComponent();
			} else if (itemInfo instanceof AppInfo) {
				AppInfo app = (AppInfo) itemInfo;
				cnt = app.intent.getComponent();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cnt;
	}

	//获得包名
	public static String getPackageName(ItemInfo itemInfo) {
		String packageName = null;
		try {
			if (itemInfo instanceof ShortcutInfo) {
				ShortcutInfo info = (ShortcutInfo) itemInfo;
				packageName = info.intent.getComponent().getPackageName();
			} else if (itemInfo instanceof AppInfo) {
				AppInfo app = (AppInfo) itemInfo;
				packageName = app.intent.getComponent().getPackageName();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageName;
	}

	/**
	 * Prefers the intent's explicit package, then the component's; returns an empty string, never
	 * null, when neither exists.
	 */
	public static String getPackageName(Intent mIntent) {
		try {
			if (mIntent != null) {
				String mName = mIntent.getPackage();
				if (mName == null && mIntent.getComponent() != null) {
					mName = mIntent.getComponent().getPackageName();
				}
				if (mName != null) {
					return mName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Write the fields of this item to the DB
	 *
	 * @param values
	 */
	public void onAddToDatabase(ContentValues values) {
		values.put("itemType", itemType);
		values.put("container", container);
		values.put("screen", screenId);
		values.put("cellX", cellX);
		values.put("cellY", cellY);
		values.put("spanX", spanX);
		values.put("spanY", spanY);
		// A null title is written as an empty string so the column is never null.
		values.put("title", title == null ? "" : title.toString());
		values.put("extendId", extendId);
		values.put("msgCount", messageCount);
		values.put("msgVer", messageVersion);
		values.put("displayMode", displayMode);
		values.put("state", state);
		values.put("openTime", openTime);
	}

	/**
	 * Subclasses that carry an intent must override this; the base type always throws.
	 */
	public Intent getIntent() {
		throw new RuntimeException("Unexpected Intent");
	}

	public void unbind() {
	}

	/** 解析数据库传过来的数据 */
	public void parse(Cursor c) {
		title = c.getString(c.getColumnIndex("title"));
		id = c.getLong(c.getColumnIndex("_id"));
		// Read as int although container is a long, so values outside int range are cut.
		container = c.getInt(c.getColumnIndex("container"));
		screenId = c.getLong(c.getColumnIndex("screen"));
		cellX = c.getInt(c.getColumnIndex("cellX"));
		cellY = c.getInt(c.getColumnIndex("cellY"));
		spanX = c.getInt(c.getColumnIndex("spanX"));
		spanY = c.getInt(c.getColumnIndex("spanY"));
		itemType = c.getInt(c.getColumnIndex("itemType"));
		extendId = c.getLong(c.getColumnIndex("extendId"));
		messageCount = c.getInt(c.getColumnIndex("msgCount"));
		messageVersion = c.getLong(c.getColumnIndex("msgVer"));
		displayMode = c.getInt(c.getColumnIndex("displayMode"));
		state = c.getInt(c.getColumnIndex("state"));
		openTime = c.getString(c.getColumnIndex("openTime"));
	}

	@Override
	public String toString() {
		// Prints the dropPos array reference, not its contents.
		return "Item(id=" + this.id + " type=" + this.itemType
				+ " container=" + container + " screen=" + screenId
				+ " cellX=" + cellX + " cellY=" + cellY + " spanX=" + spanX
				+ " spanY=" + spanY + " dropPos=" + dropPos + ")";
	}

	/**
	 * Writes the given cell, not this item's cellX and cellY fields.
	 */
	public void updateValuesWithCoordinates(ContentValues values, int cellX, int cellY) {
		values.put("cellX", cellX);
		values.put("cellY", cellY);
	}

	/**
	 * The buffer is sized to the raw ARGB size, for example 4 × 96 × 96 = 36,864 bytes, an upper
	 * guess for the PNG; returns null if writing fails.
	 */
	public static byte[] flattenBitmap(Bitmap bitmap) {
		// Try go guesstimate how much space the icon will take when serialized
		// to avoid unnecessary allocations/copies during the write.
		int size = bitmap.getWidth() * bitmap.getHeight() * 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			return out.toByteArray();
		} catch (IOException e) {
			Log.w("Favorite", "Could not write icon");
			return null;
		}
	}

	/**
	 * A null bitmap leaves the icon column unset instead of clearing it.
	 */
	public static void writeBitmap(ContentValues values, Bitmap bitmap) {
		if (bitmap != null) {
			byte[] data = flattenBitmap(bitmap);
			values.put("icon", data);
		}
	}

	/* Custom comparator that places folders before items of other types.
	 */
	public static class UpdateItemLocationsComparator implements Comparator<ItemInfo> {
		@Override
		public int compare(ItemInfo lhs, ItemInfo rhs) {
			if (lhs.getClass() == rhs.getClass()) {
				return 0;
			} else {
				// if lhs and rhs are not the same class (shortcut vs folder)
				// then a folder goes first
				return (lhs instanceof FolderInfo) ? -1 : 1;
			}
		}
	}

	/**
	 * openTime and the preview image are not copied; childView and dropPos are shared references.
	 */
	public void copy(ItemInfo ret) {
		ret.id = this.id;
		ret.itemType = this.itemType;
		ret.container = this.container;
		ret.screenId = this.screenId;
		ret.cellX = this.cellX;
		ret.cellY = this.cellY;
		ret.spanX = this.spanX;
		ret.spanY = this.spanY;
		ret.minSpanX = this.minSpanX;
		ret.minSpanY = this.minSpanY;
		ret.requiresDbUpdate = this.requiresDbUpdate;
		ret.title = this.title;
		ret.childView = this.childView;
		ret.dropPos = this.dropPos;
		ret.extendId = this.extendId;
		ret.messageCount = this.messageCount;
		ret.messageVersion = this.messageVersion;
		ret.displayMode = this.displayMode;
		ret.state = this.state;
	}
}
