package com.android.launcher;

import android.content.Context;

/**
 * Holds the device profile the workspace is laid out with.
 */
public class DynamicGrid {
	private final DeviceProfile mProfile;

	DynamicGrid(Context context) {
		// One profile for the life of the grid.
		mProfile = new DeviceProfile(context);
	}

	public DeviceProfile getDeviceProfile() {
		return mProfile;
	}
}
