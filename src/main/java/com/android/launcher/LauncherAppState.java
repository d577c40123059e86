/*
 * Keeps a single lazily built instance per process that owns the icon cache, the grid and the
 * model. When it is built, it registers the model to receive package add, remove and change
 * broadcasts. The running Launcher is attached through setLauncher, which also passes it to the
 * model. The settings provider sits in a separate static slot that other code sets.
 */
package com.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.launcher.db.LauncherProvider;

/**
 * Process-wide launcher state: the model, the icon cache, the grid, the running Launcher and the
 * settings provider.
 */
public class LauncherAppState {
	private static LauncherAppState sInstance;
	private static LauncherProvider sLauncherProvider;

	private final Context mContext;
	private final LauncherModel mModel;
	private final IconCache mIconCache;
	private final DynamicGrid mDynamicGrid;
	private Launcher mLauncher;

	public static synchronized LauncherAppState getInstance() {
		if (sInstance == null) {
			// The application object is set in LauncherApplication.onCreate, so before that the
			// context passed here is null.
			sInstance = new LauncherAppState(LauncherApplication.getInstance());
		}
		return sInstance;
	}

	private LauncherAppState(Context context) {
		mContext = context;
		mIconCache = new IconCache(context);
		mDynamicGrid = new DynamicGrid(context);
		mModel = new LauncherModel(this, mIconCache);
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI, so a filter without this scheme matches none of
		// them.
		filter.addDataScheme("package");
		context.registerReceiver(mModel, filter);
	}

	Context getContext() {
		return mContext;
	}

	/**
	 * The caller gets the model back so it can start loading into this launcher.
	 */
	LauncherModel setLauncher(Launcher launcher) {
		mLauncher = launcher;
		mModel.initialize(launcher);
		return mModel;
	}

	public Launcher getLaunche() {
		return mLauncher;
	}

	public LauncherModel getModel() {
		return mModel;
	}

	public IconCache getIconCache() {
		return mIconCache;
	}

	public DynamicGrid getDynamicGrid() {
		return mDynamicGrid;
	}

	public int getScreenWidth() {
		return mContext.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return mContext.getResources().getDisplayMetrics().heightPixels;
	}

	public static void setLauncherProvider(LauncherProvider provider) {
		sLauncherProvider = provider;
	}

	public static LauncherProvider getLauncherProvider() {
		return sLauncherProvider;
	}
}
