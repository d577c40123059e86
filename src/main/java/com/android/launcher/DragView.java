/*
 * Draws the drag bitmap unscaled at its own origin, as a child of the DragLayer sized to the
 * bitmap, and is placed only by translation, so each move is a property change without a layout
 * pass.
 */
package com.android.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The picture of the dragged item that follows the finger over the DragLayer.
 */
public class DragView extends View {
	private final Bitmap mBitmap;
	private final DragLayer mDragLayer;
	private final int mRegistrationX;
	private final int mRegistrationY;
	private boolean mHasDrawn = false;

	/**
	 * registrationX/Y: where the touch point sits inside the bitmap.
	 */
	public DragView(Launcher launcher, Bitmap bitmap, int registrationX, int registrationY) {
		super(launcher);
		mDragLayer = launcher.getDragLayer();
		mBitmap = bitmap;
		mRegistrationX = registrationX;
		mRegistrationY = registrationY;
	}

	public Rect getDragRegion() {
		return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
	}

	public boolean hasDrawn() {
		return mHasDrawn;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mHasDrawn = true;
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}

	public void show(int touchX, int touchY) {
		mDragLayer.addView(this, new FrameLayout.LayoutParams(mBitmap.getWidth(), mBitmap.getHeight()));
		move(touchX, touchY);
	}

	public void move(int touchX, int touchY) {
		// A touch at (300, 500) with registration (40, 60) puts the top-left at (260, 440).
		setTranslationX(touchX - mRegistrationX);
		setTranslationY(touchY - mRegistrationY);
	}

	public void remove() {
		// A second call, once the view is off the layer, does nothing.
		if (getParent() != null) {
			mDragLayer.removeView(this);
		}
	}
}
