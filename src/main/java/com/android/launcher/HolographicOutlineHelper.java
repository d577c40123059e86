/*
 * A shared instance, made on first use, holds two paints: one with an outer blur mask and one that
 * clears. The glow is built from the bitmap's alpha and drawn in its place, then cut away where
 * the icon was, leaving only the halo.
 */
package com.android.launcher;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Draws the glowing outline of a pressed icon from the icon's own shape.
 */
public class HolographicOutlineHelper {
	private static HolographicOutlineHelper sInstance;

	public final int mMaxOuterBlurRadius = 12;
	private final Paint mBlurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private HolographicOutlineHelper() {
		// The blur radius is half the maximum, 6 px, and reaches outward only.
		mBlurPaint.setMaskFilter(new BlurMaskFilter(mMaxOuterBlurRadius / 2f, BlurMaskFilter.Blur.OUTER));
		mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public static synchronized HolographicOutlineHelper obtain() {
		if (sInstance == null) {
			sInstance = new HolographicOutlineHelper();
		}
		return sInstance;
	}

	/**
	 * Replaces what srcDst holds with a glow of glowColor around its opaque parts.
	 */
	public void applyExtraThickExpensiveOutlineWithBlur(Bitmap srcDst, Canvas srcDstCanvas, int glowColor,
			int outlineColor) {
		Bitmap shape = srcDst.extractAlpha();
		int[] offset = new int[2];
		// offset receives the glow's top-left relative to the source, since the blur makes the
		// glow larger than the shape.
		Bitmap glow = shape.extractAlpha(mBlurPaint, offset);
		srcDstCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(glowColor);
		srcDstCanvas.drawBitmap(glow, offset[0], offset[1], paint);
		srcDstCanvas.drawBitmap(shape, 0, 0, mErasePaint);
		shape.recycle();
		glow.recycle();
	}
}
