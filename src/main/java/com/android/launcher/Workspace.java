package com.android.launcher;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.launcher.bean.FolderInfo;
import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.NetApp;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.db.DbContent;
import com.android.launcher.db.LauncherSettings;
import com.android.launcher.util.SettingInfo;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The home screen: a PagedView of CellLayouts. Each page has a screen id (kept in the
 * workspaceScreens table), which stays with the page when pages are added or moved.
 */
public class Workspace extends PagedView implements DropTarget, DragSource {
	/**
	 * Milliseconds the drag must stay at an edge before the page turns.
	 */
	private static final int EDGE_SCROLL_DELAY = 500;

	private Launcher mLauncher;
	/**
	 * Screen ids in page order: entry i belongs to child i. Every add or remove of a page changes
	 * both at the same index.
	 */
	private final ArrayList<Long> mScreenOrder = new ArrayList<Long>();
	private ViewGroup mPageIndicator;

	/** The view being dragged from a page, its page and its cell before the drag. */
	private View mDragView;
	private CellLayout mDragSourceLayout;
	private CellLayout.LayoutParams mDragSourceParams;
	/**
	 * Holds at most one pending turn. Leaving the edge or the workspace cancels it.
	 */
	private final Alarm mEdgeScrollAlarm = new Alarm();
	/**
	 * Scratch space for drag-layer coordinates, overwritten by each call that uses it.
	 */
	private final int[] mTmpXY = new int[2];

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setup(Launcher launcher, ViewGroup pageIndicator) {
		mLauncher = launcher;
		mPageIndicator = pageIndicator;
		TransitionEffect.setFromString(this, SettingInfo.getInstance(launcher).getTransitionEffect());
	}

	/** Asks for the wallpaper size stored with the wallpaper (SettingInfo). */
	void suggestWallpaperDimensions() {
		SettingInfo setting = SettingInfo.getInstance(getContext());
		// A stored width of 0 or less means no size is stored, and nothing is suggested.
		if (setting.getWallpaperWidth() > 0) {
			WallpaperManager.getInstance(getContext()).suggestDesiredDimensions(setting.getWallpaperWidth(),
					setting.getWallpaperHeight());
		}
	}

	/** A wallpaper wider than the screen (the "scroll" type) moves with the pages: 0 on the first, 1 on the last. */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The scroll from the first page to the last. E.g. 3 pages of 1080 px give 2160, and the
		// middle page gets offset 0.5. With one page it is 0 and no offset is set.
		int range = (getPageCount() - 1) * getWidth();
		// setWallpaperOffsets needs the window token, so nothing is set before the view is
		// attached.
		if (SettingInfo.getInstance(getContext()).getWallpaperWidth() > getWidth() && range > 0
				&& getWindowToken() != null) {
			WallpaperManager.getInstance(getContext()).setWallpaperOffsets(getWindowToken(),
					Math.max(0f, Math.min(1f, l / (float) range)), 0.5f);
		}
	}

	/** The screen-loop setting. */
	@Override
	protected boolean isLoopEnabled() {
		return SettingInfo.getInstance(getContext()).getScreenRount();
	}

	/** Adds an empty page with the given screen id at a page index. */
	CellLayout insertNewWorkspaceScreen(long screenId, int insertIndex) {
		CellLayout page = (CellLayout) LayoutInflater.from(getContext()).inflate(R.layout.workspace_screen, this, false);
		// Id and view go in at the same index, so the two lists stay aligned.
		mScreenOrder.add(insertIndex, screenId);
		addView(page, insertIndex);
		updatePageIndicator();
		return page;
	}

	void removeScreenAt(int index) {
		mScreenOrder.remove(index);
		removeViewAt(index);
		// Keeps the current page in range after the last page is removed. Nothing scrolls here.
		if (mCurrentPage >= getChildCount()) {
			mCurrentPage = Math.max(0, getChildCount() - 1);
		}
		updatePageIndicator();
	}

	void removeAllScreens() {
		mScreenOrder.clear();
		removeAllViews();
		mCurrentPage = 0;
	}

	ArrayList<Long> getScreenOrder() {
		return mScreenOrder;
	}

	public CellLayout getScreenWithId(long screenId) {
		int index = mScreenOrder.indexOf(screenId);
		// indexOf's -1 gives null. Otherwise the same index picks the child, as the lists are
		// aligned.
		return index < 0 ? null : (CellLayout) getChildAt(index);
	}

	public long getScreenIdForPageIndex(int index) {
		// -1 for an index outside the pages.
		return index >= 0 && index < mScreenOrder.size() ? mScreenOrder.get(index) : -1;
	}

	public boolean isEmptyCell(long screenId, int x, int y, int spanX, int spanY) {
		CellLayout layout = getScreenWithId(screenId);
		return layout != null && layout.isRegionVacant(x, y, spanX, spanY);
	}

	/** Puts a view into the block of cells of a page; false when the block is not free. */
	boolean addInScreen(View child, long screenId, int x, int y, int spanX, int spanY) {
		CellLayout layout = getScreenWithId(screenId);
		if (layout == null || !layout.isRegionVacant(x, y, spanX, spanY)) {
			return false;
		}
		// A long-press on the view goes to the Launcher.
		child.setOnLongClickListener(mLauncher);
		return layout.addViewToCellLayout(child, -1, View.NO_ID, new CellLayout.LayoutParams(x, y, spanX, spanY), true);
	}

	/** The view on the pages that shows this item (by id), or null. */
	View getViewForItem(ItemInfo info) {
		for (int i = 0; i < getChildCount(); i++) {
			ShortcutAndWidgetContainer container = ((CellLayout) getChildAt(i)).getShortcutsAndWidgets();
			for (int j = 0; j < container.getChildCount(); j++) {
				View child = container.getChildAt(j);
				Object tag = child.getTag();
				// Matched by id, not by object, so a copy of the ItemInfo still finds the view.
				// Only views in page cells are searched, not views inside folders.
				if (tag instanceof ItemInfo && ((ItemInfo) tag).id == info.id) {
					return child;
				}
			}
		}
		return null;
	}

	// ---- Recommended net apps (folder apps service, push): called from their worker threads ----

	/**
	 * Puts recommended apps in the folder their container names, or on the desktop (container
	 * -100) in the first free cell; an app whose package is on the home screen already is left out.
	 * They are saved and shown on the main thread.
	 */
	public void addFolderItems(final ArrayList<ShortcutInfo> items) {
		// Posted to the main thread. The list is read when the runnable runs, so callers must not
		// change it afterwards.
		mLauncher.getHandler().post(new Runnable() {
			public void run() {
				for (ShortcutInfo item : items) {
					if (LauncherModel.isExisted(mLauncher, item.packName)) {
						continue;
					}
					FolderInfo folder = LauncherModel.sBgFolders.get(item.container);
					if (folder != null) {
						// The row is saved first. The app goes to the folder's end: cellX is the
						// current content count, cellY is 0, e.g. 5 apps give position 5.
						LauncherModel.addOrMoveItemInDatabase(mLauncher, item, folder.id, 0, folder.contents.size(), 0);
						View icon = getViewForItem(folder);
						if (icon instanceof FolderIcon) {
							((FolderIcon) icon).addItem(item);
						} else {
							folder.contents.add(item);
						}
					} else if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
						int[] cell = new int[2];
						// findVacantCell fills cell and returns the id of its page.
						long screenId = mLauncher.findVacantCell(cell);
						LauncherModel.addOrMoveItemInDatabase(mLauncher, item, LauncherSettings.Favorites.CONTAINER_DESKTOP,
								screenId, cell[0], cell[1]);
						mLauncher.bindItem(item);
					}
				}
			}
		});
	}

	public void addFolderItem(NetApp item) {
		ArrayList<ShortcutInfo> items = new ArrayList<ShortcutInfo>();
		items.add(item);
		addFolderItems(items);
	}

	/** Recommended apps by folder extend id: each list goes into its folder, if the folder is there. */
	public void addFolderRecommendItems(HashMap<Long, ArrayList<NetApp>> maps) {
		ArrayList<ShortcutInfo> items = new ArrayList<ShortcutInfo>();
		for (Map.Entry<Long, ArrayList<NetApp>> entry : maps.entrySet()) {
			// The folder lookup runs on the calling thread; only the adding is posted.
			FolderInfo folder = LauncherModel.getFolderByExtendId(getContext(), entry.getKey());
			if (folder != null) {
				for (NetApp app : entry.getValue()) {
					// Each app is retargeted to the folder's row id, so addFolderItems finds the
					// folder in sBgFolders.
					app.container = folder.id;
					items.add(app);
				}
			}
		}
		addFolderItems(items);
	}

	/**
	 * Saves a new folder on the desktop in the first free cell and shows it (main thread); snapToPage
	 * turns to its page. A title "@string/name" (as the service gives it) shows that string.
	 */
	public void createFolder(FolderInfo info, boolean snapToPage) {
		// String.valueOf turns a null title into "null", which does not match the prefix.
		String title = String.valueOf(info.title);
		// "@string/" is 8 characters long, so substring(8) is the resource name, e.g.
		// "@string/app_folder" gives "app_folder".
		if (title.startsWith("@string/")) {
			info.title = getResources().getString(getResources().getIdentifier(title.substring(8), "string",
					getContext().getPackageName()));
		}
		int[] cell = new int[2];
		long screenId = mLauncher.findVacantCell(cell);
		LauncherModel.addOrMoveItemInDatabase(mLauncher, info, LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId,
				cell[0], cell[1]);
		// Registered so later addFolderItems calls with this folder's id find it.
		LauncherModel.sBgFolders.put(info.id, info);
		mLauncher.bindItem(info);
		if (snapToPage) {
			// -1 when the screen is not a page. snapToPage then goes to page 0, or to the last
			// page when looping.
			snapToPage(mScreenOrder.indexOf(screenId));
		}
	}

	/**
	 * Takes icons off their pages or out of their folders (main thread), deleting their rows when
	 * deleteFromDatabase; snapToPage turns to the page of the first one on the desktop.
	 */
	public void removeItems(final ArrayList<ShortcutInfo> items, final boolean deleteFromDatabase,
			final boolean snapToPage) {
		mLauncher.getHandler().post(new Runnable() {
			public void run() {
				for (ShortcutInfo item : items) {
					if (deleteFromDatabase) {
						LauncherModel.deleteItemFromDatabase(mLauncher, item);
					}
					mLauncher.removeitemForShortcur(item);
				}
				// Only the first item decides whether to turn, and to which page.
				if (snapToPage && !items.isEmpty() && items.get(0).container == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
					snapToPage(mScreenOrder.indexOf(items.get(0).screenId));
				}
			}
		});
	}

	// ---- Icon marks and instant install ----

	/**
	 * Changes the marks of an app's icons (the item's id when it has one, else its package) on the
	 * main thread: mode 1 adds the item's messageCount to the count (add false: sets it to it),
	 * mode 2 shows (false: clears) the new-app mark, mode 3 shows the message sign (a tap lists the
	 * messages) and the count of the app's stored messages (false: clears both). The rows keep the marks.
	 */
	public void updateIconMark(final ShortcutInfo info, final int mode, final boolean add) {
		if (info == null) {
			return;
		}
		mLauncher.getHandler().post(new Runnable() {
			public void run() {
				// Goes through a copy of the values, so the map can change during the loop.
				for (ItemInfo item : new ArrayList<ItemInfo>(LauncherModel.sBgItemsIdMap.values())) {
					// Matched by id when info has one, else by package. A null package matches
					// nothing.
					if (!(item instanceof ShortcutInfo) || (info.id != ItemInfo.NO_ID ? item.id != info.id
							: info.packName == null || !info.packName.equals(((ShortcutInfo) item).packName))) {
						continue;
					}
					ShortcutInfo shortcut = (ShortcutInfo) item;
					if (mode == 1) {
						// Never below 0, e.g. a count of 3 with messageCount -5 and add gives 0.
						shortcut.messageCount = Math.max(0, add ? shortcut.messageCount + info.messageCount : info.messageCount);
					} else if (mode == 2) {
						// Mode 2 toggles bit 1 and mode 3 toggles bit 4; the other bits are kept.
						shortcut.iconMark = add ? shortcut.iconMark | 1L : shortcut.iconMark & ~1L;
					} else if (mode == 3) {
						shortcut.iconMark = add ? shortcut.iconMark | 4L : shortcut.iconMark & ~4L;
						// The count is the size of the stored message list, not info.messageCount.
						shortcut.messageCount = add ? DbContent.MessageInfo.getMessageList(getContext(), shortcut.packName).size() : 0;
					}
					// Any other mode still saves the row and redraws the icon, unchanged.
					LauncherModel.updateItemInDatabase(getContext(), shortcut);
					View view = getViewForItem(shortcut);
					if (view instanceof BubbleTextView) {
						((BubbleTextView) view).refreshIconMark(false, false);
					}
					// The folder holding the shortcut, if any, redraws its count.
					FolderInfo folder = LauncherModel.sBgFolders.get(shortcut.container);
					View folderIcon = folder == null ? null : getViewForItem(folder);
					if (folderIcon instanceof FolderIcon) {
						((FolderIcon) folderIcon).refreshMessageCount();
					}
				}
			}
		});
	}

	public void updateIconMark(String packageName, int mode, boolean add) {
		ShortcutInfo info = new ShortcutInfo();
		info.packName = packageName;
		updateIconMark(info, mode, add);
	}

	/** Instant install (MiaoMessageDialog's OK): the app's icon on the pages installs or downloads it. */
	public void startMiaozhuang(String packageName) {
		// packageName must not be null; equals is called on it for each item.
		for (ItemInfo item : new ArrayList<ItemInfo>(LauncherModel.sBgItemsIdMap.values())) {
			View view = getViewForItem(item);
			if (item instanceof ShortcutInfo && packageName.equals(((ShortcutInfo) item).packName)
					&& view instanceof BubbleTextView) {
				((BubbleTextView) view).startMiaoZhuangProgress((ShortcutInfo) item);
			}
		}
	}

	void updatePageIndicator() {
		if (mPageIndicator == null) {
			return;
		}
		mPageIndicator.removeAllViews();
		// Rebuilt in full on every call: one dot per page, with the current page's dot distinct.
		for (int i = 0; i < getChildCount(); i++) {
			ImageView dot = new ImageView(getContext());
			dot.setImageResource(i == mCurrentPage ? R.drawable.ic_pageindicator_current : R.drawable.ic_pageindicator_default);
			mPageIndicator.addView(dot);
		}
	}

	@Override
	protected void onPageBeginMoving() {
		// snapToPage has already set mCurrentPage to the target, so the dot moves as the slide
		// starts.
		updatePageIndicator();
	}

	@Override
	protected void onPageEndMoving() {
		updatePageIndicator();
	}

	/** Long-press on a page's view: the view leaves its cells and follows the finger. */
	void startDrag(View child) {
		// The source is recorded and the picture drawn while the view is still in its cell. The
		// view is removed from the page last.
		onDragStartedWithItem(child);
		beginDragShared(child, this);
		mDragSourceLayout.removeView(child);
	}

	/** Keeps where the view came from, so a refused drop can put it back. */
	public void onDragStartedWithItem(View v) {
		mDragView = v;
		// The view's parent is the page's ShortcutAndWidgetContainer, whose parent is the
		// CellLayout.
		mDragSourceLayout = (CellLayout) v.getParent().getParent();
		mDragSourceParams = (CellLayout.LayoutParams) v.getLayoutParams();
	}

	/** Starts a drag of a picture of the view, for any drag source. */
	public void beginDragShared(View child, DragSource source) {
		// At least 1 by 1, since createBitmap rejects a size of 0 (a view not yet laid out).
		Bitmap b = Bitmap.createBitmap(Math.max(child.getWidth(), 1), Math.max(child.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		child.draw(new Canvas(b));
		mLauncher.getDragLayer().getLocationInDragLayer(child, mTmpXY);
		mLauncher.getDragController().startDrag(b, mTmpXY[0], mTmpXY[1], source, child.getTag());
	}

	/** The block the drop would take on the current page, or null when it has no room. */
	private int[] findDropCell(DragObject d) {
		CellLayout layout = (CellLayout) getChildAt(mCurrentPage);
		ItemInfo item = (ItemInfo) d.dragInfo;
		mLauncher.getDragLayer().getLocationInDragLayer(layout, mTmpXY);
		Rect region = d.dragView.getDragRegion();
		// The picture's center in page coordinates: the touch point less the touch offset gives
		// the picture's corner, plus half the drag region, less the page's position.
		int centerX = d.x - d.xOffset + region.width() / 2 - mTmpXY[0];
		int centerY = d.y - d.yOffset + region.height() / 2 - mTmpXY[1];
		// Searched on the current page only.
		return layout.findNearestVacantArea(centerX, centerY, item.spanX, item.spanY, null);
	}

	@Override
	public boolean isDropEnabled() {
		return true;
	}

	@Override
	public boolean acceptDrop(DragObject d) {
		// Only drags that started from this workspace are accepted.
		return d.dragSource == this && getChildCount() > 0 && findDropCell(d) != null;
	}

	@Override
	public void onDrop(DragObject d) {
		// Relies on acceptDrop having found a free block for the same drop.
		int[] cell = findDropCell(d);
		ItemInfo item = (ItemInfo) d.dragInfo;
		CellLayout layout = (CellLayout) getChildAt(mCurrentPage);
		// The page's screen id is saved with the new cell.
		long screenId = getScreenIdForPageIndex(mCurrentPage);
		layout.addViewToCellLayout(mDragView, -1, View.NO_ID,
				new CellLayout.LayoutParams(cell[0], cell[1], item.spanX, item.spanY), true);
		LauncherModel.addOrMoveItemInDatabase(mLauncher, item, LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId,
				cell[0], cell[1]);
		// Animates the picture onto the view just placed.
		mLauncher.getDragLayer().animateViewIntoPosition(d.dragView, mDragView);
	}

	@Override
	public void onDragEnter(DragObject d) {
	}

	/** Holding the picture at a side edge turns the page that way. */
	@Override
	public void onDragOver(DragObject d) {
		// The edge band is a tenth of the width on each side, e.g. 108 px of 1080.
		int edge = getWidth() / 10;
		getLocationInDragLayer(mTmpXY);
		final int x = d.x - mTmpXY[0];
		if ((x < edge || x > getWidth() - edge)) {
			// Set only once per stay at the edge. The listener keeps the x from when it was set.
			if (!mEdgeScrollAlarm.alarmPending()) {
				mEdgeScrollAlarm.setOnAlarmListener(new OnAlarmListener() {
					public void onAlarm(Alarm alarm) {
						if (x < getWidth() / 2) {
							scrollLeft();
						} else {
							scrollRight();
						}
					}
				});
				mEdgeScrollAlarm.setAlarm(EDGE_SCROLL_DELAY);
			}
		} else {
			// Moving back inside the band cancels the pending turn.
			mEdgeScrollAlarm.cancelAlarm();
		}
	}

	@Override
	public void onDragExit(DragObject d) {
		mEdgeScrollAlarm.cancelAlarm();
	}

	@Override
	public void onFlingToDelete(DragObject d, int x, int y, PointF vec) {
	}

	@Override
	public void getHitRectRelativeToDragLayer(Rect outRect) {
		getLocationInDragLayer(mTmpXY);
		outRect.set(mTmpXY[0], mTmpXY[1], mTmpXY[0] + getWidth(), mTmpXY[1] + getHeight());
	}

	@Override
	public void getLocationInDragLayer(int[] loc) {
		mLauncher.getDragLayer().getLocationInDragLayer(this, loc);
	}

	@Override
	public boolean supportsFlingToDelete() {
		return false;
	}

	@Override
	public void onFlingToDeleteCompleted() {
	}

	/** A refused drop puts the view back where it was. */
	@Override
	public void onDropCompleted(View target, DragObject d, boolean success, boolean deferred) {
		// On failure the view goes back to its old page and cell with its old params. On success
		// onDrop has already placed it.
		if (!success) {
			mDragSourceLayout.addViewToCellLayout(mDragView, -1, View.NO_ID, mDragSourceParams, true);
			mDragView.setVisibility(View.VISIBLE);
		}
		// Cleared either way. The source layout and params stay until the next drag records new
		// ones.
		mDragView = null;
	}
}
