/*
 * Lays out child pages one view-width apart and moves between them with a Scroller. A drag is
 * taken once it passes the touch slop, the finger is followed with scrollBy, and on release
 * distance and fling speed choose the page. Every scroll change gives each page its offset from
 * the screen, from -1 to 1, and TransitionEffect turns that into pivot, scale, rotation,
 * translation and alpha. Subclasses hear about slides through onPageBeginMoving and
 * onPageEndMoving.
 */
package com.android.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.obvivio.launcher.R;

/**
 * Pages side by side, each as wide as this view; a horizontal swipe snaps to the next or the
 * previous page.
 */
public class PagedView extends ViewGroup {
	private static final int PAGE_SNAP_ANIMATION_DURATION = 550;
	/**
	 * Measured in pixels per second on release; a faster swipe turns the page even over a short
	 * distance.
	 */
	private static final int MIN_FLING_VELOCITY = 250;

	/**
	 * snapToPage sets this at the start of a slide, so during the slide it already holds the
	 * target page.
	 */
	protected int mCurrentPage;
	protected int mPageLayoutPaddingTop;
	protected int mPageLayoutPaddingBottom;
	protected int mPageLayoutPaddingLeft;
	protected int mPageLayoutPaddingRight;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private float mDownMotionX;
	private float mLastMotionX;
	private float mDownMotionY;
	/**
	 * While this is true, onInterceptTouchEvent takes the gesture from the children.
	 */
	private boolean mScrolling;
	private String mTransitionEffect = TransitionEffect.STANDARD;

	public PagedView(Context context) {
		this(context, null);
	}

	public PagedView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagedView, defStyle, 0);
		mPageLayoutPaddingTop = a.getDimensionPixelSize(R.styleable.PagedView_pageLayoutPaddingTop, 0);
		mPageLayoutPaddingBottom = a.getDimensionPixelSize(R.styleable.PagedView_pageLayoutPaddingBottom, 0);
		mPageLayoutPaddingLeft = a.getDimensionPixelSize(R.styleable.PagedView_pageLayoutPaddingLeft, 0);
		mPageLayoutPaddingRight = a.getDimensionPixelSize(R.styleable.PagedView_pageLayoutPaddingRight, 0);
		a.recycle();
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public int getPageCount() {
		return getChildCount();
	}

	public View getPageAt(int index) {
		return getChildAt(index);
	}

	/** Shows a page at once, without a slide. */
	public void setCurrentPage(int currentPage) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		if (getChildCount() == 0) {
			return;
		}
		// The index is clamped to the pages present: with 5 pages, 7 becomes 4 and -1 becomes 0.
		mCurrentPage = Math.max(0, Math.min(currentPage, getPageCount() - 1));
		scrollTo(mCurrentPage * getWidth(), 0);
		onPageEndMoving();
	}

	/** Whether a swipe past the last page goes on to the first, and back. */
	protected boolean isLoopEnabled() {
		return false;
	}

	/** Slides to a page; getCurrentPage answers the new page from the start of the slide. */
	public void snapToPage(int whichPage) {
		if (isLoopEnabled() && getPageCount() > 1) {
			// Wraps only one step past either end: with 5 pages, -1 becomes 4 and 5 becomes 0,
			// while -6 stays negative and the clamp makes it 0.
			whichPage = (whichPage + getPageCount()) % getPageCount();
		}
		whichPage = Math.max(0, Math.min(whichPage, getPageCount() - 1));
		mCurrentPage = whichPage;
		// The slide covers only the remaining distance, e.g. width 1080, page 2 and scrollX 1500
		// give 660.
		int delta = whichPage * getWidth() - getScrollX();
		// A zero duration lets the next computeScroll finish at once and still call
		// onPageEndMoving.
		mScroller.startScroll(getScrollX(), 0, delta, 0, delta == 0 ? 0 : PAGE_SNAP_ANIMATION_DURATION);
		onPageBeginMoving();
		invalidate();
	}

	public void scrollLeft() {
		snapToPage(mCurrentPage - 1);
	}

	public void scrollRight() {
		snapToPage(mCurrentPage + 1);
	}

	/** Called when a slide starts. */
	protected void onPageBeginMoving() {
	}

	/** Called when a page has settled. */
	protected void onPageEndMoving() {
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			if (mScroller.isFinished()) {
				onPageEndMoving();
			}
			invalidate();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int width = getWidth();
		for (int i = 0; width > 0 && i < getChildCount(); i++) {
			// With width 1000 and scrollX 1250, page 1 gets 0.25 and page 2 gets -0.75; the width
			// > 0 guard avoids dividing by zero before layout.
			float progress = Math.max(-1f, Math.min(1f, (l - i * width) / (float) width));
			TransitionEffect.apply(mTransitionEffect, getChildAt(i), progress);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(),
				MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Spacing is the full width even though children are narrower by the padding, so page
			// i shows at scrollX i * width.
			int left = i * width + getPaddingLeft();
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
		// Realigns after a size change, but not mid-slide, where the Scroller owns the position.
		if (mScroller.isFinished()) {
			scrollTo(mCurrentPage * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownMotionX = mLastMotionX = ev.getX();
				mDownMotionY = ev.getY();
				// A touch that lands during a slide is taken at once, so a moving page can be
				// caught.
				mScrolling = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - mDownMotionX);
				// Mostly vertical drags are left to the children.
				if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownMotionY)) {
					mScrolling = true;
					mLastMotionX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mScrolling = false;
				break;
		}
		return mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownMotionX = mLastMotionX = ev.getX();
				mDownMotionY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mScrolling && Math.abs(ev.getX() - mDownMotionX) > mTouchSlop) {
					mScrolling = true;
				}
				if (mScrolling) {
					// The content moves opposite to the finger: a finger moving 30 px left scrolls
					// 30 px right.
					scrollBy((int) (mLastMotionX - ev.getX()), 0);
					mLastMotionX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mScrolling) {
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocity = mVelocityTracker.getXVelocity();
					float moved = ev.getX() - mDownMotionX;
					int page = mCurrentPage;
					// Width 1080 and a 300 px leftward drag at 400 px/s turn one page on. The
					// direction follows the distance moved, not the velocity.
					if (Math.abs(moved) > getWidth() / 2 || Math.abs(velocity) > MIN_FLING_VELOCITY) {
						page += moved < 0 ? 1 : -1;
					}
					snapToPage(page);
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				mScrolling = false;
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				break;
		}
		// Every event is claimed, so the rest of the gesture keeps arriving here.
		return true;
	}

	/**
	 * How pages turn: each page is transformed by how far it is scrolled off the screen, from -1
	 * (one page to the right) to 1 (one page to the left). The names are R.array.transition_list.
	 */
	public static class TransitionEffect {
		public static final String STANDARD = "Standard";

		public static void setFromString(PagedView pagedView, String effect) {
			pagedView.mTransitionEffect = effect == null ? STANDARD : effect;
			pagedView.onScrollChanged(pagedView.getScrollX(), 0, pagedView.getScrollX(), 0);
		}

		static void apply(String effect, View page, float p) {
			float w = page.getWidth();
			float h = page.getHeight();
			float abs = Math.abs(p);
			// Starting from identity values means an unmatched name such as STANDARD clears
			// whatever an earlier effect set.
			float scale = 1f;
			float rotation = 0f;
			float rotationY = 0f;
			float translationX = 0f;
			float alpha = 1f;
			float pivotX = w / 2;
			float pivotY = h / 2;
			if ("ZoomIn".equals(effect)) {
				scale = 1f + 0.3f * abs;
			} else if ("ZoomOut".equals(effect)) {
				scale = 1f - 0.3f * abs;
			} else if ("RotateUp".equals(effect) || "RotateDown".equals(effect)) {
				boolean up = "RotateUp".equals(effect);
				rotation = (up ? 12.5f : -12.5f) * p;
				pivotY = up ? 0 : h;
			} else if ("CubeIn".equals(effect) || "CubeOut".equals(effect)) {
				rotationY = ("CubeIn".equals(effect) ? -90f : 90f) * p;
				// The pivot is the edge nearest the visible area: the left edge for a page on the
				// right (p < 0), otherwise the right edge.
				pivotX = p < 0 ? 0 : w;
			} else if ("Stack".equals(effect)) {
				// The incoming right-hand page is held under the current one, because the
				// translation cancels the scroll, while it shrinks by up to 20% and fades.
				if (p < 0) {
					translationX = p * w;
					scale = 1f - 0.2f * abs;
					alpha = 1f - abs;
				}
			} else if ("Accordion".equals(effect)) {
				scale = 1f - abs;
				pivotX = p < 0 ? 0 : w;
			} else if ("Flip".equals(effect)) {
				rotationY = -180f * p;
				translationX = p * w;
				// The page is hidden once it has turned past 90 degrees, so its back never shows.
				alpha = abs < 0.5f ? 1f : 0f;
			} else if ("CylinderIn".equals(effect) || "CylinderOut".equals(effect)) {
				rotationY = ("CylinderIn".equals(effect) ? 12.5f : -12.5f) * p;
			} else if ("Carousel".equals(effect)) {
				rotationY = 90f * p;
				pivotX = p < 0 ? 0 : w;
				alpha = 1f - abs;
			} else if ("Overview".equals(effect)) {
				// At abs 0.1 the scale is 0.94; at abs 0.25 or more it stays at 0.85.
				scale = 1f - 0.15f * Math.min(1f, abs * 4);
			}
			page.setPivotX(pivotX);
			page.setPivotY(pivotY);
			page.setScaleX(scale);
			page.setScaleY("Accordion".equals(effect) ? 1f : scale);
			page.setRotation(rotation);
			page.setRotationY(rotationY);
			page.setTranslationX(translationX);
			page.setAlpha(alpha);
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
