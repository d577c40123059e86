/*
 * Draws an icon bitmap stretched into the drawable's bounds, with alpha and colour filter kept on
 * one Paint. The constructor sets the bounds to the bitmap's own size, so the drawable draws
 * without a setBounds call, and a null bitmap gives 0 by 0 bounds.
 */
package com.android.launcher.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * 直接绘制一张图片的Drawable（图标）；图片为null时什么都不画
 */
public class FastBitmapDrawable extends Drawable {

	private final Bitmap mBitmap;
	/**
	 * FILTER_BITMAP_FLAG smooths the bitmap when the bounds scale it up or down.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public FastBitmapDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
	}

	@Override
	public void draw(Canvas canvas) {
		if (mBitmap != null) {
			// A null source rect takes the whole bitmap and stretches it to the bounds.
			canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public int getAlpha() {
		return mPaint.getAlpha();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap == null ? 0 : mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap == null ? 0 : mBitmap.getHeight();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
