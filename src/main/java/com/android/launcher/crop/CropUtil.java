package com.android.launcher.crop;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class CropUtil {

	private static final String SCHEME_FILE = "file";
	private static final String SCHEME_CONTENT = "content";

	public static void closeSilently(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			// Any error on close, including a runtime one, is swallowed, so cleanup never throws.
			c.close();
		} catch (Throwable t) {
			// do nothing
		}
	}

	/**
	 * Writes the source image's EXIF orientation into the destination. False when either file is
	 * unknown or the tags cannot be read or written.
	 */
	public static boolean copyExifRotation(File sourceFile, File destFile) {
		if (sourceFile == null || destFile == null) {
			return false;
		}
		try {
			ExifInterface exifSource = new ExifInterface(sourceFile.getAbsolutePath());
			ExifInterface exifDest = new ExifInterface(destFile.getAbsolutePath());
			exifDest.setAttribute(ExifInterface.TAG_ORIENTATION, exifSource.getAttribute(ExifInterface.TAG_ORIENTATION));
			// Without saving, the change stays in memory and the destination file is left as it
			// was.
			exifDest.saveAttributes();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The file behind a file: uri, or behind a media content: uri (its DATA column); null when
	 * there is none.
	 */
	public static File getFromMediaUri(ContentResolver resolver, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (SCHEME_FILE.equals(uri.getScheme())) {
			// The path is used as given; the file need not exist.
			return new File(uri.getPath());
		} else if (SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					String path = cursor.getString(0);
					if (path != null) {
						return new File(path);
					}
				}
			} catch (Exception e) {
				// not a media uri
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * Runs the job on its own thread behind the activity's progress dialog (showing message); the
	 * dialog is dismissed through the handler when the job ends.
	 */
	public static void startBackgroundJob(final MonitoredActivity activity, String title, String message,
			final Runnable job, final Handler handler) {
		// Shown before the thread starts, so the dialog is up for the whole job.
		activity.showProgressDialog(message, false);
		new Thread(new Runnable() {
			public void run() {
				try {
					job.run();
				} finally {
					// Posted so the dismissal runs on the handler's thread and not on the worker.
					handler.post(new Runnable() {
						public void run() {
							activity.dismissProgressDialog();
						}
					});
				}
			}
		}).start();
	}
}
