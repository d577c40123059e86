package com.android.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that darkens its background while pressed. The listener is told on the touch down, so
 * the host can call clearBG on the next touch up wherever the finger is by then.
 */
public class LImageView extends ImageView {

	/** translucent black behind the pressed image */
	private static final int PRESSED_BG = 0x55000000;

	public static interface OnLImageViewTouchUpListener {
		public void onTouch(LImageView view);
	}

	private OnLImageViewTouchUpListener mListener;

	public LImageView(Context context) {
		super(context);
	}

	public LImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnLImageViewTouchUpListener(OnLImageViewTouchUpListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// only with a listener, which has the host clear it again
		if (event.getAction() == MotionEvent.ACTION_DOWN && mListener != null) {
			// Replaces the current background, and clearBG does not bring it back.
			setBackgroundColor(PRESSED_BG);
			// Called on the touch down, despite the listener's name.
			mListener.onTouch(this);
		}
		// Clicks and long presses still go through the base class.
		return super.onTouchEvent(event);
	}

	/** Removes the pressed background. */
	public void clearBG() {
		// 0 is fully transparent.
		setBackgroundColor(0);
	}
}
