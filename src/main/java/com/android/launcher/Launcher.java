package com.android.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.launcher.bean.AppInfo;
import com.android.launcher.bean.FolderInfo;
import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.NetApp;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.db.LauncherSettings;
import com.android.launcher.download.DownloadTask;
import com.android.launcher.download.DownloadUtil;
import com.android.launcher.log.Log;
import com.android.launcher.util.Const;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.TitleProfile;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The home screen activity: the workspace of pages with apps, folders and widgets over the
 * wallpaper.
 */
public class Launcher extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
	private static final String TAG = "Launcher";

	private LauncherModel mModel;
	private IconCache mIconCache;
	private DragController mDragController;
	private DragLayer mDragLayer;
	private Workspace mWorkspace;
	private Folder mOpenFolder;
	private final Handler mHandler = new Handler();
	private boolean mWorkspaceLoading = true;

	public static void actionLauncher(Context context) {
		Intent intent = new Intent(context, Launcher.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LauncherAppState app = LauncherAppState.getInstance();
		mModel = app.setLauncher(this);
		mIconCache = app.getIconCache();
		mDragController = new DragController(this);
		setContentView(R.layout.launcher);
		mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
		mWorkspace = (Workspace) findViewById(R.id.workspace);
		mDragLayer.setup(this, mDragController);
		mWorkspace.setup(this, (ViewGroup) findViewById(R.id.page_indicator));
		mDragController.addDropTarget(mWorkspace);
		mModel.startLoader();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (LauncherAppState.getInstance().getLaunche() == this) {
			LauncherAppState.getInstance().setLauncher(null);
		}
	}

	@Override
	public void onBackPressed() {
		if (mOpenFolder != null) {
			closeFolder();
		}
	}

	public Workspace getWorkspace() {
		return mWorkspace;
	}

	public DragLayer getDragLayer() {
		return mDragLayer;
	}

	public DragController getDragController() {
		return mDragController;
	}

	public LauncherModel getModel() {
		return mModel;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public boolean isFullScreen() {
		return (getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	public int getStatusBarHeight() {
		return Util.getStatusBarHeight(this);
	}

	public int getCurrentWorkspaceScreen() {
		return mWorkspace.getCurrentPage();
	}

	/** The workspace is locked while the model loads it. */
	public boolean isWorkspaceLocked() {
		return mWorkspaceLoading;
	}

	/** Shows the loaded pages and their items, on the default home screen. */
	void bindWorkspace(ArrayList<Long> screens, ArrayList<ItemInfo> items) {
		mWorkspace.removeAllScreens();
		for (int i = 0; i < screens.size(); i++) {
			mWorkspace.insertNewWorkspaceScreen(screens.get(i), i);
		}
		for (ItemInfo item : items) {
			bindItem(item);
		}
		mWorkspace.setCurrentPage(SettingInfo.getInstance(this).getDefaultHomeScreen());
		mWorkspaceLoading = false;
	}

	/** Puts an item's view on its page: icons, folders and widgets by item type. */
	public void bindItem(ItemInfo item) {
		View view = createItemView(item);
		if (view == null) {
			return;
		}
		if (view.getTag() == null) {
			view.setTag(item);
		}
		if (!mWorkspace.addInScreen(view, item.screenId, item.cellX, item.cellY, item.spanX, item.spanY)) {
			Log.w(TAG, "no room for " + item);
		}
	}

	private View createItemView(ItemInfo item) {
		switch (item.itemType) {
			case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
			case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
			case LauncherSettings.Favorites.ITEM_TYPE_NET_APPLICATION:
				return createShortcut((ShortcutInfo) item);
			case LauncherSettings.Favorites.ITEM_TYPE_FOLDER:
				return FolderIcon.fromXml(R.layout.folder_icon, this, mWorkspace, (FolderInfo) item, mIconCache);
			// The launcher's own widgets, by item type
			default:
				return null;
		}
	}

	public View createShortcut(ShortcutInfo info) {
		BubbleTextView view = (BubbleTextView) LayoutInflater.from(this).inflate(R.layout.application, null, false);
		view.applyFromShortcutInfo(info, mIconCache);
		view.setOnClickListener(this);
		return view;
	}

	/** Newly installed apps get an icon in the first free cell, on a new page when all are full. */
	void bindAppsAdded(ArrayList<AppInfo> apps) {
		int[] cell = new int[2];
		for (AppInfo app : apps) {
			if (hasShortcut(app)) {
				continue;
			}
			long screenId = -1;
			ArrayList<Long> screens = mWorkspace.getScreenOrder();
			for (int i = 0; i < screens.size() && screenId < 0; i++) {
				if (mWorkspace.getScreenWithId(screens.get(i)).getVacantCell(cell, 1, 1)) {
					screenId = screens.get(i);
				}
			}
			if (screenId < 0) {
				screenId = addWorkspaceCellLayout(screens.size());
				cell[0] = cell[1] = 0;
			}
			ShortcutInfo info = app.makeShortcut();
			LauncherModel.addOrMoveItemInDatabase(this, info, LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId,
					cell[0], cell[1]);
			bindItem(info);
		}
	}

	private boolean hasShortcut(AppInfo app) {
		for (ItemInfo item : LauncherModel.sBgItemsIdMap.values()) {
			if (item instanceof ShortcutInfo && ((ShortcutInfo) item).intent != null
					&& app.componentName.equals(((ShortcutInfo) item).intent.getComponent())) {
				return true;
			}
		}
		return false;
	}

	/** Adds an empty page at a page index and saves the page order; returns its screen id. */
	public long addWorkspaceCellLayout(int index) {
		ArrayList<Long> screens = mWorkspace.getScreenOrder();
		long screenId = screens.isEmpty() ? 0 : Collections.max(screens) + 1;
		mWorkspace.insertNewWorkspaceScreen(screenId, index);
		LauncherModel.updateWorkspaceScreenOrder(this, screens);
		return screenId;
	}

	/** Takes an icon off its page or out of its folder. */
	public void removeitemForShortcur(ShortcutInfo item) {
		if (item.container >= 0) {
			FolderInfo folder = new FolderInfo();
			folder.id = item.container;
			View icon = mWorkspace.getViewForItem(folder);
			if (icon instanceof FolderIcon) {
				((FolderIcon) icon).removeItem(item);
			}
		} else {
			View view = mWorkspace.getViewForItem(item);
			if (view != null) {
				((CellLayout) view.getParent().getParent()).removeView(view);
			}
		}
	}

	/**
	 * Groups the apps on the pages into two folders: system apps (those with a default title, or
	 * installed with the system) and the others. Each folder takes the place of its first app.
	 */
	public void autoClassify() {
		ArrayList<ShortcutInfo> system = new ArrayList<ShortcutInfo>();
		ArrayList<ShortcutInfo> other = new ArrayList<ShortcutInfo>();
		for (ItemInfo item : new ArrayList<ItemInfo>(LauncherModel.sBgItemsIdMap.values())) {
			if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION
					&& item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP
					&& item.displayMode == ItemInfo.DISPLAY_MODE_VISIBLE) {
				String pkg = ItemInfo.getPackageName((ShortcutInfo) item);
				boolean isSystem = TitleProfile.hasDefaultTitle(this, pkg) || PackageUtil.isSystemApp(this, pkg);
				(isSystem ? system : other).add((ShortcutInfo) item);
			}
		}
		classifyIntoFolder(system, Const.TYPE_FOLDER_SYSTEM_APP);
		classifyIntoFolder(other, Const.TYPE_FOLDER_OTHER);
	}

	private void classifyIntoFolder(ArrayList<ShortcutInfo> apps, long type) {
		if (apps.size() < 2) {
			return;
		}
		ShortcutInfo first = apps.get(0);
		FolderInfo folder = new FolderInfo();
		folder.title = TitleProfile.getDefaultFolderTitle(this, type);
		folder.extendId = type;
		for (ShortcutInfo app : apps) {
			removeitemForShortcur(app);
		}
		LauncherModel.addOrMoveItemInDatabase(this, folder, LauncherSettings.Favorites.CONTAINER_DESKTOP,
				first.screenId, first.cellX, first.cellY);
		LauncherModel.sBgFolders.put(folder.id, folder);
		for (int i = 0; i < apps.size(); i++) {
			LauncherModel.addOrMoveItemInDatabase(this, apps.get(i), folder.id, 0, i, 0);
			folder.contents.add(apps.get(i));
		}
		bindItem(folder);
	}

	/** Goes back to the first run's home screen. */
	public void initializeLauncher() {
		mWorkspaceLoading = true;
		android.database.sqlite.SQLiteDatabase db = LauncherAppState.getLauncherProvider().getDatabaseHelper()
				.getWritableDatabase();
		db.delete("favorites", null, null);
		db.delete("workspaceScreens", null, null);
		LauncherAppState.getLauncherProvider().getDatabaseHelper().loadFavorites(db, R.xml.default_workspace);
		mModel.startLoader();
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag instanceof NetApp) {
			onClickNetApplication((BubbleTextView) v, (NetApp) tag);
		} else if (tag instanceof ShortcutInfo) {
			onClickShortCut((BubbleTextView) v, (ShortcutInfo) tag);
		} else if (tag instanceof FolderInfo && v instanceof FolderIcon) {
			openFolder((FolderIcon) v);
		}
	}

	public void onClickShortCut(BubbleTextView v, ShortcutInfo info) {
		startActivitySafely(info.intent, info, isNeededClearTopApp(info));
	}

	/** A recommended app: a link opens in the browser, an app is offered for download. */
	public void onClickNetApplication(BubbleTextView v, NetApp app) {
		if (app.appType == NetApp.APP_TYPE_URL) {
			Util.openUrl(this, app.url);
		} else {
			DownloadUtil.getInstance().downloaApp(this, DownloadTask.TYPE_LAUNCHER, app);
		}
	}

	/** An app with unread messages is opened from its start screen. */
	public boolean isNeededClearTopApp(ShortcutInfo info) {
		return info.messageCount > 0;
	}

	public boolean startActivitySafely(Intent intent) {
		try {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Launcher does not have the permission to launch " + intent, e);
		}
		return false;
	}

	/** Starts an icon's app and keeps when it was opened (recently used apps). */
	public boolean startActivitySafely(Intent intent, ShortcutInfo item, boolean clearTop) {
		Intent launch = new Intent(intent);
		if (clearTop) {
			launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		boolean started = startActivitySafely(launch);
		if (started && item.id != ItemInfo.NO_ID) {
			item.openTime = String.valueOf(System.currentTimeMillis());
			LauncherModel.updateItemInDatabase(this, item);
		}
		return started;
	}

	@Override
	public boolean onLongClick(View v) {
		if (mWorkspaceLoading || mDragController.isDragging() || !(v.getParent() instanceof ShortcutAndWidgetContainer)
				|| v.getParent().getParent().getParent() != mWorkspace) {
			return false;
		}
		mWorkspace.startDrag(v);
		return true;
	}

	public Folder getOpenFolder() {
		return mOpenFolder;
	}

	/** Shows the folder's apps over the workspace. */
	void openFolder(FolderIcon icon) {
		closeFolder();
		Folder folder = Folder.fromXml(this);
		folder.mFolderIcon = icon;
		CellLayout page = (CellLayout) mWorkspace.getChildAt(mWorkspace.getCurrentPage());
		folder.bind(this, icon.getFolderInfo(), page.getCellWidth(), page.getCellHeight());
		mDragLayer.addView(folder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mOpenFolder = folder;
	}

	void closeFolder() {
		if (mOpenFolder != null) {
			mDragLayer.removeView(mOpenFolder);
			mOpenFolder = null;
		}
	}
}
