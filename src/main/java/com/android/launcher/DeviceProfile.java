package com.android.launcher;

import android.content.Context;

import com.obvivio.launcher.R;

/**
 * The workspace grid and icon size of this device.
 */
public class DeviceProfile {
	/**
	 * A fixed 4x5 grid; CellLayout reads it when it is built.
	 */
	public int numColumns = 4;
	public int numRows = 5;
	public int iconSizePx;

	DeviceProfile(Context context) {
		iconSizePx = context.getResources().getDimensionPixelSize(R.dimen.app_icon_size);
	}
}
