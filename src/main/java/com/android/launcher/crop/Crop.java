package com.android.launcher.crop;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads the result the crop screen returns.
 */
public class Crop {

	/** The saved image's uri, put in the result under MediaStore.EXTRA_OUTPUT. */
	public static Uri getOutput(Intent result) {
		// Null when the result has no such extra. The result itself must not be null.
		return (Uri) result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}
}
