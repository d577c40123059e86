/*
 * Shows one thumbnail per screen in a three-column grid inside a scroll view, followed by a
 * trailing add cell, and lets the user select, delete, add, mark as home, and drag-reorder
 * screens. The list of DeskBean entries is the model: entry i is drawn at cell (i % 3, i / 3), and
 * every click or drop maps a cell back to an index with cellX + cellY * 3 before calling the
 * OnThumbListner. A drag starts in onLongClick and arms a 150 ms reorder alarm from onDragOver
 * that shifts neighbours toward the hole. onDrop places the view into that hole, and
 * onDropCompleted moves the list entry and rebuilds the cells. show and hidden register and
 * unregister the view as a drop target.
 */
package com.android.launcher;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.android.launcher.anim.AnimUtil;
import com.android.launcher.bean.AppInfo;
import com.android.launcher.bean.DeskBean;
import com.android.launcher.bean.ItemInfo;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.view.CustomAutoScrollHelper;
import com.obvivio.launcher.R;

import java.util.ArrayList;

public class ThumbView extends FrameLayout implements View.OnLongClickListener, View.OnClickListener, DragSource,
		DropTarget {
	private static final String TAG = "ThumbView";
	/**
	 * Used both as the column count and as the divisor for cell height in onMeasure, so three rows
	 * fill the visible height.
	 */
	public static final int THUMB_COLUMN = 3;
	/**
	 * Index of the last pressed thumbnail, -1 until setAdapter or a click sets it.
	 */
	public int mCheckIndex = -1;
	/**
	 * Index whose bottom marker is drawn as selected; re-read from SettingInfo after a removal or
	 * a move.
	 */
	public int mHomeScreen = -1;
	private CellLayout mChildren;
	private ScrollView mScrollView;
	private CustomAutoScrollHelper mAutoScrollHelper;
	private MyHandler mHandler;
	private ThemeUtil themeUtil;
	private OnThumbListner mListener;
	/**
	 * Holds one entry per screen in display order; the add cell always sits at index size().
	 */
	private ArrayList<DeskBean> mBitmaps = new ArrayList<DeskBean>();
	private Launcher mLauncher;

	private ItemInfo mCurrentDragInfo;
	private View mCurrentDragView;
	private static final int REORDER_ANIMATION_DURATION = 230;
	/**
	 * Delays reordering by 150 ms, and each new target cell restarts it, so quickly passing over
	 * cells does not shift items for each one.
	 */
	private Alarm mReorderAlarm = new Alarm();
	/**
	 * When a drag leaves without finishing, clears the drag state after 800 ms unless onDragEnter
	 * or onDropCompleted cancels it first.
	 */
	private Alarm mOnExitAlarm = new Alarm();
	private static final int ON_EXIT_CLOSE_DELAY = 800;
	/**
	 * Marks mItemsInReadingOrder as stale; it is set by arrangeChildren and cleared once the list
	 * is rebuilt.
	 */
	private boolean mItemsInvalidated = true;
	private ArrayList<View> mItemsInReadingOrder = new ArrayList<View>();
	private int[] mTargetCell = new int[2];
	private int[] mPreviousTargetCell = new int[2];
	/**
	 * The [x, y] hole that realTimeReorder moves items into; it is advanced in place as each item
	 * shifts, so it ends at the target cell.
	 */
	private int[] mEmptyCell = new int[2];
	/**
	 * List index of the thumbnail picked up by the last long press, -1 before any drag.
	 */
	private int mSrcIndex = -1;

	public ThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflated with no parent and attached by addView below, so this FrameLayout wraps the
		// scroll view and grid.
		View sView = LayoutInflater.from(getContext()).inflate(R.layout.layout_thumbview, null);
		mChildren = (CellLayout) sView.findViewById(R.id.thumbview_content);
		mScrollView = (ScrollView) sView.findViewById(R.id.scroll_view);
		mAutoScrollHelper = new CustomAutoScrollHelper(mScrollView);
		mHandler = new MyHandler();
		// The launcher must already exist here, since onMeasure, show and the drag callbacks use
		// it without a null check.
		mLauncher = LauncherAppState.getInstance().getLaunche();
		themeUtil = ThemeUtil.getInstant(getContext());
		addView(sView);
	}

	public ThumbView(Context context) {
		this(context, null);
	}

	public ThumbView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	static class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

	/**
	 * Cell size is a third of width and height. For example, 1080x1920 gives 360x640 cells, and a
	 * grid of 3 rows is fixed at 1080x1920, so extra rows overflow into the scroll view.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (mLauncher.isFullScreen()) {
			// In full-screen mode the status bar height is removed first, so cell heights are
			// computed from the usable area.
			heightSize = heightSize - mLauncher.getStatusBarHeight();
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
		}
		int oneWidth = widthSize / THUMB_COLUMN;
		int oneHeight = heightSize / THUMB_COLUMN;
		mChildren.setCellDimensions(oneWidth, oneHeight);
		mChildren.setFixedSize(widthSize, mChildren.getCountY() * oneHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * onRemove returns whether the removal should go ahead; remove changes nothing when it returns
	 * false.
	 */
	public interface OnThumbListner {
		void onPressed(int index);

		void onAdd();

		boolean onRemove(int index);

		void onMoveEnd(int srcIndex, int descIndex);
	}

	/**
	 * Removing all cells first means the createNew pass below inflates a fresh view for every
	 * entry.
	 */
	public void setAdapter(ArrayList<DeskBean> bitmaps, int checkIndex, int homeScreen) {
		mBitmaps.clear();
		mCheckIndex = checkIndex;
		mHomeScreen = homeScreen;
		mBitmaps.addAll(bitmaps);
		mChildren.removeAllViews();
		this.notifyDataSetChanged(checkIndex, homeScreen, true);
	}

	public void setOnThumbListner(OnThumbListner listner) {
		this.mListener = listner;
	}

	public void show(boolean immediately) {
		mLauncher.getDragController().addDropTarget(this);
		setVisibility(View.VISIBLE);
		if (!immediately) {
			startAnimation(AnimUtil.getInstant(getContext()).getApaleAnim(0f, 1f, 200l));
		}
	}

	/**
	 * Recycles the bitmaps held by the stored entries, which are the same DeskBean objects passed
	 * to setAdapter, so callers must not draw them afterwards.
	 */
	public void hidden() {
		mLauncher.getDragController().removeDropTarget(this);
		setVisibility(View.INVISIBLE);
		for (int i = 0; i < mBitmaps.size(); i++) {
			if (mBitmaps.get(i).bitmap != null) {
				mBitmaps.get(i).bitmap.recycle();
			}
		}
		mBitmaps.clear();
		mChildren.removeAllViews();
	}

	/**
	 * Rows are size / 3 + 1, which always leaves a cell for the add button; for example, 6 screens
	 * give 3 rows with the add cell at (0, 2). When createNew is false, only cells that already
	 * hold a view are refreshed.
	 */
	private void notifyDataSetChanged(int checkIndex, int homeScreen, boolean createNew) {
		mChildren.setGridSize(THUMB_COLUMN, (mBitmaps.size() / THUMB_COLUMN) + 1);
		// Cell layout params use display metrics rather than the measured size of this view.
		int width = (getResources().getDisplayMetrics().widthPixels) / THUMB_COLUMN;
		int height = (getResources().getDisplayMetrics().heightPixels) / THUMB_COLUMN;
		for (int i = 0; i < mBitmaps.size(); i++) {
			// Views are looked up by grid position, so a view that a reorder has shifted is reused
			// for the entry now at its cell.
			View view = mChildren.getShortcutsAndWidgets().getChildAt(i % THUMB_COLUMN, i / THUMB_COLUMN);
			if (view == null && createNew) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.thumb_item, null);
			}
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				view.setOnLongClickListener(this);
				view.setOnClickListener(this);
				view.setBackgroundDrawable(themeUtil.getDrawable(R.drawable.screen_preview));
				ItemInfo item = (ItemInfo) view.getTag();
				// The tag is created once per view and records its cell; reused views keep their
				// tag, which arrangeChildren and onDrop update when they move.
				if (item == null) {
					item = new ItemInfo();
					item.cellX = (i) % THUMB_COLUMN;
					item.cellY = (i) / THUMB_COLUMN;
					item.spanX = 1;
					item.spanY = 1;
					view.setTag(item);
				}
				((ImageView) view.findViewById(R.id.thumb_item_img)).setImageBitmap(mBitmaps.get(i).bitmap);
				view.findViewById(R.id.thumb_btn_del).setVisibility(View.VISIBLE);
				view.findViewById(R.id.thumb_btn_del).setOnClickListener(this);
				((ImageView) view.findViewById(R.id.thumb_item_bottom)).setVisibility(View.VISIBLE);
				view.findViewById(R.id.thumb_item_bottom).setOnClickListener(this);
				// The workspace page at the same index decides whether the screen has content.
				CellLayout cellLayout = (CellLayout) LauncherAppState.getInstance().getLaunche().getWorkspace()
						.getChildAt(i);
				// The home screen and any screen with items on its workspace page hide the delete
				// button; only the home screen gets the selected marker.
				if ((homeScreen == i) || (cellLayout != null && cellLayout.getShortcutsAndWidgets().getChildCount() > 0)) {
					if (homeScreen == i) {
						((ImageView) view.findViewById(R.id.thumb_item_bottom))
								.setImageDrawable(themeUtil.getDrawable(R.drawable.bg_zoom_default_selected));
					} else {
						((ImageView) view.findViewById(R.id.thumb_item_bottom))
								.setImageDrawable(themeUtil.getDrawable(R.drawable.bg_zoom_default_normal));
					}
					view.findViewById(R.id.thumb_btn_del).setVisibility(View.GONE);
				} else {
					((ImageView) view.findViewById(R.id.thumb_item_bottom))
							.setImageDrawable(themeUtil.getDrawable(R.drawable.bg_zoom_default_normal));
					view.findViewById(R.id.thumb_btn_del).setVisibility(View.VISIBLE);
				}
				// Only views without a parent are added; reused views are already in the grid.
				if (view.getParent() == null) {
					CellLayout.LayoutParams sLayoutParams2 = new CellLayout.LayoutParams(item.cellX, item.cellY,
							item.spanX, item.spanY);
					sLayoutParams2.setup(width, height, 0, 0, 0);
					mChildren.addViewToCellLayout(view, -1, 0, sLayoutParams2, true);
				}
			}
		}
		// The add cell sits at index size(); for example, 4 screens place it at (1, 1).
		View addView = mChildren.getShortcutsAndWidgets().getChildAt(mBitmaps.size() % THUMB_COLUMN,
				mBitmaps.size() / THUMB_COLUMN);
		if (addView == null) {
			addView = LayoutInflater.from(getContext()).inflate(R.layout.thumb_item, null);
			// Only a click listener is set, so the add cell cannot start a drag.
			addView.setOnClickListener(this);
			ItemInfo item = new ItemInfo();
			item.cellX = (mBitmaps.size()) % THUMB_COLUMN;
			item.cellY = (mBitmaps.size()) / THUMB_COLUMN;
			item.spanX = 1;
			item.spanY = 1;
			addView.setTag(item);
			CellLayout.LayoutParams sLayoutParams2 = new CellLayout.LayoutParams(item.cellX, item.cellY, item.spanX,
					item.spanY);
			sLayoutParams2.setup(width, height, 0, 0, 0);
			mChildren.addViewToCellLayout(addView, -1, 0, sLayoutParams2, true);
		}
		if (addView != null) {
			addView.setVisibility(View.VISIBLE);
			ImageView img = (ImageView) addView.findViewById(R.id.thumb_item_img);
			img.setImageDrawable(themeUtil.getDrawable(R.drawable.thumb_btn_add));
			addView.setBackgroundDrawable(themeUtil.getDrawable(R.drawable.screen_preview));
			// INVISIBLE rather than GONE keeps the hidden controls' space in the cell layout.
			addView.findViewById(R.id.thumb_btn_del).setVisibility(View.INVISIBLE);
			addView.findViewById(R.id.thumb_item_bottom).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// The delete button is two levels below the cell root and the bottom marker one level;
		// both use the root's tag, so cell (2, 1) maps to index 5.
		if (v.getId() == R.id.thumb_btn_del) {
			View rootView = (View) v.getParent().getParent();
			ItemInfo sItemInfo = (ItemInfo) rootView.getTag();
			int index = sItemInfo.cellX + sItemInfo.cellY * THUMB_COLUMN;
			this.remove(index);
		} else if (v.getId() == R.id.thumb_item_bottom) {
			View rootView = (View) v.getParent();
			ItemInfo sItemInfo = (ItemInfo) rootView.getTag();
			int index = sItemInfo.cellX + sItemInfo.cellY * THUMB_COLUMN;
			// The new home screen is saved first, then the cells are refreshed in place without
			// creating views.
			SettingInfo.getInstance(getContext()).setDefaultHomeScreen(index);
			this.mHomeScreen = index;
			this.notifyDataSetChanged(mCheckIndex, mHomeScreen, false);
		} else {
			ItemInfo sItemInfo = (ItemInfo) v.getTag();
			int index = sItemInfo.cellX + sItemInfo.cellY * THUMB_COLUMN;
			// On the add cell, an empty entry with a null bitmap is appended, so the old add view
			// is reused as a screen cell and the refresh creates a new add cell one index later,
			// adding a row when needed.
			if (index == mBitmaps.size()) {
				if (mListener != null) {
					mListener.onAdd();
				}
				DeskBean deskBean = new DeskBean();
				mBitmaps.add(deskBean);
				this.notifyDataSetChanged(mCheckIndex, mHomeScreen, false);
				// Posted so the scroll happens after the grid has been laid out with its new row.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});

			} else {
				// mCheckIndex changes only when a listener is set.
				if (mListener != null) {
					mCheckIndex = index;
					mListener.onPressed(index);
				}
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Multi-touch gestures are intercepted so they do not reach the thumbnails; onTouchEvent
		// then consumes them.
		return ev.getPointerCount() >= 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return event.getPointerCount() >= 2 ? true : super.onTouchEvent(event);
	}

	private void remove(int index) {
		if (mListener == null)
			return;
		if (mListener.onRemove(index)) {
			DeskBean deskBean = mBitmaps.get(index);
			if (deskBean.bitmap != null) {
				deskBean.bitmap.recycle();
			}
			mBitmaps.remove(deskBean);
			mChildren.removeViewAt(index);
			// The removed cell becomes the hole, and the target is placed past the last remaining
			// child so every later cell shifts back one slot. For example, with 6 children and
			// index 1 removed, 5 remain, giving empty (1, 0) and target index 6, which is (0, 2).
			mEmptyCell[0] = index % THUMB_COLUMN;
			mEmptyCell[1] = index / THUMB_COLUMN;
			mTargetCell[0] = (mChildren.getShortcutsAndWidgets().getChildCount() + 1) % THUMB_COLUMN;
			mTargetCell[1] = (mChildren.getShortcutsAndWidgets().getChildCount() + 1) / THUMB_COLUMN;
			mReorderAlarm.cancelAlarm();
			mReorderAlarm.setOnAlarmListener(mReorderAlarmListener);
			mReorderAlarm.setAlarm(150);
			// Re-read from the saved setting after the listener has handled the removal.
			this.mHomeScreen = SettingInfo.getInstance(getContext()).getDefaultHomeScreen();
		}
	}

	/**
	 * Indices are first clamped to the last child for the listener, and those clamped values carry
	 * into the list move. For example, [A, B, C, D] with src 0 and dest 2 becomes [B, C, A, D].
	 */
	private void moveEnd(int srcIndex, int descIndex) {
		if (mListener != null && srcIndex != -1) {

			if (srcIndex >= mChildren.getShortcutsAndWidgets().getChildCount()) {
				srcIndex = mChildren.getShortcutsAndWidgets().getChildCount() - 1;
			}
			if (descIndex >= mChildren.getShortcutsAndWidgets().getChildCount()) {
				descIndex = mChildren.getShortcutsAndWidgets().getChildCount() - 1;
			}
			mListener.onMoveEnd(srcIndex, descIndex);
			this.mHomeScreen = SettingInfo.getInstance(getContext()).getDefaultHomeScreen();
		}
		if (srcIndex != -1) {
			if (srcIndex >= mBitmaps.size()) {
				srcIndex = mBitmaps.size() - 1;
			}
			DeskBean sDeskBean = mBitmaps.get(srcIndex);
			mBitmaps.remove(sDeskBean);
			// A destination at or past the end appends the entry.
			if (descIndex >= mBitmaps.size()) {
				mBitmaps.add(sDeskBean);
			} else if (descIndex != -1) {
				mBitmaps.add(descIndex, sDeskBean);
			}
		}
	}

	/**
	 * Writes into recycle when one is given. For example, x = 500, xOffset = 100 and a 300-wide
	 * drag region give a center x of 400 + 150 = 550.
	 */
	private float[] getDragViewVisualCenter(int x, int y, int xOffset, int yOffset, DragView dragView,
			float[] recycle) {
		float res[];
		if (recycle == null) {
			res = new float[2];
		} else {
			res = recycle;
		}

		// Visual top and left of the drag view
		int left = x - xOffset;
		int top = y - yOffset;

		// In order to find the visual center, we shift by half the dragRect
		res[0] = left + dragView.getDragRegion().width() / 2;
		res[1] = top + dragView.getDragRegion().height() / 2;

		return res;
	}

	/**
	 * Walks the cells in reading order between the hole and the target, moving each occupied one
	 * into the hole and making its old cell the new hole. Delays grow by 30, then 27, then 24.3
	 * ms, and the int sum truncates them to 30, 57, 81.
	 */
	private void realTimeReorder(int[] empty, int[] target) {
		int delay = 0;
		float delayAmount = 30;

		// Prepare to shift the various items
		if (readingOrderGreaterThan(target, empty)) {
			// If the hole is in the last column, the forward walk starts on the next row.
			final boolean wrap = empty[0] >= mChildren.getCountX() - 1;
			int startX;
			int endX;
			int startY = wrap ? empty[1] + 1 : empty[1];
			for (int y = startY; y <= target[1]; y++) {
				startX = 0;
				endX = mChildren.getCountX() - 1;
				if (y == empty[1])
					startX = empty[0] + 1;
				if (y == target[1])
					endX = target[0];
				for (int x = startX; x <= endX; x++) {
					// For example, with empty (0, 0) and target (2, 0), cell (1, 0) moves to (0,
					// 0), then (2, 0) moves to (1, 0), leaving the hole at (2, 0).
					View v = mChildren.getChildAt(x, y);
					if (mChildren.animateChildToPosition(v, empty[0], empty[1], REORDER_ANIMATION_DURATION, delay,
							true, true)) {
						empty[0] = x;
						empty[1] = y;
						delay += delayAmount;
						delayAmount *= 0.9;
					}
				}
			}
		} else {
			// If the hole is in column 0, the backward walk starts at the last column of the
			// previous row.
			final boolean wrap = empty[0] == 0;
			int startY = wrap ? empty[1] - 1 : empty[1];
			int endY = target[1];
			int startX;
			int endX;
			for (int y = startY; y >= endY; y--) {
				startX = mChildren.getCountX() - 1;
				endX = 0;
				if (y == empty[1])
					startX = empty[0] - 1;
				if (y == target[1])
					endX = target[0];
				for (int x = startX; x >= endX; x--) {
					View v = mChildren.getChildAt(x, y);
					if (mChildren.animateChildToPosition(v, empty[0], empty[1], REORDER_ANIMATION_DURATION, delay,
							true, true)) {
						empty[0] = x;
						empty[1] = y;
						delay += delayAmount;
						delayAmount *= 0.9;
					}
				}
			}
		}
	}

	/**
	 * During a drag only the animation runs; after a removal, the cells are refreshed once the 230
	 * ms animation ends, so contents match the new list indices.
	 */
	OnAlarmListener mReorderAlarmListener = new OnAlarmListener() {
		public void onAlarm(Alarm alarm) {
			realTimeReorder(mEmptyCell, mTargetCell);
			if (!mLauncher.getDragController().isDragging()) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged(mCheckIndex, mHomeScreen, false);
					}

				}, REORDER_ANIMATION_DURATION);
			}
		}
	};

	/**
	 * Compares rows first and then columns; equal cells return false, which sends realTimeReorder
	 * down the backward branch.
	 */
	boolean readingOrderGreaterThan(int[] v1, int[] v2) {
		if (v1[1] > v2[1] || (v1[1] == v2[1] && v1[0] > v2[0])) {
			return true;
		} else {
			return false;
		}
	}

	OnAlarmListener mOnExitAlarmListener = new OnAlarmListener() {
		public void onAlarm(Alarm alarm) {
			completeDragExit();
		}
	};

	public void completeDragExit() {
		mCurrentDragView = null;
		mCurrentDragInfo = null;
	}

	/**
	 * Only screen cells start a drag. The last grid child is removed, the dragged cell becomes the
	 * hole, and the dragged view leaves the grid until onDrop adds it back.
	 */
	@Override
	public boolean onLongClick(View v) {
		ItemInfo sItemInfo = (ItemInfo) v.getTag();
		int index = sItemInfo.cellX + sItemInfo.cellY * THUMB_COLUMN;
		if (index < mBitmaps.size()) {
			mChildren.removeViewAt(mChildren.getShortcutsAndWidgets().getChildCount() - 1);
			mLauncher.getWorkspace().onDragStartedWithItem(v);
			mLauncher.getWorkspace().beginDragShared(v, this);
			mCurrentDragInfo = sItemInfo;
			mEmptyCell[0] = sItemInfo.cellX;
			mEmptyCell[1] = sItemInfo.cellY;
			mCurrentDragView = v;
			mSrcIndex = mCurrentDragInfo.cellX + mCurrentDragInfo.cellY * THUMB_COLUMN;
			mChildren.removeView(mCurrentDragView);
		}
		return true;
	}

	/**
	 * Rows are count / 3 rounded up, with a minimum of one; for example, 7 gives 3, 6 gives 2 and
	 * 0 gives 1.
	 */
	private void setupContentDimensions(int count) {
		// Reading order is captured before the grid is resized and cleared, because after clearing
		// getChildAt finds nothing.
		ArrayList<View> list = getItemsInReadingOrder();
		int countX = THUMB_COLUMN;
		int countY = (count / countX) + (count % countX == 0 ? 0 : 1);
		if (countY == 0)
			countY = 1;
		mChildren.setGridSize(countX, countY);
		arrangeChildren(list);
	}

	/**
	 * Each view goes into the first vacant cell in list order, and both its layout params and its
	 * tag are updated, so tag-derived indices match the view's position.
	 */
	private void arrangeChildren(ArrayList<View> list) {
		int[] vacant = new int[2];
		if (list == null) {
			list = getItemsInReadingOrder();
		}
		mChildren.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			View v = list.get(i);
			mChildren.getVacantCell(vacant, 1, 1);
			CellLayout.LayoutParams lp = (CellLayout.LayoutParams) v.getLayoutParams();
			lp.cellX = vacant[0];
			lp.cellY = vacant[1];
			ItemInfo info = (ItemInfo) v.getTag();
			if (info.cellX != vacant[0] || info.cellY != vacant[1]) {
				info.cellX = vacant[0];
				info.cellY = vacant[1];
			}

			boolean insert = false;
			mChildren.addViewToCellLayout(v, insert ? 0 : -1, (int) info.id, lp, true);
		}
		mItemsInvalidated = true;
	}

	private ArrayList<View> getItemsInReadingOrder() {
		return getItemsInReadingOrder(true);
	}

	/**
	 * The list is rebuilt row by row only when it is marked stale; otherwise the cached list is
	 * returned.
	 */
	private ArrayList<View> getItemsInReadingOrder(boolean includeCurrentDragItem) {
		if (mItemsInvalidated) {
			mItemsInReadingOrder.clear();
			for (int j = 0; j < mChildren.getCountY(); j++) {
				for (int i = 0; i < mChildren.getCountX(); i++) {
					View v = mChildren.getChildAt(i, j);
					if (v != null) {
						ItemInfo info = (ItemInfo) v.getTag();
						if (info != mCurrentDragInfo || includeCurrentDragItem) {
							mItemsInReadingOrder.add(v);
						}
					}
				}
			}
			mItemsInvalidated = false;
		}
		return mItemsInReadingOrder;
	}

	@Override
	public boolean isDropEnabled() {
		return true;
	}

	@Override
	public void onDrop(DragObject d) {
		Log.i(TAG, "onDrop......");
		ItemInfo item;
		// App entries are turned into a 1x1 shortcut; only the thumbnail dragged from this view is
		// actually placed.
		if (d.dragInfo instanceof AppInfo) {
			item = ((AppInfo) d.dragInfo).makeShortcut();
			item.spanX = 1;
			item.spanY = 1;
		} else {
			item = (ItemInfo) d.dragInfo;
		}
		if (item == mCurrentDragInfo) {
			ItemInfo itemInfo = (ItemInfo) mCurrentDragView.getTag();
			CellLayout.LayoutParams lp = (CellLayout.LayoutParams) mCurrentDragView.getLayoutParams();
			// The dragged view lands in the current hole, which the reorder has moved to the last
			// target cell.
			itemInfo.cellX = lp.cellX = mEmptyCell[0];
			itemInfo.cellY = lp.cellY = mEmptyCell[1];
			mChildren.addViewToCellLayout(mCurrentDragView, -1, (int) item.id, lp, true);
			// Animates from the drag image only when it has been drawn; otherwise the view is
			// simply shown.
			if (d.dragView.hasDrawn()) {
				mLauncher.getDragLayer().animateViewIntoPosition(d.dragView, mCurrentDragView);
			} else {
				mCurrentDragView.setVisibility(View.VISIBLE);
			}
			setupContentDimensions(mChildren.getShortcutsAndWidgets().getChildCount());
		}
	}

	@Override
	public void onDragEnter(DragObject dragObject) {
		Log.i(TAG, "onDragEnter......");
		// Resetting the previous target means the first onDragOver always arms the reorder alarm.
		mPreviousTargetCell[0] = -1;
		mPreviousTargetCell[1] = -1;
		// Re-entering within 800 ms keeps the drag state that onDragExit would otherwise clear.
		mOnExitAlarm.cancelAlarm();
	}

	@Override
	public void onDragOver(DragObject d) {
		Log.i(TAG, "onDragOver......");
		final DragView dragView = d.dragView;
		final int scrollOffset = mScrollView.getScrollY();
		float[] r = getDragViewVisualCenter(d.x, d.y, d.xOffset, d.yOffset, dragView, null);
		// Converts the drag view's center into this view's coordinates before the cell lookup.
		r[0] = r[0] - getPaddingLeft() - getX();
		r[1] = r[1] - getPaddingTop() - getY();
		long downTime = SystemClock.uptimeMillis();
		// A synthetic move event, with y made relative to this view's top margin, drives the
		// auto-scroll helper.
		float y = d.y - ((FrameLayout.LayoutParams) getLayoutParams()).topMargin;
		MotionEvent translatedEv = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_MOVE, d.x, y, 0);

		if (!mAutoScrollHelper.isEnabled()) {
			mAutoScrollHelper.setEnabled(true);
		}
		boolean handled = mAutoScrollHelper.onTouch(this, translatedEv);
		translatedEv.recycle();

		// While auto-scrolling, any pending reorder is dropped, so cells do not shift under the
		// moving grid.
		if (handled) {
			mReorderAlarm.cancelAlarm();
			return;
		}

		// The scroll offset is added because the grid is scrolled inside the scroll view.
		mTargetCell = mChildren.findNearestArea((int) r[0], (int) r[1] + scrollOffset, 1, 1, mTargetCell);
		// A target on or past the add cell steps back one cell. For example, with 5 screens, (2,
		// 1), which is index 5, becomes (1, 1), and (0, 2) becomes (2, 1).
		if (mTargetCell[0] + mTargetCell[1] * THUMB_COLUMN >= mBitmaps.size()) {
			if (mTargetCell[0] == 0) {
				mTargetCell[0] = THUMB_COLUMN - 1;
				mTargetCell[1] = mTargetCell[1] - 1;
			} else {
				mTargetCell[0] = mTargetCell[0] - 1;
			}
		}
		// The 150 ms alarm restarts only when the target cell changes, so hovering in place does
		// not repeatedly reorder.
		if ((mTargetCell[0] != mPreviousTargetCell[0] || mTargetCell[1] != mPreviousTargetCell[1])) {
			mReorderAlarm.cancelAlarm();
			mReorderAlarm.setOnAlarmListener(mReorderAlarmListener);
			mReorderAlarm.setAlarm(150);
			mPreviousTargetCell[0] = mTargetCell[0];
			mPreviousTargetCell[1] = mTargetCell[1];
		}
	}

	@Override
	public void onDragExit(DragObject d) {
		Log.i(TAG, "onDragExit......");
		mAutoScrollHelper.setEnabled(false);
		// An unfinished drag schedules the state clear after 800 ms; the pending reorder is always
		// cancelled.
		if (!d.dragComplete) {
			mOnExitAlarm.setOnAlarmListener(mOnExitAlarmListener);
			mOnExitAlarm.setAlarm(ON_EXIT_CLOSE_DELAY);
		}
		mReorderAlarm.cancelAlarm();
	}

	@Override
	public void onFlingToDelete(DragObject d, int x, int y, PointF vec) {
	}

	@Override
	public boolean acceptDrop(DragObject dragObject) {
		return true;
	}

	@Override
	public void getHitRectRelativeToDragLayer(Rect outRect) {
	}

	@Override
	public void getLocationInDragLayer(int[] loc) {
		// Location is resolved through the drag layer so drop coordinates match the drag
		// controller's.
		mLauncher.getDragLayer().getLocationInDragLayer(this, loc);
	}

	@Override
	public boolean supportsFlingToDelete() {
		return false;
	}

	@Override
	public void onFlingToDeleteCompleted() {
	}

	@Override
	public void onDropCompleted(View target, DragObject d, boolean isFlingToDelete, boolean success) {
		Log.i(TAG, "onDropCompleted......");
		// A drop on another target cancels any pending exit clear, since the state is cleared
		// directly below.
		if (target != this) {
			if (mOnExitAlarm.alarmPending()) {
				mOnExitAlarm.cancelAlarm();
			}
		}
		ItemInfo sDragInfo = (ItemInfo) d.dragInfo;
		// When dropped here, onDrop has already set the drag info's cell to the final hole, so
		// this gives the destination index.
		int descIndex = sDragInfo.cellX + sDragInfo.cellY * THUMB_COLUMN;
		moveEnd(mSrcIndex, descIndex);
		completeDragExit();
		// Runs with createNew so the add cell, which was removed at long press, is created again.
		this.notifyDataSetChanged(mCheckIndex, mHomeScreen, true);
	}
}
