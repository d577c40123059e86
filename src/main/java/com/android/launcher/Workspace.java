package com.android.launcher;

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

import com.android.launcher.bean.ItemInfo;
import com.android.launcher.db.LauncherSettings;
import com.android.launcher.util.SettingInfo;
import com.obvivio.launcher.R;

import java.util.ArrayList;

/**
 * The home screen: a PagedView of CellLayouts. Each page has a screen id (kept in the
 * workspaceScreens table), which stays with the page when pages are added or moved.
 */
public class Workspace extends PagedView implements DropTarget, DragSource {
	private static final int EDGE_SCROLL_DELAY = 500;

	private Launcher mLauncher;
	private final ArrayList<Long> mScreenOrder = new ArrayList<Long>();
	private ViewGroup mPageIndicator;

	/** The view being dragged from a page, its page and its cell before the drag. */
	private View mDragView;
	private CellLayout mDragSourceLayout;
	private CellLayout.LayoutParams mDragSourceParams;
	private final Alarm mEdgeScrollAlarm = new Alarm();
	private final int[] mTmpXY = new int[2];

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setup(Launcher launcher, ViewGroup pageIndicator) {
		mLauncher = launcher;
		mPageIndicator = pageIndicator;
		TransitionEffect.setFromString(this, SettingInfo.getInstance(launcher).getTransitionEffect());
	}

	/** The screen-loop setting. */
	@Override
	protected boolean isLoopEnabled() {
		return SettingInfo.getInstance(getContext()).getScreenRount();
	}

	/** Adds an empty page with the given screen id at a page index. */
	CellLayout insertNewWorkspaceScreen(long screenId, int insertIndex) {
		CellLayout page = (CellLayout) LayoutInflater.from(getContext()).inflate(R.layout.workspace_screen, this, false);
		mScreenOrder.add(insertIndex, screenId);
		addView(page, insertIndex);
		updatePageIndicator();
		return page;
	}

	void removeScreenAt(int index) {
		mScreenOrder.remove(index);
		removeViewAt(index);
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
		return index < 0 ? null : (CellLayout) getChildAt(index);
	}

	public long getScreenIdForPageIndex(int index) {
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
				if (tag instanceof ItemInfo && ((ItemInfo) tag).id == info.id) {
					return child;
				}
			}
		}
		return null;
	}

	void updatePageIndicator() {
		if (mPageIndicator == null) {
			return;
		}
		mPageIndicator.removeAllViews();
		for (int i = 0; i < getChildCount(); i++) {
			ImageView dot = new ImageView(getContext());
			dot.setImageResource(i == mCurrentPage ? R.drawable.ic_pageindicator_current : R.drawable.ic_pageindicator_default);
			mPageIndicator.addView(dot);
		}
	}

	@Override
	protected void onPageBeginMoving() {
		updatePageIndicator();
	}

	@Override
	protected void onPageEndMoving() {
		updatePageIndicator();
	}

	/** Long-press on a page's view: the view leaves its cells and follows the finger. */
	void startDrag(View child) {
		onDragStartedWithItem(child);
		beginDragShared(child, this);
		mDragSourceLayout.removeView(child);
	}

	/** Keeps where the view came from, so a refused drop can put it back. */
	public void onDragStartedWithItem(View v) {
		mDragView = v;
		mDragSourceLayout = (CellLayout) v.getParent().getParent();
		mDragSourceParams = (CellLayout.LayoutParams) v.getLayoutParams();
	}

	/** Starts a drag of a picture of the view, for any drag source. */
	public void beginDragShared(View child, DragSource source) {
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
		int centerX = d.x - d.xOffset + region.width() / 2 - mTmpXY[0];
		int centerY = d.y - d.yOffset + region.height() / 2 - mTmpXY[1];
		return layout.findNearestVacantArea(centerX, centerY, item.spanX, item.spanY, null);
	}

	@Override
	public boolean isDropEnabled() {
		return true;
	}

	@Override
	public boolean acceptDrop(DragObject d) {
		return d.dragSource == this && getChildCount() > 0 && findDropCell(d) != null;
	}

	@Override
	public void onDrop(DragObject d) {
		int[] cell = findDropCell(d);
		ItemInfo item = (ItemInfo) d.dragInfo;
		CellLayout layout = (CellLayout) getChildAt(mCurrentPage);
		long screenId = getScreenIdForPageIndex(mCurrentPage);
		layout.addViewToCellLayout(mDragView, -1, View.NO_ID,
				new CellLayout.LayoutParams(cell[0], cell[1], item.spanX, item.spanY), true);
		LauncherModel.addOrMoveItemInDatabase(mLauncher, item, LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId,
				cell[0], cell[1]);
		mLauncher.getDragLayer().animateViewIntoPosition(d.dragView, mDragView);
	}

	@Override
	public void onDragEnter(DragObject d) {
	}

	/** Holding the picture at a side edge turns the page that way. */
	@Override
	public void onDragOver(DragObject d) {
		int edge = getWidth() / 10;
		getLocationInDragLayer(mTmpXY);
		final int x = d.x - mTmpXY[0];
		if ((x < edge || x > getWidth() - edge)) {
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
		if (!success) {
			mDragSourceLayout.addViewToCellLayout(mDragView, -1, View.NO_ID, mDragSourceParams, true);
			mDragView.setVisibility(View.VISIBLE);
		}
		mDragView = null;
	}
}
