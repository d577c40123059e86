package com.android.launcher.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scrolls a ScrollView while a touch (or a drag passed on as touch events) stays near the top or
 * the bottom edge of the view it is given; onTouch answers whether it is scrolling.
 */
public class CustomAutoScrollHelper implements View.OnTouchListener {
	/** The edge bands, as a part of the view's height. */
	private static final float EDGE = 0.15f;
	private static final int STEP_DELAY = 16;

	private final ScrollView mTarget;
	private boolean mEnabled;
	/** -1 scrolls up, 1 down, 0 not at all. */
	private int mDirection;
	private int mStep;

	private final Runnable mScroll = new Runnable() {
		@Override
		public void run() {
			// Ends the loop at the scroll limit and clears the direction, so the next touch in a
			// band starts it again.
			if (mDirection == 0 || !mTarget.canScrollVertically(mDirection)) {
				mDirection = 0;
				return;
			}
			mTarget.scrollBy(0, mDirection * mStep);
			mTarget.postDelayed(this, STEP_DELAY);
		}
	};

	public CustomAutoScrollHelper(ScrollView target) {
		mTarget = target;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		if (!enabled) {
			stop();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!mEnabled) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// E.g. height 1000 gives bands of 150 px at each end and a step of 15 px every 16
				// ms.
				int edge = (int) (v.getHeight() * EDGE);
				int direction = event.getY() < edge ? -1 : event.getY() > v.getHeight() - edge ? 1 : 0;
				if (direction != 0 && !mTarget.canScrollVertically(direction)) {
					direction = 0;
				}
				if (direction == 0) {
					stop();
				} else if (mDirection != direction) {
					mDirection = direction;
					mStep = Math.max(1, edge / 10);
					mTarget.removeCallbacks(mScroll);
					mTarget.post(mScroll);
				}
				break;
			default:
				// Up, cancel and every other action end the scrolling.
				stop();
				break;
		}
		return mDirection != 0;
	}

	private void stop() {
		mDirection = 0;
		mTarget.removeCallbacks(mScroll);
	}
}
