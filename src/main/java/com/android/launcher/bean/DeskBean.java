/*
 * Item carrying a bitmap, a drawable id defaulting to thumbnail_bg, and long-click and countdown
 * flags.
 */
package com.android.launcher.bean;

import android.graphics.Bitmap;

import com.obvivio.launcher.R;

public class DeskBean extends ItemInfo {
	public Bitmap bitmap;
	public int reId = R.drawable.thumbnail_bg;
	public boolean onLongClick = false;
	//是否已经倒计时了
	public boolean isRecely = false;
}
