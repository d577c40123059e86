/*
 * Lays out a fixed grid of equal cells and records, in a column-by-row boolean table, which cells
 * a view covers. Every view actually sits in the single ShortcutAndWidgetContainer child, which is
 * measured and laid out to fill the padded area. Adding, removing and moving views go through this
 * class, so the table stays in step with each view's LayoutParams. The search methods read that
 * table to find free blocks or the block nearest a point. Cell size is the measured size divided
 * by the counts, unless a fixed size was set.
 */
package com.android.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of cells; its views (in a ShortcutAndWidgetContainer) each take a block of cells, and
 * the grid keeps which cells are taken.
 */
public class CellLayout extends ViewGroup {
	private int mCountX;
	private int mCountY;
	private int mCellWidth;
	private int mCellHeight;
	private int mFixedWidth = -1;
	private int mFixedHeight = -1;
	/**
	 * Indexed [column][row]; true where some view's block covers the cell. setGridSize and
	 * removeAllViews rebuild it, and markCellsForView updates it.
	 */
	private boolean[][] mOccupied;
	private final ShortcutAndWidgetContainer mShortcutsAndWidgets;
	private BubbleTextView mPressedOrFocusedIcon;

	public CellLayout(Context context) {
		this(context, null);
	}

	public CellLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CellLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// ViewGroups skip onDraw by default; the pressed-icon glow drawn in onDraw needs it to
		// run.
		setWillNotDraw(false);
		DeviceProfile grid = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
		mShortcutsAndWidgets = new ShortcutAndWidgetContainer(context);
		// The container must exist before setGridSize, which walks its children (there are none
		// yet at this point).
		addView(mShortcutsAndWidgets);
		setGridSize(grid.numColumns, grid.numRows);
	}

	public void setGridSize(int x, int y) {
		mCountX = x;
		mCountY = y;
		// A new table drops every mark, so each current child is marked again from its
		// LayoutParams; markCellsForView clips any part of a block beyond the new bounds.
		mOccupied = new boolean[x][y];
		for (int i = 0; i < mShortcutsAndWidgets.getChildCount(); i++) {
			markCellsForView(mShortcutsAndWidgets.getChildAt(i), true);
		}
		requestLayout();
	}

	public int getCountX() {
		return mCountX;
	}

	public int getCountY() {
		return mCountY;
	}

	public void setCellDimensions(int width, int height) {
		mCellWidth = width;
		mCellHeight = height;
		mShortcutsAndWidgets.setCellDimensions(width, height);
	}

	public int getCellWidth() {
		return mCellWidth;
	}

	public int getCellHeight() {
		return mCellHeight;
	}

	/** Measures to this size whatever the parent offers. */
	public void setFixedSize(int width, int height) {
		mFixedWidth = width;
		mFixedHeight = height;
	}

	public ShortcutAndWidgetContainer getShortcutsAndWidgets() {
		return mShortcutsAndWidgets;
	}

	/**
	 * Adds a view at its LayoutParams cell; refused (false) when the block falls outside the grid.
	 */
	public boolean addViewToCellLayout(View child, int index, int childId, LayoutParams params, boolean markCells) {
		// Only the bounds are checked here, not overlap with taken cells. Example: a 4-wide grid
		// accepts cellX 2 with span 2 (2 + 2 = 4) but refuses span 3.
		if (params.cellX < 0 || params.cellY < 0 || params.cellX + params.cellHSpan > mCountX
				|| params.cellY + params.cellVSpan > mCountY) {
			return false;
		}
		child.setId(childId);
		mShortcutsAndWidgets.addView(child, index, params);
		if (markCells) {
			// With markCells false the view is placed, but its cells stay free in the table.
			markCellsForView(child, true);
		}
		return true;
	}

	@Override
	public void removeAllViews() {
		// A fresh table leaves every cell free without unmarking each child in turn.
		mOccupied = new boolean[mCountX][mCountY];
		mShortcutsAndWidgets.removeAllViews();
	}

	@Override
	public void removeView(View view) {
		markCellsForView(view, false);
		mShortcutsAndWidgets.removeView(view);
	}

	@Override
	public void removeViewAt(int index) {
		// The index is into the container's children, not this layout's own children.
		removeView(mShortcutsAndWidgets.getChildAt(index));
	}

	public View getChildAt(int x, int y) {
		return mShortcutsAndWidgets.getChildAt(x, y);
	}

	public boolean isRegionVacant(int x, int y, int spanX, int spanY) {
		if (x < 0 || y < 0 || x + spanX > mCountX || y + spanY > mCountY) {
			return false;
		}
		for (int i = x; i < x + spanX; i++) {
			for (int j = y; j < y + spanY; j++) {
				if (mOccupied[i][j]) {
					return false;
				}
			}
		}
		return true;
	}

	/** The first free block in reading order; false when there is none. */
	public boolean getVacantCell(int[] vacant, int spanX, int spanY) {
		// The loop bounds keep the whole block inside the grid, so isRegionVacant's range check
		// always passes here; rows form the outer loop, which gives reading order.
		for (int y = 0; y + spanY <= mCountY; y++) {
			for (int x = 0; x + spanX <= mCountX; x++) {
				if (isRegionVacant(x, y, spanX, spanY)) {
					vacant[0] = x;
					vacant[1] = y;
					return true;
				}
			}
		}
		return false;
	}

	/** The cell whose block of spanX by spanY is centred nearest the point, taken or not. */
	public int[] findNearestArea(int pixelX, int pixelY, int spanX, int spanY, int[] result) {
		return findNearestArea(pixelX, pixelY, spanX, spanY, true, result);
	}

	/** As findNearestArea, among the free blocks only; null when there is none. */
	public int[] findNearestVacantArea(int pixelX, int pixelY, int spanX, int spanY, int[] result) {
		return findNearestArea(pixelX, pixelY, spanX, spanY, false, result);
	}

	private int[] findNearestArea(int pixelX, int pixelY, int spanX, int spanY, boolean ignoreOccupied, int[] result) {
		int[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int y = 0; y + spanY <= mCountY; y++) {
			for (int x = 0; x + spanX <= mCountX; x++) {
				if (!ignoreOccupied && !isRegionVacant(x, y, spanX, spanY)) {
					continue;
				}
				// The distance is measured from the block's centre in this layout's pixels,
				// padding included. Example: with 100x100 cells and no padding, a 2x1 block at
				// (0,0) has its centre at (100,50).
				double dx = getPaddingLeft() + (x + spanX / 2.0) * mCellWidth - pixelX;
				double dy = getPaddingTop() + (y + spanY / 2.0) * mCellHeight - pixelY;
				// Squared distance keeps the same order without a square root; the strict < keeps
				// the earlier block in reading order on a tie.
				double distance = dx * dx + dy * dy;
				if (distance < bestDistance) {
					bestDistance = distance;
					// The caller's array is reused and overwritten on each closer block; the
					// result stays null only when no block fits the grid or, in vacant mode, none
					// is free.
					best = result != null ? result : new int[2];
					best[0] = x;
					best[1] = y;
				}
			}
		}
		return best;
	}

	/**
	 * Moves a child to another cell with a slide; permanent also moves it in the grid.
	 */
	public boolean animateChildToPosition(final View child, int cellX, int cellY, int duration, int delay,
			boolean permanent, boolean adjustOccupied) {
		// Only a direct child of the container can move.
		if (child == null || child.getParent() != mShortcutsAndWidgets) {
			return false;
		}
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		if (adjustOccupied) {
			// Its cells are freed before the move and marked again afterwards from whatever cell
			// lp then holds: the target when permanent, the old cell otherwise.
			markCellsForView(child, false);
		}
		int oldX = lp.x;
		int oldY = lp.y;
		int oldCellX = lp.cellX;
		int oldCellY = lp.cellY;
		lp.cellX = cellX;
		lp.cellY = cellY;
		// Recomputes lp.x and lp.y for the target cell, with no gaps or padding.
		lp.setup(mCellWidth, mCellHeight, 0, 0, 0);
		int toX = 0;
		int toY = 0;
		if (!permanent) {
			// the child stays laid out in its own cell and only slides over the target one
			toX = lp.x - oldX;
			toY = lp.y - oldY;
			lp.cellX = oldCellX;
			lp.cellY = oldCellY;
			lp.setup(mCellWidth, mCellHeight, 0, 0, 0);
		}
		if (adjustOccupied) {
			markCellsForView(child, true);
		}
		// Permanent: lp now holds the target, so the child starts offset back to its old spot and
		// slides to zero. Example: 100-wide cells, cellX 1 to 3, start -200, end 0. Not permanent:
		// lp is back at the old cell, so it starts at 0 and ends at +200.
		child.setTranslationX(oldX - lp.x);
		child.setTranslationY(oldY - lp.y);
		child.animate().translationX(toX).translationY(toY).setDuration(duration).setStartDelay(delay);
		mShortcutsAndWidgets.requestLayout();
		return true;
	}

	private void markCellsForView(View view, boolean occupied) {
		if (view == null || !(view.getLayoutParams() instanceof LayoutParams)) {
			return;
		}
		LayoutParams lp = (LayoutParams) view.getLayoutParams();
		// Both loops stop at the grid's edge and skip negative cells, so a block that lies partly
		// outside the grid marks only its inside part.
		for (int x = lp.cellX; x < lp.cellX + lp.cellHSpan && x < mCountX; x++) {
			for (int y = lp.cellY; y < lp.cellY + lp.cellVSpan && y < mCountY; y++) {
				if (x >= 0 && y >= 0) {
					mOccupied[x][y] = occupied;
				}
			}
		}
	}

	/** The icon whose pressed glow this layout draws behind it (null for none). */
	void setPressedOrFocusedIcon(BubbleTextView icon) {
		mPressedOrFocusedIcon = icon;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		BubbleTextView icon = mPressedOrFocusedIcon;
		if (icon != null && icon.getPressedOrFocusedBackground() != null) {
			Bitmap b = icon.getPressedOrFocusedBackground();
			int padding = icon.getPressedOrFocusedBackgroundPadding();
			// Icon positions are relative to the container, so the container's offset is added;
			// the bitmap is shifted up and left by its padding.
			canvas.drawBitmap(b, mShortcutsAndWidgets.getLeft() + icon.getLeft() - padding,
					mShortcutsAndWidgets.getTop() + icon.getTop() - padding, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A fixed size replaces the parent's spec, whatever the spec's mode.
		int width = mFixedWidth > 0 ? mFixedWidth : MeasureSpec.getSize(widthMeasureSpec);
		int height = mFixedHeight > 0 ? mFixedHeight : MeasureSpec.getSize(heightMeasureSpec);
		int innerWidth = width - getPaddingLeft() - getPaddingRight();
		int innerHeight = height - getPaddingTop() - getPaddingBottom();
		if (mFixedWidth <= 0) {
			// Integer division drops the remainder. Example: 1080 wide with 20 padding on each
			// side and 4 columns gives 1040 / 4 = 260. With a fixed width, the cell size last set
			// through setCellDimensions is kept.
			setCellDimensions(innerWidth / mCountX, innerHeight / mCountY);
		}
		mShortcutsAndWidgets.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Coordinates are relative to this view, hence r - l and b - t.
		mShortcutsAndWidgets.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(),
				b - t - getPaddingBottom());
	}

	/** The place of a view in the grid: its top-left cell and its spans. */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public int cellX;
		public int cellY;
		public int cellHSpan;
		public int cellVSpan;
		/** Pixel position in the container, worked out by setup. */
		int x;
		int y;

		public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
			super(MATCH_PARENT, MATCH_PARENT);
			this.cellX = cellX;
			this.cellY = cellY;
			this.cellHSpan = cellHSpan;
			this.cellVSpan = cellVSpan;
		}

		public void setup(int cellWidth, int cellHeight, int widthGap, int heightGap, int paddingLeft) {
			// Example: span 2, cells 100 wide, gap 10, no margins gives 2 * 100 + 1 * 10 = 210.
			width = cellHSpan * cellWidth + (cellHSpan - 1) * widthGap - leftMargin - rightMargin;
			height = cellVSpan * cellHeight + (cellVSpan - 1) * heightGap - topMargin - bottomMargin;
			x = paddingLeft + cellX * (cellWidth + widthGap) + leftMargin;
			// Unlike x, y gets no padding term.
			y = cellY * (cellHeight + heightGap) + topMargin;
		}
	}
}
