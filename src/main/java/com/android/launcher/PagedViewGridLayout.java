package com.android.launcher;

import android.content.Context;
import android.widget.GridLayout;

/**
 * One page of an edit-mode panel: a grid of cellCountX by cellCountY cells.
 */
public class PagedViewGridLayout extends GridLayout {
	/**
	 * The column count is kept for callers; the row count only goes to GridLayout.
	 */
	private final int mCellCountX;

	public PagedViewGridLayout(Context context, int cellCountX, int cellCountY) {
		super(context);
		mCellCountX = cellCountX;
		setColumnCount(cellCountX);
		setRowCount(cellCountY);
	}

	public int getCellCountX() {
		return mCellCountX;
	}
}
