package com.android.launcher.db;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.android.launcher.bean.ItemInfo;

import java.net.URISyntaxException;

/**
 * The apps saved in the launcher's favorites table (on the pages and in folders), looked up by
 * package.
 */
public class PackageDbUtil {
	private static PackageDbUtil sInstance;

	private final Context mContext;

	public static synchronized PackageDbUtil getInstance(Context context) {
		if (sInstance == null) {
			// Keeps the application context, so the singleton holds no activity.
			sInstance = new PackageDbUtil(context.getApplicationContext());
		}
		return sInstance;
	}

	private PackageDbUtil(Context context) {
		mContext = context;
	}

	/**
	 * The saved intent of the first app of that package (and of that activity class when
	 * className is given), or null when the launcher holds none.
	 */
	public Intent getIntentWithPkg(String packageName, String className) {
		Intent intent = null;
		Cursor c = mContext.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
				new String[] { LauncherSettings.Favorites.INTENT }, LauncherSettings.Favorites.ITEM_TYPE + "=?",
				new String[] { String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) }, null);
		// Stops at the first match. No sort order is given, so "first" means the provider's row
		// order.
		while (intent == null && c.moveToNext()) {
			try {
				Intent found = Intent.parseUri(c.getString(0), 0);
				if (packageName.equals(ItemInfo.getPackageName(found))
						&& (className == null || className.equals(found.getComponent().getClassName()))) {
					intent = found;
				}
			} catch (URISyntaxException e) {
				// a broken row is skipped
			}
		}
		c.close();
		return intent;
	}
}
