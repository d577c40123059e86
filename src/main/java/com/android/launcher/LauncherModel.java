package com.android.launcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.launcher.bean.AppInfo;
import com.android.launcher.bean.FolderInfo;
import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.NetApp;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.db.DbProvider;
import com.android.launcher.db.LauncherSettings;
import com.android.launcher.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the favorites and the installed apps on a worker thread and hands them to the Launcher
 * on the main thread; keeps the favorites table in step with the workspace. As a receiver it
 * follows apps being installed and removed.
 */
public class LauncherModel extends BroadcastReceiver {
	private static final String TAG = "Launcher.Model";

	/** The folders of the workspace by id, with their contents. */
	public static final HashMap<Long, FolderInfo> sBgFolders = new HashMap<Long, FolderInfo>();
	/** Every item the last load bound, by id. */
	static final HashMap<Long, ItemInfo> sBgItemsIdMap = new HashMap<Long, ItemInfo>();

	private final LauncherAppState mApp;
	private final IconCache mIconCache;
	private final AllAppsList mBgAllAppsList = new AllAppsList();
	/**
	 * Launcher binds always go through this main-thread handler.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * One worker thread runs loads and package events one at a time, in the order they were
	 * posted.
	 */
	private final Handler mWorker;
	private Launcher mLauncher;

	LauncherModel(LauncherAppState app, IconCache iconCache) {
		mApp = app;
		mIconCache = iconCache;
		HandlerThread workerThread = new HandlerThread("launcher-loader");
		workerThread.start();
		mWorker = new Handler(workerThread.getLooper());
	}

	void initialize(Launcher launcher) {
		mLauncher = launcher;
	}

	public AllAppsList getAllAppList() {
		return mBgAllAppsList;
	}

	/** Loads the workspace and all apps, then binds them to the Launcher. */
	public void startLoader() {
		mWorker.post(new Runnable() {
			public void run() {
				final Context context = mApp.getContext();
				final ArrayList<Long> screens = loadWorkspaceScreens(context);
				final ArrayList<ItemInfo> items = loadWorkspace(context, screens);
				final ArrayList<AppInfo> apps = loadAllApps(context, null);
				mHandler.post(new Runnable() {
					public void run() {
						// The list is replaced whole, so no entry from an earlier load survives.
						synchronized (mBgAllAppsList) {
							mBgAllAppsList.data.clear();
							mBgAllAppsList.data.addAll(apps);
						}
						// With no Launcher set, the all-apps list is still updated, but the
						// workspace result is not bound.
						if (mLauncher != null) {
							mLauncher.bindWorkspace(screens, items);
							mLauncher.bindAllApplications(apps);
						}
					}
				});
			}
		});
	}

	private static ArrayList<Long> loadWorkspaceScreens(Context context) {
		ArrayList<Long> screens = new ArrayList<Long>();
		// Sorted by rank, so a screen's index in the list is its page position.
		Cursor c = context.getContentResolver().query(LauncherSettings.WorkspaceScreens.CONTENT_URI, null, null, null,
				LauncherSettings.WorkspaceScreens.SCREEN_RANK);
		while (c.moveToNext()) {
			screens.add(c.getLong(c.getColumnIndex(LauncherSettings.WorkspaceScreens._ID)));
		}
		c.close();
		return screens;
	}

	/**
	 * Reads the favorites: folders get their contents, hidden items and apps that are gone are
	 * left out (the latter also from the table). Screens that items use but the list lacks are
	 * added to it.
	 */
	private ArrayList<ItemInfo> loadWorkspace(Context context, ArrayList<Long> screens) {
		ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		ArrayList<ShortcutInfo> folderItems = new ArrayList<ShortcutInfo>();
		PackageManager pm = context.getPackageManager();
		// Every writer of sBgFolders and sBgItemsIdMap in this class locks on sBgFolders.
		synchronized (sBgFolders) {
			// Cleared first so that a reload drops items deleted since the last load.
			sBgFolders.clear();
			sBgItemsIdMap.clear();
			Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null, null, null, null);
			while (c.moveToNext()) {
				ItemInfo item = createItem(c.getInt(c.getColumnIndex(LauncherSettings.Favorites.ITEM_TYPE)));
				item.parse(c);
				// Only plain applications are checked. Shortcuts and net apps whose target is gone
				// are kept.
				if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION
						&& pm.resolveActivity(((ShortcutInfo) item).intent, 0) == null) {
					deleteItemFromDatabase(context, item);
					continue;
				}
				sBgItemsIdMap.put(item.id, item);
				if (item instanceof FolderInfo) {
					sBgFolders.put(item.id, (FolderInfo) item);
				}
				// A container of 0 or more is looked up as a folder id. Folders themselves always
				// go to the workspace branch.
				if (item.container >= 0 && item instanceof ShortcutInfo) {
					folderItems.add((ShortcutInfo) item);
				} else if (item.displayMode == ItemInfo.DISPLAY_MODE_VISIBLE) {
					// A screen that items use but the screens table lacks is appended as the last
					// page, and the whole order is saved again.
					if (!screens.contains(item.screenId)) {
						screens.add(item.screenId);
						updateWorkspaceScreenOrder(context, screens);
					}
					items.add(item);
				}
			}
			c.close();
			// Contents are attached after the cursor is done because a folder's row may come after
			// its items. An item whose folder is missing, or which is hidden, stays in
			// sBgItemsIdMap but is in no folder.
			for (ShortcutInfo item : folderItems) {
				FolderInfo folder = sBgFolders.get(item.container);
				if (folder != null && item.displayMode == ItemInfo.DISPLAY_MODE_VISIBLE) {
					folder.contents.add(item);
				}
			}
		}
		// The workspace always has at least one page: screen 0 at rank 0.
		if (screens.isEmpty()) {
			screens.add(0L);
			updateWorkspaceScreenOrder(context, screens);
		}
		return items;
	}

	/**
	 * Applications and shortcuts share ShortcutInfo. Unknown types become a plain ItemInfo.
	 */
	private static ItemInfo createItem(int itemType) {
		switch (itemType) {
			case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
			case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
				return new ShortcutInfo();
			case LauncherSettings.Favorites.ITEM_TYPE_NET_APPLICATION:
				return new NetApp();
			case LauncherSettings.Favorites.ITEM_TYPE_FOLDER:
				return new FolderInfo();
			default:
				return new ItemInfo();
		}
	}

	/** The launcher activities installed, of one package or (null) of all. */
	private ArrayList<AppInfo> loadAllApps(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		// A null package leaves the query open to every package.
		main.setPackage(packageName);
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
			apps.add(new AppInfo(pm, info, mIconCache));
		}
		return apps;
	}

	/**
	 * Installs add the package's apps to the all-apps list and the workspace; removals take them
	 * out of both.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		final String action = intent.getAction();
		final String packageName = intent.getData().getSchemeSpecificPart();
		// Updates (EXTRA_REPLACING) and CHANGED broadcasts are dropped, so an updated app keeps
		// its icons and rows.
		if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) || Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			return;
		}
		mWorker.post(new Runnable() {
			public void run() {
				// Each list stays empty unless the action matches, so a removal converts no net
				// apps.
				final ArrayList<AppInfo> added = Intent.ACTION_PACKAGE_ADDED.equals(action)
						? loadAllApps(context, packageName) : new ArrayList<AppInfo>();
				final List<ShortcutInfo> removed = Intent.ACTION_PACKAGE_REMOVED.equals(action)
						? removeShortcutListWithAppPackage(context, packageName) : new ArrayList<ShortcutInfo>();
				// net-app icons of the package become the app
				final ArrayList<ShortcutInfo> installed = installNetApps(context, packageName, added);
				mHandler.post(new Runnable() {
					public void run() {
						synchronized (mBgAllAppsList) {
							// Removing before adding keeps the list at one set of entries per
							// package.
							mBgAllAppsList.removePackage(packageName);
							mBgAllAppsList.data.addAll(added);
						}
						if (mLauncher != null) {
							mLauncher.bindNetAppsInstalled(installed);
							mLauncher.bindAppsAdded(added);
							// the all-apps list is built again from the list as it is now
							mLauncher.bindAllApplications(new ArrayList<AppInfo>(mBgAllAppsList.data));
							for (ShortcutInfo item : removed) {
								mLauncher.removeitemForShortcur(item);
							}
						}
					}
				});
			}
		});
	}

	/** Deletes the package's icons (on the workspace and in folders) from the table; returns them. */
	public List<ShortcutInfo> removeShortcutListWithAppPackage(Context context, String packageName) {
		ArrayList<ShortcutInfo> removed = new ArrayList<ShortcutInfo>();
		synchronized (sBgFolders) {
			// Loops over a copy because deleteItemFromDatabase removes entries from the map. The
			// lock is reentrant, so the nested lock does not block.
			for (ItemInfo item : new ArrayList<ItemInfo>(sBgItemsIdMap.values())) {
				if (item instanceof ShortcutInfo && packageName.equals(ItemInfo.getPackageName(((ShortcutInfo) item).intent))) {
					removed.add((ShortcutInfo) item);
					deleteItemFromDatabase(context, item);
				}
			}
		}
		return removed;
	}

	public static ComponentName getComponentNameFromResolveInfo(ResolveInfo info) {
		return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/** Saves an item at a place: a new row for an unsaved item, else its row is moved. */
	public static void addOrMoveItemInDatabase(Context context, ItemInfo item, long container, long screenId,
			int cellX, int cellY) {
		item.container = container;
		item.screenId = screenId;
		item.cellX = cellX;
		item.cellY = cellY;
		// NO_ID marks an unsaved item. Its id comes from the inserted row's URI, and only new
		// items are added to the map here.
		if (item.id == ItemInfo.NO_ID) {
			ContentValues values = new ContentValues();
			item.onAddToDatabase(values);
			item.id = android.content.ContentUris.parseId(
					context.getContentResolver().insert(LauncherSettings.Favorites.CONTENT_URI, values));
			synchronized (sBgFolders) {
				sBgItemsIdMap.put(item.id, item);
			}
		} else {
			updateItemInDatabase(context, item);
		}
	}

	public static void updateItemInDatabase(Context context, ItemInfo item) {
		ContentValues values = new ContentValues();
		item.onAddToDatabase(values);
		context.getContentResolver().update(LauncherSettings.Favorites.getContentUri(item.id, false), values, null, null);
	}

	public static void deleteItemFromDatabase(Context context, ItemInfo item) {
		// The row is deleted first, then the map entries. Deleting a folder removes only its own
		// row.
		context.getContentResolver().delete(LauncherSettings.Favorites.getContentUri(item.id, false), null, null);
		synchronized (sBgFolders) {
			sBgItemsIdMap.remove(item.id);
			sBgFolders.remove(item.id);
		}
	}

	/**
	 * Turns the net-app icons (recommended apps) of a package that got installed into icons of its
	 * app, in the same row and place; returns the new items.
	 */
	private ArrayList<ShortcutInfo> installNetApps(Context context, String packageName, ArrayList<AppInfo> apps) {
		ArrayList<ShortcutInfo> installed = new ArrayList<ShortcutInfo>();
		// A package with no launcher activity has nothing to convert to.
		if (apps.isEmpty()) {
			return installed;
		}
		synchronized (sBgFolders) {
			// Loops over a copy because entries are replaced while looping.
			for (ItemInfo item : new ArrayList<ItemInfo>(sBgItemsIdMap.values())) {
				if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_NET_APPLICATION
						&& packageName.equals(((ShortcutInfo) item).packName)) {
					// Every matching net-app icon takes the package's first launcher activity.
					ShortcutInfo app = apps.get(0).makeShortcut();
					// The title is kept across copy so the new icon shows the app's name.
					CharSequence title = app.title;
					item.copy(app);
					// The type is set after copy so the row is saved as a plain application.
					app.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
					app.title = title;
					updateItemInDatabase(context, app);
					// It has the same id, so this replaces the net-app entry.
					sBgItemsIdMap.put(app.id, app);
					installed.add(app);
				}
			}
		}
		return installed;
	}

	// ---- Look-ups of the folder apps service (recommended net apps) ----

	/** The folder with this extend id (e.g. Const.TYPE_FOLDER_PLAY), or null. */
	public static FolderInfo getFolderByExtendId(Context context, long extendId) {
		FolderInfo folder = null;
		Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null,
				LauncherSettings.Favorites.ITEM_TYPE + "=? AND " + LauncherSettings.Favorites.EXTEND_ID + "=?",
				new String[] { String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_FOLDER), String.valueOf(extendId) },
				null);
		// Only the first matching folder is returned.
		if (c.moveToFirst()) {
			folder = new FolderInfo();
			folder.parse(c);
		}
		c.close();
		return folder;
	}

	/** Whether the user took the net app with this extend id off the home screen (its row is hidden). */
	public static boolean isNetAppDelete(Context context, long extendId) {
		return DbProvider.count(context, LauncherSettings.Favorites.CONTENT_URI,
				LauncherSettings.Favorites.ITEM_TYPE + "=? AND " + LauncherSettings.Favorites.EXTEND_ID + "=? AND "
						+ LauncherSettings.Favorites.DISPLAY_MODE + "=?",
				new String[] { String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_NET_APPLICATION),
						String.valueOf(extendId), String.valueOf(ItemInfo.DISPLAY_MODE_HIDE) }) > 0;
	}

	/** Whether the user took the net app of this package (or url) off the home screen. */
	public static boolean isNetAppDelete(Context context, String packageName) {
		return DbProvider.count(context, LauncherSettings.Favorites.CONTENT_URI,
				LauncherSettings.Favorites.ITEM_TYPE + "=? AND " + LauncherSettings.Favorites.PACKAGENAME + "=? AND "
						+ LauncherSettings.Favorites.DISPLAY_MODE + "=?",
				new String[] { String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_NET_APPLICATION), packageName,
						String.valueOf(ItemInfo.DISPLAY_MODE_HIDE) }) > 0;
	}

	/** Whether an icon of another package already has this title. */
	public static boolean isTitleExistedWithDiffPkg(Context context, String title, String packageName) {
		// In SQL, PACKAGENAME != ? is never true for a NULL package, so rows with no package are
		// not counted.
		return DbProvider.count(context, LauncherSettings.Favorites.CONTENT_URI,
				LauncherSettings.Favorites.TITLE + "=? AND " + LauncherSettings.Favorites.PACKAGENAME + "!=?",
				new String[] { title, packageName }) > 0;
	}

	/** Whether the home screen (pages or folders) has an icon of the package. */
	public static boolean isExisted(Context context, String packageName) {
		return DbProvider.count(context, LauncherSettings.Favorites.CONTENT_URI,
				LauncherSettings.Favorites.PACKAGENAME + "=?", new String[] { packageName }) > 0;
	}

	/** The icon that starts the component ("package/class", e.g. Const.THEME_SHOP_INTENT), or null. */
	public static ShortcutInfo getItemInfoForIntent(Context context, String component) {
		ComponentName cn = ComponentName.unflattenFromString(component);
		Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null,
				LauncherSettings.Favorites.INTENT + " IS NOT NULL", null, null);
		// The finally block closes the cursor on the early return too.
		try {
			while (c.moveToNext()) {
				ShortcutInfo info = new ShortcutInfo();
				info.parse(c);
				// Every row with an intent is parsed; the first one whose component matches wins.
				if (info.intent != null && cn.equals(info.intent.getComponent())) {
					return info;
				}
			}
		} finally {
			c.close();
		}
		return null;
	}

	/** The icon of an app with none of its own (the icon cache's default icon). */
	public Bitmap getFallbackIcon() {
		return mIconCache.getIcon(new Intent());
	}

	/** Saves the page order: each screen id gets its index as rank. */
	static void updateWorkspaceScreenOrder(Context context, ArrayList<Long> screens) {
		ContentResolver cr = context.getContentResolver();
		// All rows are rewritten: [5, 2, 9] becomes 5→0, 2→1, 9→2.
		cr.delete(LauncherSettings.WorkspaceScreens.CONTENT_URI, null, null);
		for (int i = 0; i < screens.size(); i++) {
			ContentValues values = new ContentValues();
			values.put(LauncherSettings.WorkspaceScreens._ID, screens.get(i));
			values.put(LauncherSettings.WorkspaceScreens.SCREEN_RANK, i);
			cr.insert(LauncherSettings.WorkspaceScreens.CONTENT_URI, values);
		}
	}

	/**
	 * Warns when a copy of an item disagrees with the loaded item of the same id on where it is.
	 */
	public static void checkItemInfo(ItemInfo item) {
		ItemInfo modelItem = sBgItemsIdMap.get(item.id);
		// Only another object with the same id counts, and only its position fields are compared.
		if (modelItem != null && modelItem != item && (modelItem.container != item.container
				|| modelItem.screenId != item.screenId || modelItem.cellX != item.cellX || modelItem.cellY != item.cellY)) {
			Log.w(TAG, "item " + item + " differs from the loaded " + modelItem);
		}
	}

	/** The desktop items of a display mode (1: hidden) as the favorites table holds them. */
	public static ArrayList<ItemInfo> getItemInfoWithDisplayMode(Context context, int displayMode) {
		ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null,
				LauncherSettings.Favorites.DISPLAY_MODE + "=? AND " + LauncherSettings.Favorites.CONTAINER + "=?",
				new String[] { String.valueOf(displayMode), String.valueOf(LauncherSettings.Favorites.CONTAINER_DESKTOP) },
				null);
		while (c.moveToNext()) {
			ItemInfo item = createItem(c.getInt(c.getColumnIndex(LauncherSettings.Favorites.ITEM_TYPE)));
			item.parse(c);
			items.add(item);
		}
		c.close();
		return items;
	}

	/** The intent of the package's favorite with that title, or null. */
	public static Intent getItemIntentForTitle(Context context, String packageName, String title) {
		Intent intent = null;
		Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
				new String[] { LauncherSettings.Favorites.INTENT }, LauncherSettings.Favorites.TITLE + "=?",
				new String[] { title }, null);
		// Stops at the first match. Rows with a null or unparsable intent are skipped, and a null
		// packageName accepts any package.
		while (intent == null && c.moveToNext()) {
			try {
				Intent found = c.isNull(0) ? null : Intent.parseUri(c.getString(0), 0);
				if (found != null && (packageName == null || packageName.equals(ItemInfo.getPackageName(found)))) {
					intent = found;
				}
			} catch (java.net.URISyntaxException e) {
				Log.w(TAG, "bad intent of " + title);
			}
		}
		c.close();
		return intent;
	}

	/** The apps and shortcuts opened from the launcher, the most recently opened first. */
	public static List<ItemInfo> getItemInfoListOrderTime(Launcher launcher) {
		ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		Cursor c = launcher.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null,
				LauncherSettings.Favorites.OPEN_TIME + " IS NOT NULL AND " + LauncherSettings.Favorites.ITEM_TYPE + " IN (?,?)",
				new String[] { String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_APPLICATION),
						String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT) },
				"CAST(" + LauncherSettings.Favorites.OPEN_TIME + " AS INTEGER) DESC");
		while (c.moveToNext()) {
			ShortcutInfo item = new ShortcutInfo();
			item.parse(c);
			items.add(item);
		}
		c.close();
		return items;
	}

	/** Saves an icon's marks and message count. */
	public void refreshShortCutMarkInfo(Context context, long id, ShortcutInfo info) {
		// The id argument is checked, not info.id; unsaved items are not written.
		if (id != ItemInfo.NO_ID) {
			updateItemInDatabase(context, info);
		}
	}

	/** All apps, by what the Launcher's list needs. */
	public static class AllAppsList {
		public final ArrayList<AppInfo> data = new ArrayList<AppInfo>();

		void removePackage(String packageName) {
			// Removing from the end keeps the indexes still to visit in place.
			for (int i = data.size() - 1; i >= 0; i--) {
				if (data.get(i).componentName.getPackageName().equals(packageName)) {
					data.remove(i);
				}
			}
		}
	}
}
