package com.android.launcher;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.launcher.bean.AppInfo;
import com.android.launcher.bean.DeskBean;
import com.android.launcher.bean.EditModeBtnInfo;
import com.android.launcher.bean.FolderInfo;
import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.NetApp;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.db.LauncherSettings;
import com.android.launcher.download.DownloadTask;
import com.android.launcher.download.DownloadUtil;
import com.android.launcher.log.Log;
import com.android.launcher.manager.WidgetNotificationManager;
import com.android.launcher.service.CustomJCommonService;
import com.android.launcher.util.Const;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.SPUtil;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.TitleProfile;
import com.android.launcher.util.Util;
import com.android.launcher.widget.AllAppsViewWidget;
import com.android.launcher.widget.SearchWidgetViewSingleLine;
import com.android.launcher.widget.SearchWidgetViewTwoLine;
import com.android.launcher.util.WallpaperUtil;
import com.android.launcher.widget.WeatherWidgetView;
import com.android.launcher.widget.WeatherWidgetViewSingleLine;
import com.android.launcher.widget.FastCleanWidgetView;
import com.android.launcher.widget.FastSwitchWidgetView;
import com.android.launcher.widget.MusicPlayerWidgetView;
import com.obvivio.launcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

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
	/** The quick menu, over the workspace and hidden until it is opened */
	private LauncherMenuView mLauncherMenuView;
	private final Handler mHandler = new Handler();
	private boolean mWorkspaceLoading = true;
	// Edit mode: the edit bar, its panels and the one shown
	private View mEditModeBar;
	private ArrangePagedView mArrangeView;
	private HideAppPagedView mHideAppView;
	private WallpaperListPagedView mWallpaperListView;
	private ThemeListPagedView mThemeListView;
	private View mEditPanel;
	private int mEditBarPadding;
	private boolean mInEditMode;
	private ThumbView mThumbView;
	// The all-apps list and the search panel, over the workspace
	private AllAppsListView mAllAppsListView;
	private SearchView mSearchView;
	private HashMap<Long, ArrayList<NetApp>> mNetApplicationInfoMaps;

	public static void actionLauncher(Context context) {
		Intent intent = new Intent(context, Launcher.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LauncherAppState app = LauncherAppState.getInstance();
		// setLauncher registers this instance and hands back the model.
		mModel = app.setLauncher(this);
		mIconCache = app.getIconCache();
		// The theme initTheme chose (named in /sdcard/theme, or the installed default one), with its wallpaper
		ThemeUtil themeUtil = ThemeUtil.getInstant(this);
		themeUtil.initTheme();
		if (themeUtil.needChangeWallpaper) {
			themeUtil.needChangeWallpaper = false;
			themeUtil.setThemeWallpaper(this);
		}
		// The receiver flags exist from API 33. NOT_EXPORTED keeps other apps' broadcasts of
		// action.changeTheme from reaching it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mChangeThemeReceiver, new IntentFilter("action.changeTheme"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mChangeThemeReceiver, new IntentFilter("action.changeTheme"));
		}
		mDragController = new DragController(this);
		setContentView(R.layout.launcher);
		mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
		mWorkspace = (Workspace) findViewById(R.id.workspace);
		mDragLayer.setup(this, mDragController);
		mWorkspace.setup(this, (ViewGroup) findViewById(R.id.page_indicator));
		mDragController.addDropTarget(mWorkspace);
		// the quick menu stays over the workspace, hidden until the menu key opens it
		mLauncherMenuView = new LauncherMenuView(this);
		// INVISIBLE rather than GONE keeps the menu laid out, so its panel has a height when
		// showMenu animates it.
		mLauncherMenuView.setVisibility(View.INVISIBLE);
		mDragLayer.addView(mLauncherMenuView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mAllAppsListView = new AllAppsListView(this);
		mAllAppsListView.setVisibility(View.GONE);
		mDragLayer.addView(mAllAppsListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// mWorkspaceLoading stays true until bindWorkspace clears it. Installs, edit mode and long
		// presses wait until then.
		mModel.startLoader();
		// The background service's start: the next offline message, the update check and the hourly
		// alarm; the theme shop shortcut (once) and the theme shop badge
		CustomJCommonService.actionCommonService(this, CustomJCommonService.ACTION_START);
		CustomJCommonService.actionCommonService(this, CustomJCommonService.ACTION_ADD_SHORTCUT);
		CustomJCommonService.actionCommonService(this, CustomJCommonService.ACTION_CHECK_THEME_NEW);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// a wallpaper set meanwhile (a scrolling one is twice the screen wide)
		mWorkspace.suggestWallpaperDimensions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mChangeThemeReceiver);
		// A newer launcher instance may already be registered; only this one's own registration is
		// cleared.
		if (LauncherAppState.getInstance().getLaunche() == this) {
			LauncherAppState.getInstance().setLauncher(null);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes one layer per press: the menu, search, all apps, a folder, the thumbnails,
		// then edit mode. With none open it does nothing, so back never finishes the home screen.
		if (mLauncherMenuView.getVisibility() == View.VISIBLE) {
			dismissMenu();
			return;
		}
		if (mSearchView != null && mSearchView.getVisibility() == View.VISIBLE) {
			mSearchView.hide();
			hideSearchView();
		} else if (mAllAppsListView.getVisibility() == View.VISIBLE) {
			mAllAppsListView.close();
		} else if (mOpenFolder != null) {
			closeFolder();
		} else if (mThumbView != null && mThumbView.getVisibility() == View.VISIBLE) {
			mThumbView.hidden();
		} else if (mInEditMode) {
			exitEditMode();
		}
	}

	/** ThemeDetailActivity and the edit mode's theme list apply a theme through the running launcher. */
	private final BroadcastReceiver mChangeThemeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			applyTheme(intent.getStringExtra("theme_path"));
		}
	};

	/** Applies a theme as ThemeDetailActivity does when the launcher is not running, then the views re-theme. */
	private void applyTheme(String path) {
		// The path is saved first and both icon caches are dropped before the theme is read again,
		// so icons are rebuilt with the new theme.
		SPUtil.getInstant(this).save(ThemeUtil.CURRENT_THEME_PATH, path);
		Util.deleteFile(new File(getCacheDir(), "iconcache"));
		mIconCache.flush();
		ThemeUtil themeUtil = ThemeUtil.getInstant(this);
		themeUtil.clearAllThemeRes();
		themeUtil.clearThemeIcon();
		themeUtil.initCurrent();
		themeUtil.changeIcon(this);
		// The default theme keeps the wallpaper already set.
		if (!themeUtil.checkIsDefaultTheme(this, path)) {
			WallpaperUtil.setWallPaperWithNoPrompt(this,
					((BitmapDrawable) themeUtil.getDrawable(R.drawable.wallpaper_default)).getBitmap());
		}
		sendBroadcast(new Intent(ThemeUtil.ACTION_UPDATE_THEME));
		// the icons are made again with the theme
		mWorkspaceLoading = true;
		mModel.startLoader();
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

	/** The menu key opens the quick menu when it is released, or closes it. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The down event is consumed so only the key-up acts.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mLauncherMenuView.getVisibility() == View.VISIBLE) {
				dismissMenu();
			} else {
				showMenu();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public LauncherMenuView getLauncherMenuView() {
		return mLauncherMenuView;
	}

	/** Opens the quick menu: its panel slides up from the bottom while its background fades in. */
	private void showMenu() {
		closeFolder();
		mLauncherMenuView.setVisibility(View.VISIBLE);
		final View main = mLauncherMenuView.getMainView();
		final View alphaBg = mLauncherMenuView.getMenuAlphaBgView();
		// The value is the fraction still hidden. With a panel 600 px high at 0.5: translation
		// 300, background alpha 0.5, offset 300 - 600 = -300.
		ValueAnimator open = ValueAnimator.ofFloat(1f, 0f);
		open.setDuration(250);
		open.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float hidden = (Float) animation.getAnimatedValue();
				int offset = (int) (hidden * main.getHeight());
				main.setTranslationY(offset);
				alphaBg.setAlpha(1f - hidden);
				// counted as a bottom drawer counts it: minus the height shown
				mLauncherMenuView.setOffsetPixels(offset - main.getHeight());
			}
		});
		open.start();
	}

	/** Closes the quick menu (a tap outside it, back, the menu key, or one of its buttons). */
	public void dismissMenu() {
		mLauncherMenuView.setVisibility(View.INVISIBLE);
	}

	/** Edit mode, from the menu's Edit; the menu is closed first. */
	public void enterEditMode() {
		dismissMenu();
		// Checked after dismissMenu, so the menu closes even when edit mode cannot start yet.
		if (mInEditMode || mWorkspaceLoading) {
			return;
		}
		mInEditMode = true;
		closeFolder();
		if (mEditModeBar == null) {
			mEditModeBar = LayoutInflater.from(this).inflate(R.layout.layout_menu_editmode, mDragLayer, false);
			mDragLayer.addView(mEditModeBar);
			mArrangeView = (ArrangePagedView) mEditModeBar.findViewById(R.id.arrange_workspace);
			mHideAppView = (HideAppPagedView) mEditModeBar.findViewById(R.id.hideapp_workspace);
			mWallpaperListView = (WallpaperListPagedView) mEditModeBar.findViewById(R.id.wallpaperList);
			mThemeListView = (ThemeListPagedView) mEditModeBar.findViewById(R.id.themeList);
			View indicator = mEditModeBar.findViewById(R.id.iv_tab_indicator);
			mArrangeView.setIndicator(indicator);
			mHideAppView.setIndicator(indicator);
			mWallpaperListView.setIndicator(indicator);
			mThemeListView.setIndicator(indicator);
			mEditModeBar.findViewById(R.id.layout_menu_arrange).setOnClickListener(this);
			mEditModeBar.findViewById(R.id.layout_menu_widget).setOnClickListener(this);
			mEditModeBar.findViewById(R.id.layout_menu_wallpaper).setOnClickListener(this);
			mEditModeBar.findViewById(R.id.layout_menu_transitions).setOnClickListener(this);
		}
		DeviceProfile grid = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
		ArrayList<Long> screens = mWorkspace.getScreenOrder();
		// Collections.max needs at least one page. The id max + 1 matches no existing page; the
		// page goes at the end.
		CellLayout addPage = mWorkspace.insertNewWorkspaceScreen(Collections.max(screens) + 1, screens.size());
		// The button spans the whole page.
		addEditModeBtn(addPage, EditModeBtnInfo.BUTTON_TYPE_ADD, R.drawable.thumb_btn_add, grid.numColumns, grid.numRows);
		// The last child is the add page just inserted and is skipped; other empty pages get a
		// delete button.
		for (int i = 0; i < mWorkspace.getChildCount() - 1; i++) {
			if (((CellLayout) mWorkspace.getChildAt(i)).getShortcutsAndWidgets().getChildCount() == 0) {
				editModeAddDelBtnToScreen(i, grid.numColumns, grid.numRows);
			}
		}
		mEditModeBar.setVisibility(View.VISIBLE);
		showEditPanel(mArrangeView);
		// The bar's height is known only after layout. The mode is checked again in case edit mode
		// was left meanwhile.
		mEditModeBar.post(new Runnable() {
			public void run() {
				if (mInEditMode) {
					setEditBarPadding(mEditModeBar.getHeight());
				}
			}
		});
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
		if (mInEditMode) {
			exitEditMode();
		}
		// All pages exist before any item is bound, since addInScreen finds a page by its screen
		// id.
		mWorkspace.removeAllScreens();
		for (int i = 0; i < screens.size(); i++) {
			mWorkspace.insertNewWorkspaceScreen(screens.get(i), i);
		}
		for (ItemInfo item : items) {
			bindItem(item);
		}
		// The default home screen is a page index.
		mWorkspace.setCurrentPage(SettingInfo.getInstance(this).getDefaultHomeScreen());
		// Unlocked only after every item is bound.
		mWorkspaceLoading = false;
	}

	/** Puts an item's view on its page: icons, folders and widgets by item type. */
	public void bindItem(ItemInfo item) {
		View view = createItemView(item);
		if (view == null) {
			return;
		}
		// Folder icons and widgets set their own tag, which is kept.
		if (view.getTag() == null) {
			view.setTag(item);
		}
		if (!mWorkspace.addInScreen(view, item.screenId, item.cellX, item.cellY, item.spanX, item.spanY)) {
			// An item that does not fit is only logged; nothing here moves it or changes the
			// database.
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
			case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_FAST_SWITCH:
				return new FastSwitchWidgetView(this);
			case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_FAST_CLEAN:
				return createCustomFastCleanWidgetView(item);
			case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_MUSIC_PLAYER_SINGLE_LINE:
				return new MusicPlayerWidgetView(this);
			case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_ALLAPPS:
				return createCustomAllAppsViewWidget(item);
			case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_SEARCH_SINGLE_LINE:
				return new SearchWidgetViewSingleLine(this, this);
			case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_SEARCH_TWO_LINE:
				return new SearchWidgetViewTwoLine(this, this);
			case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_WEATHER:
				return new WeatherWidgetView(this);
			case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_WEATHER_SINGLE_LINE:
				return new WeatherWidgetViewSingleLine(this);
			default:
				return null;
		}
	}

	/** The one-tap clean widget of an item, on the workspace or in edit mode's hidden apps panel. */
	public View createCustomFastCleanWidgetView(ItemInfo info) {
		View view = new FastCleanWidgetView(this);
		view.setTag(info);
		return view;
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
			// Apps whose component already has an icon are skipped.
			if (hasShortcut(app)) {
				continue;
			}
			long screenId = findVacantCell(cell);
			ShortcutInfo info = app.makeShortcut();
			LauncherModel.addOrMoveItemInDatabase(this, info, LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId,
					cell[0], cell[1]);
			bindItem(info);
		}
	}

	/** The screen id of the first page with a free cell (put into cell); a new page when all are full. */
	long findVacantCell(int[] cell) {
		// -1 means no page found yet. Screen ids made by addWorkspaceCellLayout start at 0, so a
		// real id always ends the loop.
		long screenId = -1;
		ArrayList<Long> screens = mWorkspace.getScreenOrder();
		for (int i = 0; i < screens.size() && screenId < 0; i++) {
			if (mWorkspace.getScreenWithId(screens.get(i)).getVacantCell(cell, 1, 1)) {
				screenId = screens.get(i);
			}
		}
		if (screenId < 0) {
			screenId = addWorkspaceCellLayout(screens.size());
			// A new page is empty, so its top-left cell is free.
			cell[0] = cell[1] = 0;
		}
		return screenId;
	}

	/** Net-app icons whose app got installed show the app, in the same place (in a folder, the same order). */
	void bindNetAppsInstalled(ArrayList<ShortcutInfo> apps) {
		for (ShortcutInfo app : apps) {
			FolderInfo folder = LauncherModel.sBgFolders.get(app.container);
			if (folder != null) {
				// Replaced at the same index, so the folder's order is kept.
				for (int i = 0; i < folder.contents.size(); i++) {
					if (folder.contents.get(i).id == app.id) {
						folder.contents.set(i, app);
					}
				}
				View icon = mWorkspace.getViewForItem(folder);
				if (icon instanceof FolderIcon) {
					((FolderIcon) icon).updatePreview();
				}
			} else {
				View view = mWorkspace.getViewForItem(app);
				if (view instanceof BubbleTextView) {
					((BubbleTextView) view).applyFromShortcutInfo(app, mIconCache);
				}
			}
		}
	}

	/** The recommended net apps of the last folder apps load, by folder extend id. */
	public void setNetApplicationInfoMaps(HashMap<Long, ArrayList<NetApp>> maps) {
		mNetApplicationInfoMaps = maps;
	}

	/** The model's installed apps, for the all-apps list. */
	void bindAllApplications(ArrayList<AppInfo> apps) {
		mAllAppsListView.setApps(apps);
	}

	/** Opens the all-apps list over the workspace (it always grows in with its animation). */
	public void showAllApps(boolean animated) {
		mAllAppsListView.open();
	}

	/** Opens the search panel over the workspace, on the blurred wallpaper, with its blocks refreshed. */
	public void showSearchView() {
		if (mSearchView == null) {
			mSearchView = new SearchView(this);
			mDragLayer.addView(mSearchView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}
		LauncherAppState app = LauncherAppState.getInstance();
		mSearchView.setBlurBackground(BitmapUtil.getBluredWallpaperImage(this, app.getScreenWidth(), app.getScreenHeight()));
		mSearchView.setVisibility(View.VISIBLE);
		mSearchView.show();
		mSearchView.loadHistoryAppData();
	}

	/** The ad service's app wall is not rebuilt: its plain stand-in is the app store's home. */
	public void showAppWall() {
		Intent market = new Intent(Intent.ACTION_MAIN);
		market.addCategory(Intent.CATEGORY_APP_MARKET);
		startActivitySafely(market);
	}

	public void hideSearchView() {
		mSearchView.setVisibility(View.GONE);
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
		// 0 for the first page, else one past the largest id: ids 0, 1, 4 give 5.
		long screenId = screens.isEmpty() ? 0 : Collections.max(screens) + 1;
		mWorkspace.insertNewWorkspaceScreen(screenId, index);
		LauncherModel.updateWorkspaceScreenOrder(this, screens);
		return screenId;
	}

	/** Takes an icon off its page or out of its folder. */
	public void removeitemForShortcur(ShortcutInfo item) {
		// A non-negative container is a folder's id. Only the id is filled in, for the view
		// lookup.
		if (item.container >= 0) {
			FolderInfo folder = new FolderInfo();
			folder.id = item.container;
			View icon = mWorkspace.getViewForItem(folder);
			if (icon instanceof FolderIcon) {
				((FolderIcon) icon).removeItem(item);
			}
		} else {
			View view = mWorkspace.getViewForItem(item);
			// The view's parent is the page's ShortcutAndWidgetContainer; its parent is the
			// CellLayout.
			if (view != null) {
				((CellLayout) view.getParent().getParent()).removeView(view);
			}
		}
	}

	/**
	 * Groups the apps on the pages into two folders: system apps (those with a default title, or
	 * installed with the system) and the others. A folder of that type already on the pages takes
	 * the apps; a new one takes the place of its first app.
	 */
	public void autoClassify() {
		ArrayList<ShortcutInfo> system = new ArrayList<ShortcutInfo>();
		ArrayList<ShortcutInfo> other = new ArrayList<ShortcutInfo>();
		// Looping over a copy keeps the loop apart from changes made to the map while classifying.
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
		// A single app is left where it is; no folder is made for it.
		if (apps.size() < 2) {
			return;
		}
		// Taken before the apps leave the pages, since a new folder takes this app's cell.
		ShortcutInfo first = apps.get(0);
		FolderInfo found = LauncherModel.getFolderByExtendId(this, type);
		// The loaded folder is taken from sBgFolders so the contents that are shown are the ones
		// that change.
		FolderInfo folder = found == null ? null : LauncherModel.sBgFolders.get(found.id);
		// The apps leave the pages first, which frees the first app's cell for a new folder.
		for (ShortcutInfo app : apps) {
			removeitemForShortcur(app);
		}
		if (folder == null) {
			folder = new FolderInfo();
			folder.title = TitleProfile.getDefaultFolderTitle(this, type);
			folder.extendId = type;
			LauncherModel.addOrMoveItemInDatabase(this, folder, LauncherSettings.Favorites.CONTAINER_DESKTOP,
					first.screenId, first.cellX, first.cellY);
			LauncherModel.sBgFolders.put(folder.id, folder);
		}
		for (ShortcutInfo app : apps) {
			// Appended after existing contents, cellX being the position: a folder holding 3 apps
			// gives the next one cellX 3.
			LauncherModel.addOrMoveItemInDatabase(this, app, folder.id, 0, folder.contents.size(), 0);
			folder.contents.add(app);
		}
		// An existing folder's icon is redrawn; a new one is bound.
		View icon = mWorkspace.getViewForItem(folder);
		if (icon instanceof FolderIcon) {
			((FolderIcon) icon).updatePreview();
		} else {
			bindItem(folder);
		}
	}

	/** Goes back to the first run's home screen. */
	public void initializeLauncher() {
		// Locks the workspace before the tables are wiped, so installs wait for the reload.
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
		// Edit mode handles its taps first; a tap it does not take falls through to the usual
		// handling.
		if (mInEditMode && onClickInEditMode(v)) {
			return;
		}
		Object tag = v.getTag();
		// A NetApp tag is checked before ShortcutInfo.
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
			// the download notification follows the download, as for the search panel's apps
			WidgetNotificationManager.getInstance();
			DownloadUtil.getInstance().downloaApp(this, DownloadTask.TYPE_LAUNCHER, app);
		}
	}

	/** An app with unread messages is opened from its start screen. */
	public boolean isNeededClearTopApp(ShortcutInfo info) {
		return info.messageCount > 0;
	}

	public boolean startActivitySafely(Intent intent) {
		try {
			// Adds the flag to the caller's own intent.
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
		// A copy, so CLEAR_TOP and NEW_TASK never stay on the item's intent.
		Intent launch = new Intent(intent);
		if (clearTop) {
			launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		boolean started = startActivitySafely(launch);
		// Items never saved (NO_ID) get no open time.
		if (started && item.id != ItemInfo.NO_ID) {
			item.openTime = String.valueOf(System.currentTimeMillis());
			LauncherModel.updateItemInDatabase(this, item);
		}
		return started;
	}

	@Override
	public boolean onLongClick(View v) {
		// Only a view placed directly on a workspace page drags: container, then CellLayout, then
		// Workspace.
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
		// Only one folder is open at a time.
		closeFolder();
		Folder folder = Folder.fromXml(this);
		folder.mFolderIcon = icon;
		CellLayout page = (CellLayout) mWorkspace.getChildAt(mWorkspace.getCurrentPage());
		// The folder's cells take the size of the current page's cells.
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

	// Edit mode (the menu's Edit): the edit bar shows one of its four panels. Meanwhile the last
	// page of the workspace holds the "add page" button, and empty pages a delete button.

	/** The pages make room for the edit bar below them. */
	private void setEditBarPadding(int padding) {
		// The old bar padding is taken off before the new one is added, so repeated calls do not
		// pile up. With a bottom padding of 20 and a bar of 150: 170; back at 0: 20.
		mWorkspace.setPadding(mWorkspace.getPaddingLeft(), mWorkspace.getPaddingTop(), mWorkspace.getPaddingRight(),
				mWorkspace.getPaddingBottom() - mEditBarPadding + padding);
		mEditBarPadding = padding;
	}

	/** Leaves edit mode: the held items go back to the pages, the buttons and the last page go. */
	void exitEditMode() {
		// The last page, the add page, is skipped here and removed after the panels are dismissed.
		for (int i = 0; i < mWorkspace.getChildCount() - 1; i++) {
			editModeRemoveDelPage(i);
		}
		mArrangeView.dismiss();
		mHideAppView.dismiss();
		mThemeListView.dismiss();
		mWorkspace.removeScreenAt(mWorkspace.getChildCount() - 1);
		// Saved after the add page is gone, so it never reaches the database.
		LauncherModel.updateWorkspaceScreenOrder(this, mWorkspace.getScreenOrder());
		setEditBarPadding(0);
		mEditModeBar.setVisibility(View.GONE);
		mInEditMode = false;
	}

	private void showEditPanel(View panel) {
		mEditPanel = panel;
		dismissHideAppTip();
		mArrangeView.setVisibility(panel == mArrangeView ? View.VISIBLE : View.GONE);
		mHideAppView.setVisibility(panel == mHideAppView ? View.VISIBLE : View.GONE);
		mWallpaperListView.setVisibility(panel == mWallpaperListView ? View.VISIBLE : View.GONE);
		mThemeListView.setVisibility(panel == mThemeListView ? View.VISIBLE : View.GONE);
		if (panel == mArrangeView) {
			mArrangeView.show();
		} else if (panel == mHideAppView) {
			mHideAppView.show();
		} else if (panel == mWallpaperListView) {
			mWallpaperListView.show();
		} else {
			mThemeListView.show();
		}
	}

	/**
	 * Edit mode's taps: the bar's tabs, the add and delete buttons of the pages, and an icon or
	 * folder of the pages, which goes to the arrange tray or, on the hidden-apps panel, is hidden.
	 */
	private boolean onClickInEditMode(View v) {
		switch (v.getId()) {
			case R.id.layout_menu_arrange:
				showEditPanel(mArrangeView);
				return true;
			case R.id.layout_menu_widget:
				showEditPanel(mHideAppView);
				return true;
			case R.id.layout_menu_wallpaper:
				showEditPanel(mWallpaperListView);
				return true;
			case R.id.layout_menu_transitions:
				showEditPanel(mThemeListView);
				return true;
		}
		Object tag = v.getTag();
		if (tag instanceof EditModeBtnInfo) {
			// The tapped button sits in its holder, the holder in the page's container, and that
			// container in the CellLayout whose index is the page.
			int page = mWorkspace.indexOfChild((View) v.getParent().getParent().getParent());
			if (((EditModeBtnInfo) tag).buttonType == EditModeBtnInfo.BUTTON_TYPE_ADD) {
				// a new empty page before the last one
				DeviceProfile grid = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
				// Inserted at the add page's index, which pushes the add page one place further.
				addWorkspaceCellLayout(page);
				// The new page is empty, so it gets a delete button.
				editModeAddDelBtnToScreen(page, grid.numColumns, grid.numRows);
				mWorkspace.snapToPage(page);
			} else {
				removeEmptyScreen(page);
			}
			return true;
		}
		if ((mEditPanel == mArrangeView || mEditPanel == mHideAppView) && v.getParent() instanceof ShortcutAndWidgetContainer
				&& v.getParent().getParent().getParent() == mWorkspace) {
			((CellLayout) v.getParent().getParent()).removeView(v);
			if (mEditPanel == mArrangeView) {
				ItemInfo item = (ItemInfo) tag;
				// At least 1 px per side, since a bitmap cannot be made with a zero width or
				// height.
				item.mPreviewImage = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1),
						Bitmap.Config.ARGB_8888);
				v.draw(new Canvas(item.mPreviewImage));
				mArrangeView.addItem(item);
			} else {
				mHideAppView.addItem(v);
			}
			return true;
		}
		return false;
	}

	/** A button over a whole page, its image in the middle. */
	private void addEditModeBtn(CellLayout page, int buttonType, int drawable, int spanX, int spanY) {
		EditModeBtnInfo info = new EditModeBtnInfo(buttonType);
		FrameLayout holder = new FrameLayout(this);
		holder.setTag(info);
		ImageView button = new ImageView(this);
		button.setImageResource(drawable);
		button.setTag(info);
		button.setOnClickListener(this);
		holder.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Placed at cell (0,0), spanning the page's full grid.
		page.addViewToCellLayout(holder, -1, View.NO_ID, new CellLayout.LayoutParams(0, 0, spanX, spanY), true);
	}

	/** Gives an empty page its delete button; the default home screen gets none. */
	public void editModeAddDelBtnToScreen(int page, int spanX, int spanY) {
		// The home page gets no delete button, so it cannot be removed this way.
		if (page != SettingInfo.getInstance(this).getDefaultHomeScreen()) {
			addEditModeBtn((CellLayout) mWorkspace.getChildAt(page), EditModeBtnInfo.BUTTON_TYPE_DELETE,
					R.drawable.editmode_thumb_del, spanX, spanY);
		}
	}

	/** Takes the delete button off a page, before an item is put there. */
	public void editModeRemoveDelPage(int page) {
		CellLayout layout = (CellLayout) mWorkspace.getChildAt(page);
		ShortcutAndWidgetContainer container = layout.getShortcutsAndWidgets();
		// Runs from the end so a removal does not shift children not yet checked.
		for (int i = container.getChildCount() - 1; i >= 0; i--) {
			Object tag = container.getChildAt(i).getTag();
			if (tag instanceof EditModeBtnInfo && ((EditModeBtnInfo) tag).buttonType == EditModeBtnInfo.BUTTON_TYPE_DELETE) {
				layout.removeView(container.getChildAt(i));
			}
		}
	}

	/** The hidden-apps panel's note that nothing is hidden. */
	public void showHideAppTip() {
		if (mEditPanel == mHideAppView) {
			mEditModeBar.findViewById(R.id.hide_app_tip).setVisibility(View.VISIBLE);
		}
	}

	public void dismissHideAppTip() {
		mEditModeBar.findViewById(R.id.hide_app_tip).setVisibility(View.GONE);
	}

	public View createCustomAllAppsViewWidget(ItemInfo item) {
		AllAppsViewWidget view = new AllAppsViewWidget(this);
		view.setTag(item);
		return view;
	}

	// The screen manager: a thumbnail per page; open, add, delete and reorder pages.

	public void showThumbView() {
		if (mInEditMode) {
			exitEditMode();
		}
		if (mThumbView == null) {
			mThumbView = new ThumbView(this);
			mThumbView.setId(R.id.launcher_thumb);
			mThumbView.setOnThumbListner(new ThumbView.OnThumbListner() {
				public void onPressed(int index) {
					mThumbView.hidden();
					mWorkspace.setCurrentPage(index);
				}

				public void onAdd() {
					addWorkspaceCellLayout(mWorkspace.getChildCount());
				}

				public boolean onRemove(int index) {
					return removeEmptyScreen(index);
				}

				public void onMoveEnd(int srcIndex, int descIndex) {
					moveScreen(srcIndex, descIndex);
				}
			});
			mDragLayer.addView(mThumbView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}
		ArrayList<DeskBean> thumbs = new ArrayList<DeskBean>();
		for (int i = 0; i < mWorkspace.getChildCount(); i++) {
			View page = mWorkspace.getChildAt(i);
			DeskBean thumb = new DeskBean();
			// A third of the page's size: 1080 x 1920 gives 360 x 640, and the 1/3 scale draws the
			// whole page into it.
			thumb.bitmap = Bitmap.createBitmap(Math.max(page.getWidth() / 3, 1), Math.max(page.getHeight() / 3, 1),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(thumb.bitmap);
			canvas.scale(1f / 3, 1f / 3);
			page.draw(canvas);
			thumbs.add(thumb);
		}
		mThumbView.setAdapter(thumbs, mWorkspace.getCurrentPage(), SettingInfo.getInstance(this).getDefaultHomeScreen());
		mThumbView.show(false);
	}

	/**
	 * Removes a page that shows nothing but edit-mode buttons and is not the default home screen;
	 * false when it may not go.
	 */
	boolean removeEmptyScreen(int index) {
		int home = SettingInfo.getInstance(this).getDefaultHomeScreen();
		ShortcutAndWidgetContainer container = ((CellLayout) mWorkspace.getChildAt(index)).getShortcutsAndWidgets();
		for (int i = 0; i < container.getChildCount(); i++) {
			// Edit-mode buttons do not count as content; anything else keeps the page.
			if (!(container.getChildAt(i).getTag() instanceof EditModeBtnInfo)) {
				return false;
			}
		}
		if (index == home) {
			return false;
		}
		mWorkspace.removeScreenAt(index);
		LauncherModel.updateWorkspaceScreenOrder(this, mWorkspace.getScreenOrder());
		// Home is an index, so removing a page before it moves it down one: home 3 with page 1
		// removed becomes 2.
		if (home > index) {
			SettingInfo.getInstance(this).setDefaultHomeScreen(home - 1);
		}
		return true;
	}

	/** Moves a page to another place; its screen id, and so its items, go with it, and so does home. */
	void moveScreen(int from, int to) {
		if (from == to) {
			return;
		}
		ArrayList<Long> screens = mWorkspace.getScreenOrder();
		View page = mWorkspace.getChildAt(from);
		// The page view and its id move the same way, so child i always matches id i. Both insert
		// at to after the removal.
		mWorkspace.removeViewAt(from);
		mWorkspace.addView(page, to);
		screens.add(to, screens.remove(from));
		LauncherModel.updateWorkspaceScreenOrder(this, screens);
		int home = SettingInfo.getInstance(this).getDefaultHomeScreen();
		// Home follows the pages around it. From 1 to 3, home 2 becomes 1; from 3 to 0, home 1
		// becomes 2.
		if (home == from) {
			home = to;
		} else if (from < home && home <= to) {
			home--;
		} else if (to <= home && home < from) {
			home++;
		}
		SettingInfo.getInstance(this).setDefaultHomeScreen(home);
		mWorkspace.updatePageIndicator();
	}
}
