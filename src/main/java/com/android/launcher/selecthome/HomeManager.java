package com.android.launcher.selecthome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * The default home screen: which activity it is, dropping ours, and letting the system ask.
 */
public class HomeManager {
	private final Context mContext;

	public HomeManager(Context context) {
		mContext = context;
	}

	/**
	 * The activity HOME goes to without asking, or null when no default is set (HOME then resolves
	 * to the system's chooser).
	 */
	public ComponentName queryDefaultHome() {
		ResolveInfo info = mContext.getPackageManager().resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
		// With no default home set, the match is the system chooser from package "android". That
		// case is reported as no default, not as a home app.
		if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
			return null;
		}
		return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/**
	 * Clears the preferred activities of this app when the default home is homeClass; an app may
	 * only clear its own preferences, so another app's default stays.
	 */
	public void removeDefaultHome(Context context, Class<?> homeClass) {
		// A null default never equals the ComponentName, so nothing is cleared while no default is
		// set.
		if (new ComponentName(context, homeClass).equals(queryDefaultHome())) {
			context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
		}
	}

	/**
	 * Sends HOME so the system asks which home to use (with "always" when no default is set);
	 * while another app is the default, through a chooser so the user is asked all the same.
	 */
	public void switchHome(Context context) {
		Intent intent = homeIntent();
		if (queryDefaultHome() != null) {
			intent = Intent.createChooser(intent, null);
		}
		// NEW_TASK lets this start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static Intent homeIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
	}
}
