package com.android.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * The launcher's root view: it hands touch events to the DragController and closes an open
 * folder on a tap outside it.
 */
public class DragLayer extends FrameLayout {
	private DragController mDragController;
	private Launcher mLauncher;
	private final int[] mTmpXY = new int[2];

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Launcher launcher, DragController controller) {
		mLauncher = launcher;
		mDragController = controller;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Folder folder = mLauncher.getOpenFolder();
		// Only a down outside a drag can close the folder.
		if (folder != null && ev.getAction() == MotionEvent.ACTION_DOWN && !mDragController.isDragging()) {
			getLocationInDragLayer(folder, mTmpXY);
			if (ev.getX() < mTmpXY[0] || ev.getX() > mTmpXY[0] + folder.getWidth() || ev.getY() < mTmpXY[1]
					|| ev.getY() > mTmpXY[1] + folder.getHeight()) {
				mLauncher.closeFolder();
				// Consumed, so the tap that closes the folder reaches nothing under it.
				return true;
			}
		}
		// Lets the controller record the down point and take events during a drag.
		return mDragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDragController.onTouchEvent(ev);
	}

	/** The top-left of a descendant in this layer's coordinates, after scrolling and translation. */
	public void getLocationInDragLayer(View child, int[] loc) {
		float x = 0;
		float y = 0;
		View v = child;
		// Adds each view's offset up to this layer; a view outside it stops at its root.
		while (v != this && v != null) {
			x += v.getLeft() + v.getTranslationX();
			y += v.getTop() + v.getTranslationY();
			ViewParent parent = v.getParent();
			v = parent instanceof View ? (View) parent : null;
			if (v != null) {
				// Children are drawn shifted by their parent's scroll, so the scroll is
				// subtracted.
				x -= v.getScrollX();
				y -= v.getScrollY();
			}
		}
		loc[0] = Math.round(x);
		loc[1] = Math.round(y);
	}

	/** Ends a drop: the dragged picture goes and the dropped view shows in its place. */
	public void animateViewIntoPosition(DragView dragView, View child) {
		dragView.remove();
		// There is no animation: the view shows as soon as the picture is removed.
		child.setVisibility(View.VISIBLE);
	}
}
