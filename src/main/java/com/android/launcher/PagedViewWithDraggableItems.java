package com.android.launcher;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The paging base of the edit-mode panels: the panel builds its pages (syncPages) and fills each
 * one (syncPageItems) once its data is ready, that is after its first measure.
 */
public abstract class PagedViewWithDraggableItems extends PagedView {
	/**
	 * Set once and never cleared. From then on every invalidatePageData rebuilds at once.
	 */
	private boolean mIsDataReady = false;

	public PagedViewWithDraggableItems(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Rebuilds the empty pages. */
	public abstract void syncPages();

	/** Fills one page with its items. */
	public abstract void syncPageItems(int page, boolean immediate);

	protected boolean isDataReady() {
		return mIsDataReady;
	}

	protected void setDataIsReady() {
		mIsDataReady = true;
	}

	protected void invalidatePageData() {
		invalidatePageData(-1, false);
	}

	/**
	 * Rebuilds every page with its items and shows currentPage (-1 keeps the current one). Before
	 * the data is ready it asks for a measure, which can make it ready.
	 */
	protected void invalidatePageData(int currentPage, boolean immediateAndOnly) {
		if (!mIsDataReady) {
			requestLayout();
			return;
		}
		syncPages();
		for (int i = 0; i < getPageCount(); i++) {
			syncPageItems(i, immediateAndOnly);
		}
		// -1 keeps mCurrentPage, which setCurrentPage clamps to the new page count.
		setCurrentPage(currentPage < 0 ? mCurrentPage : currentPage);
		requestLayout();
	}
}
