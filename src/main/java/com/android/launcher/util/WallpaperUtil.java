/*
 * Applies a bitmap as the system wallpaper through WallpaperManager, then saves a fixed marker
 * value under ThemeUtil.CURRENT_WALLPAPER in SPUtil preferences. The three entry points differ in
 * what else they do. The first can scale the image and records the wallpaper size in SettingInfo.
 * The second shows a success or failure toast. The third stays silent. Each returns true only when
 * setBitmap and the preference save finish without an exception.
 */
package com.android.launcher.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import com.android.launcher.LauncherApplication;
import com.obvivio.launcher.R;

import java.io.IOException;

public class WallpaperUtil {

	/**
	 * Only IOException is caught here, so any other exception reaches the caller instead of
	 * producing false.
	 */
	public static boolean setWallPaper(final Context context,Bitmap mBitmap,boolean fixedtype) {
		boolean success = false;
		try {
			WallpaperManager mWallpaperManager = WallpaperManager.getInstance(context);
			DisplayMetrics dm = new DisplayMetrics();
			dm = context.getResources().getDisplayMetrics();
			int width = dm.widthPixels;

			int higth = dm.heightPixels;
			// With fixedtype, an image no wider than the screen is left as is even if it is
			// taller. A wider one is stretched to exactly the screen size on both axes, which can
			// change its aspect ratio. For example, a 2160x1920 bitmap on a 1080x1920 screen gets
			// sx 0.5 and sy 1.0 and becomes 1080x1920.
			if(fixedtype){
				if(mBitmap.getWidth()>width){
					float sx = ((float) width / mBitmap.getWidth());
					float sy = ((float) higth / mBitmap.getHeight());
					Matrix m = new Matrix();
					m.postScale(sx, sy);// 长和宽放大缩小的比例
					mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
				}
				// The stored size is the screen size whether or not scaling happened.
				SettingInfo.getInstance(context).setWallpaperWidth(width);
				SettingInfo.getInstance(context).setWallpaperHeight(higth);
			}else {
				// The bitmap is set unscaled, but the recorded width is twice the screen width,
				// e.g. 2160 on a 1080-pixel screen.
				SettingInfo.getInstance(context).setWallpaperWidth(width*2);
				SettingInfo.getInstance(context).setWallpaperHeight(higth);
			}
			
			// The marker and success toast come only after setBitmap returns. If setBitmap throws,
			// the marker is left untouched.
			mWallpaperManager.setBitmap(mBitmap);
			
			SPUtil.getInstant(context).save(ThemeUtil.CURRENT_WALLPAPER,"\u5176\u5b83\u58c1\u7eb8");
			LauncherApplication.getInstance().showToast(R.string.wallpaper_set_sucess);
			success = true;
		}catch (IOException e) {
			e.printStackTrace();
			LauncherApplication.getInstance().showToast(R.string.wallpaper_set_fail);
			success = false;
		}
		return success;
	}

	/**
	 * Sets the bitmap with no scaling and no SettingInfo update. Any Exception, not only
	 * IOException, shows the failure toast and returns false.
	 */
	public static boolean setWallPaper(final Context context, Bitmap mBitmap) {
		boolean success = false;

		try {
			WallpaperManager mWallpaperManager = WallpaperManager.getInstance(context);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			int higth = dm.heightPixels;
			mWallpaperManager.setBitmap(mBitmap);
			SPUtil.getInstant(context).save(ThemeUtil.CURRENT_WALLPAPER, "\u5176\u5b83\u58c1\u7eb8");
			LauncherApplication.getInstance().showToast(R.string.wallpaper_set_sucess);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			LauncherApplication.getInstance().showToast(R.string.wallpaper_set_fail);
			success = false;
		}
		return success;
	}
	
	/**
	 * Same as the two-argument variant but shows no toast. A failure only prints the stack trace
	 * and returns false.
	 */
	public static boolean setWallPaperWithNoPrompt(final Context context, Bitmap mBitmap) {
		boolean success = false;

		try {
			WallpaperManager mWallpaperManager = WallpaperManager.getInstance(context);
			mWallpaperManager.setBitmap(mBitmap);
			SPUtil.getInstant(context).save(ThemeUtil.CURRENT_WALLPAPER, "\u5176\u5b83\u58c1\u7eb8");
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
}
