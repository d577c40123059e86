/*
 * Makes icon-sized and round-cornered bitmaps from drawables, and blurred pictures of the
 * wallpaper, alone or with the window drawn on top. The blur path is shared: createSmallBitmap
 * makes a canvas one eighth of the wanted size, drawWallpaper and optionally the decor view draw
 * into it, and blurAndScale box-blurs it in place and scales it up, so a cheap small blur becomes
 * a wide soft one. Each helper that sets a drawable's bounds puts the old ones back afterwards.
 */
package com.android.launcher;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.android.launcher.bean.ItemInfo;
import com.obvivio.launcher.R;

/**
 * 图片处理：图标、模糊背景
 */
public class BitmapUtil {

	/** The blur works on an image this many times smaller than the result */
	private static final int BLUR_DOWNSCALE = 8;
	/** Box radius in pixels of the scaled-down image */
	private static final int BLUR_RADIUS = 3;
	/** Corner radius of video and ad images */
	private static final float ROUND_CORNER_DP = 4;

	/**
	 * 桌面当前画面（壁纸加界面）的模糊图，大小为窗口大小
	 */
	public static Bitmap getBluredBackgroundImage(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		return getBluredBackgroundImage(activity, decor.getWidth(), decor.getHeight());
	}

	/**
	 * 桌面当前画面（壁纸加界面）的模糊图，缩放到width x height
	 */
	public static Bitmap getBluredBackgroundImage(Activity activity, int width, int height) {
		View decor = activity.getWindow().getDecorView();
		Bitmap small = createSmallBitmap(width, height);
		Canvas canvas = new Canvas(small);
		drawWallpaper(activity, canvas);
		// Skipped before layout, when a zero size would make the scale infinite.
		if (decor.getWidth() > 0 && decor.getHeight() > 0) {
			// Maps the window onto the small bitmap: a 1080 x 1920 window at the same requested
			// size gives 135 x 240 and a scale of 0.125.
			canvas.scale(small.getWidth() / (float) decor.getWidth(),
					small.getHeight() / (float) decor.getHeight());
			decor.draw(canvas);
		}
		// Detaches the bitmap from the canvas before it is blurred and handed on.
		canvas.setBitmap(null);
		return blurAndScale(small, width, height);
	}

	/**
	 * 壁纸的模糊图，缩放到width x height
	 */
	public static Bitmap getBluredWallpaperImage(Context context, int width, int height) {
		Bitmap small = createSmallBitmap(width, height);
		Canvas canvas = new Canvas(small);
		drawWallpaper(context, canvas);
		canvas.setBitmap(null);
		return blurAndScale(small, width, height);
	}

	/**
	 * 生成桌面图标大小（R.dimen.app_icon_size）的图标，保持原图比例居中
	 */
	public static Bitmap createIconBitmap(Drawable icon, Context context) {
		int size = context.getResources().getDimensionPixelSize(R.dimen.app_icon_size);
		int width = size;
		int height = size;
		int sourceWidth = icon.getIntrinsicWidth();
		int sourceHeight = icon.getIntrinsicHeight();
		// Keeps the aspect ratio inside the square: a 200 x 100 source at size 96 gets 96 x 48,
		// placed at top 24; a source without an intrinsic size fills the square.
		if (sourceWidth > 0 && sourceHeight > 0) {
			if (sourceWidth > sourceHeight) {
				height = (int) (size * sourceHeight / (float) sourceWidth);
			} else if (sourceHeight > sourceWidth) {
				width = (int) (size * sourceWidth / (float) sourceHeight);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int left = (size - width) / 2;
		int top = (size - height) / 2;
		// The bounds are put back afterwards, since the same drawable may be drawn elsewhere.
		Rect oldBounds = icon.copyBounds();
		icon.setBounds(left, top, left + width, top + height);
		icon.draw(canvas);
		icon.setBounds(oldBounds);
		canvas.setBitmap(null);
		return bitmap;
	}

	/**
	 * 同createIconBitmap(Drawable, Context)；已是图标大小的图直接返回
	 */
	public static Bitmap createIconBitmap(Bitmap icon, Context context) {
		int size = context.getResources().getDimensionPixelSize(R.dimen.app_icon_size);
		if (icon.getWidth() == size && icon.getHeight() == size) {
			// Returns the caller's own bitmap, not a copy.
			return icon;
		}
		return createIconBitmap(new BitmapDrawable(context.getResources(), icon), context);
	}

	/**
	 * BitmapDrawable取其图片，其他按固有大小绘制
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap, not a copy.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1, which gives a 1 x 1 bitmap.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect oldBounds = drawable.copyBounds();
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		drawable.setBounds(oldBounds);
		canvas.setBitmap(null);
		return bitmap;
	}

	/**
	 * 视频图片：原大小，圆角
	 */
	public static Bitmap createVideoIconBitmap(Drawable drawable, Context context) {
		return createRoundCornerBitmap(drawable, context);
	}

	/**
	 * 清理广告图片：原大小，圆角
	 */
	public static Bitmap createCleanAdBitmap(Drawable drawable, Context context) {
		return createRoundCornerBitmap(drawable, context);
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * PNG编码，失败时为null
	 */
	public static byte[] flattenBitmap(Bitmap bitmap) {
		return ItemInfo.flattenBitmap(bitmap);
	}

	private static Bitmap createRoundCornerBitmap(Drawable drawable, Context context) {
		Bitmap source = drawableToBitmap(drawable);
		// 4 dp in pixels, for example 12 px at density 3.
		float radius = ROUND_CORNER_DP * context.getResources().getDisplayMetrics().density;
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The shader fills the rounded rect with the source's pixels; the cut corners stay
		// transparent.
		canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
		canvas.setBitmap(null);
		return result;
	}

	private static Bitmap createSmallBitmap(int width, int height) {
		// One eighth per side, at least 1: 1080 x 1920 gives 135 x 240.
		return Bitmap.createBitmap(Math.max(width / BLUR_DOWNSCALE, 1),
				Math.max(height / BLUR_DOWNSCALE, 1), Bitmap.Config.ARGB_8888);
	}

	/**
	 * Draws the wallpaper centre-cropped over the whole canvas; nothing when there is none or it
	 * may not be read (newer Android versions restrict reading it).
	 */
	private static void drawWallpaper(Context context, Canvas canvas) {
		Drawable wallpaper;
		try {
			wallpaper = WallpaperManager.getInstance(context).getDrawable();
		} catch (SecurityException e) {
			return;
		}
		if (wallpaper == null) {
			return;
		}
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		int wallpaperWidth = wallpaper.getIntrinsicWidth();
		int wallpaperHeight = wallpaper.getIntrinsicHeight();
		Rect oldBounds = wallpaper.copyBounds();
		if (wallpaperWidth > 0 && wallpaperHeight > 0) {
			// Centre-crop: the larger scale covers the canvas. For a 135 x 240 canvas and a 2160 x
			// 1920 wallpaper, the scale is max(0.0625, 0.125) = 0.125, giving 270 x 240 at left
			// -67.
			float scale = Math.max(canvasWidth / (float) wallpaperWidth, canvasHeight / (float) wallpaperHeight);
			int width = Math.round(wallpaperWidth * scale);
			int height = Math.round(wallpaperHeight * scale);
			int left = (canvasWidth - width) / 2;
			int top = (canvasHeight - height) / 2;
			wallpaper.setBounds(left, top, left + width, top + height);
		} else {
			// Without an intrinsic size the wallpaper is stretched over the canvas.
			wallpaper.setBounds(0, 0, canvasWidth, canvasHeight);
		}
		wallpaper.draw(canvas);
		wallpaper.setBounds(oldBounds);
	}

	/**
	 * Box-blurs the small image (horizontal then vertical pass) and scales it up to the result.
	 */
	private static Bitmap blurAndScale(Bitmap small, int width, int height) {
		int w = small.getWidth();
		int h = small.getHeight();
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		// The horizontal pass blurs rows of length w into temp; the vertical pass then reads temp
		// as columns of length h with step w and writes back into pixels.
		boxBlur(pixels, temp, w, h, 1, w);
		boxBlur(temp, pixels, h, w, w, 1);
		small.setPixels(pixels, 0, w, 0, 0, w, h);
		// createScaledBitmap may hand back small itself when the sizes match, and in that case it
		// must not be recycled.
		Bitmap result = Bitmap.createScaledBitmap(small, Math.max(width, 1), Math.max(height, 1), true);
		if (result != small) {
			small.recycle();
		}
		return result;
	}

	/**
	 * One blur pass over lines of length len: step is the distance between neighbours on a line,
	 * lineStep the distance between line starts. Edge pixels are repeated past the ends.
	 */
	private static void boxBlur(int[] in, int[] out, int len, int lines, int step, int lineStep) {
		// The window is 7 pixels; each channel sum is at most 7 x 255, so the ints cannot
		// overflow.
		int window = BLUR_RADIUS * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			// Seeds the sum for position 0: offsets -3 to 3 are clamped, so the first pixel counts
			// four times.
			for (int i = -BLUR_RADIUS; i <= BLUR_RADIUS; i++) {
				int p = in[start + clamp(i, len) * step];
				// The unsigned shift keeps alpha in 0..255.
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
				// Slides the window one step: after i is written, pixel i+4 enters and i-3 leaves,
				// so the sum covers i-2 to i+4 for position i+1.
				int add = in[start + clamp(i + BLUR_RADIUS + 1, len) * step];
				int remove = in[start + clamp(i - BLUR_RADIUS, len) * step];
				a += (add >>> 24) - (remove >>> 24);
				r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
				b += (add & 0xff) - (remove & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		// For example, -2 gives 0 and len+1 gives len-1.
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
