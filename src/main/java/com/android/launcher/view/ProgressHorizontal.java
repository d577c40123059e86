/*
 * Horizontal progress bar used as a button. The drawable set by setProgressResource is clipped
 * from the left to the progress, and onDraw writes the centre text over it while text is visible.
 * Progress runs from 0 to MAX, and setProgress(float) maps a fraction onto that range.
 */
package com.android.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.view.Gravity;
import android.widget.ProgressBar;

/**
 * 横向进度按钮：进度图从左向右填充，中间显示一行文字（下载、暂停、应用...）
 */
public class ProgressHorizontal extends ProgressBar {
	/**
	 * A fine scale keeps three decimals of a fraction: 0.4567 becomes 457.
	 */
	private static final int MAX = 1000;

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mTextVisible;
	private String mCenterText;

	public ProgressHorizontal(Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		setMax(MAX);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgressTextVisible(boolean visible) {
		mTextVisible = visible;
		invalidate();
	}

	public void setProgressTextColor(int color) {
		mTextPaint.setColor(color);
		invalidate();
	}

	public void setProgressTextSize(float size) {
		mTextPaint.setTextSize(size);
		invalidate();
	}

	/** The drawable is shown up to the progress, from the left. */
	public void setProgressResource(int resId) {
		setProgressDrawable(new ClipDrawable(getResources().getDrawable(resId), Gravity.LEFT,
				ClipDrawable.HORIZONTAL));
	}

	public void setCenterText(String text) {
		mCenterText = text;
		invalidate();
	}

	/** @param progress 0~1 */
	public void setProgress(float progress) {
		// Rounding maps 0.0004 to 0 and 0.9996 to 1000.
		setProgress(Math.round(progress * MAX));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTextVisible && mCenterText != null) {
			// Ascent is negative, so with height 40, ascent -12 and descent 3 the baseline is (40
			// + 12 - 3) / 2 = 24.5, which centres the glyphs vertically.
			float y = (getHeight() - mTextPaint.ascent() - mTextPaint.descent()) / 2;
			canvas.drawText(mCenterText, getWidth() / 2f, y, mTextPaint);
		}
	}
}
