package com.android.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.LocalServer;

/**
 * The host's part of the tests: installed apps, the Launcher started as the system starts it,
 * waiting for its worker thread.
 */
public class LauncherTestSupport {
	/** The apps default_workspace names, and one more. */
	public static final String[][] APPS = {
			{ "com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone" },
			{ "com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts" },
			{ "com.android.mms", "com.android.mms.ui.ConversationList", "Messaging" },
			{ "com.android.browser", "com.android.browser.BrowserActivity", "Browser" },
			{ "com.android.camera", "com.android.camera.Camera", "Camera" },
			{ "com.android.settings", "com.android.settings.Settings", "Settings" },
			{ "com.android.calculator2", "com.android.calculator2.Calculator", "Calculator" },
			{ "com.android.deskclock", "com.android.deskclock.DeskClock", "Clock" },
			{ "com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar" },
			{ "com.android.gallery3d", "com.android.gallery3d.app.Gallery", "Gallery" },
			{ "com.android.music", "com.android.music.MusicBrowserActivity", "Music" },
			{ "com.tencent.mm", "com.tencent.mm.ui.LauncherUI", "微信" } };

	/** Classes whose static instance holds the previous test's Application. */
	private static final String[] SINGLETONS = { "LauncherAppState", "util.ThemeUtil", "util.SettingInfo",
			"util.SPUtil", "net.NetworkStatus", "net.HttpController", "log.StatisticsUtil", "db.AssetsDatabaseManager",
			"db.ThemeDB", "download.DownloadUtil", "download.DownloadTaskManager", "download.ThemeDownloadManager",
			"manager.MyNotificationManager", "manager.WidgetNotificationManager", "imagecache.FileIconHelper", "db.PackageDbUtil",
			"util.PopFastSwitchViewUtil", "manager.FloatWidgetManager" };

	/** Robolectric gives each test a new Application, as a new process would: the singletons follow. */
	public static void newProcess() {
		// When http.proxyHost is set, requests go through that proxy and offline() is skipped. The
		// IOException is wrapped so callers need no throws clause.
		try {
			// No request of the app leaves this machine: without a running LocalServer it fails
			if (System.getProperty("http.proxyHost") == null) {
				LocalServer.offline();
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		for (String name : SINGLETONS) {
			try {
				// Names are relative to com.android.launcher. A class that is not found is
				// skipped.
				Class<?> c = Class.forName("com.android.launcher." + name);
				for (Field f : c.getDeclaredFields()) {
					// Only static fields of the class's own type are cleared, which holds the
					// instance. Other statics keep their values from the previous test.
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						f.set(null, null);
					}
				}
			} catch (ClassNotFoundException e) {
				// not in the build yet
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
		// the message provider's database stays open on the previous test's file
		try {
			// mDatabase is static, so it is read and set with a null owner.
			Field db = com.android.launcher.db.DbProvider.class.getDeclaredField("mDatabase");
			db.setAccessible(true);
			db.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static void installApps() {
		for (String[] app : APPS) {
			// Each row holds the package, the activity class and the label, in that order.
			installApp(app[0], app[1], app[2]);
		}
	}

	/** Installs a package with one launcher activity. */
	public static void installApp(String pkg, String cls, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// nonLocalizedLabel gives the label as plain text, with no string resource needed.
		info.applicationInfo.nonLocalizedLabel = label;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg;
		activity.name = cls;
		activity.nonLocalizedLabel = label;
		activity.applicationInfo = info.applicationInfo;
		// The activity is exported so another app, the launcher, may start it.
		activity.exported = true;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		pm.addOrUpdateActivity(activity);
		// The MAIN/LAUNCHER filter is what lists the activity among the apps a launcher queries.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
	}

	/** Removes an installed package with its launcher activity. */
	public static void uninstallApp(String pkg, String cls) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Both the filter and the package go, so the app no longer resolves as a launcher
		// activity.
		pm.clearIntentFilterForActivity(new ComponentName(pkg, cls));
		pm.removePackage(pkg);
	}

	/** Starts the Launcher and waits until its workspace is bound. */
	public static ActivityController<Launcher> startLauncher() {
		// setup() runs create, start, resume and makes the activity visible, as the system would
		// when the Launcher is started.
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
		final Launcher launcher = controller.get();
		// The workspace stays locked while the loader binds. Once it is unlocked, the items are in
		// place.
		waitFor(() -> !launcher.isWorkspaceLocked());
		return controller;
	}

	/** Runs the main looper until the condition holds (the loader works on its own thread). */
	public static void waitFor(BooleanSupplier condition) {
		// The limit is 10 seconds. Past it the wait fails with an AssertionError rather than
		// hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Idling runs what the loader thread posted to the main looper. The 5 ms sleep lets
			// that thread make progress between checks.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle runs what was posted after the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views of every page, page by page. */
	public static ArrayList<View> itemViews(Launcher launcher) {
		ArrayList<View> views = new ArrayList<View>();
		Workspace workspace = launcher.getWorkspace();
		// Views come page by page, and within a page in container order.
		for (int i = 0; i < workspace.getChildCount(); i++) {
			ViewGroup container = ((CellLayout) workspace.getChildAt(i)).getShortcutsAndWidgets();
			for (int j = 0; j < container.getChildCount(); j++) {
				views.add(container.getChildAt(j));
			}
		}
		return views;
	}
}
