package com.android.launcher.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that reports its scroll position, so a title bar can move in step with the pages.
 */
public class ViewPagerCompat extends ViewPager {

	public static interface OnScrollListener {
		/** scroll: the pager's horizontal scroll offset; cell: its vertical one */
		public void onScroll(int scroll, int cell);
	}

	private OnScrollListener mScrollListener;

	public ViewPagerCompat(Context context) {
		super(context);
	}

	public ViewPagerCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// ViewPager reports scrolling to its listeners first. A null listener, the default, means
		// nothing more is done.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollListener != null) {
			// The horizontal offset l becomes the scroll argument, and the vertical offset t
			// becomes cell.
			mScrollListener.onScroll(l, t);
		}
	}
}
