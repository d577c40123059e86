package com.android.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.obvivio.launcher.R;

/**
 * A list whose group header stays pinned at the top while the rows scroll under it. The header
 * view comes from the listener, which fills it for the first visible row; the first row of the
 * next group (a row view tagged R.id.tag_is_first) pushes it up and out.
 */
public class HeadLetterListView extends ListView {

	public interface OnHeaderUpdateListener {
		/** The header view; the same view each time. */
		View getPinnedHeader();

		/** Fills the header for the row at firstVisiblePosition. */
		void updatePinnedHeader(View headerView, int firstVisiblePosition);
	}

	private OnHeaderUpdateListener mHeaderUpdateListener;
	private View mHeaderView;

	public HeadLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
		mHeaderUpdateListener = listener;
		mHeaderView = listener == null ? null : listener.getPinnedHeader();
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// The header is not a child, so it is measured and laid out here by hand, at the top
			// left.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the rows, so the header covers them.
		super.dispatchDraw(canvas);
		// An empty list shows no header.
		if (mHeaderView == null || getChildCount() == 0) {
			return;
		}
		// The listener is always set whenever mHeaderView is.
		mHeaderUpdateListener.updatePinnedHeader(mHeaderView, getFirstVisiblePosition());
		int offset = 0;
		View next = getChildAt(1);
		if (next != null && Boolean.TRUE.equals(next.getTag(R.id.tag_is_first))) {
			// E.g. with a 40 px header and the next group starting at top 25, the offset is -15
			// and pushes the header up. A top of 60 gives 0.
			offset = Math.min(0, next.getTop() - mHeaderView.getMeasuredHeight());
		}
		canvas.save();
		canvas.translate(0, offset);
		mHeaderView.draw(canvas);
		canvas.restore();
	}
}
