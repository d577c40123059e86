/*
 * Checks the one-tap clean flow: a tap on the clean widget starts CleanerActivity with the memory
 * in use, another cached process is killed, and a popup shows the result once the activity
 * finishes. It also checks CleanActivity's result text and its recommended apps from a local
 * server, both online and offline. setUp gives each test a fresh process, the test apps, memory at
 * 75 % in use and two cached processes, this app and one other. ShadowFreeingActivityManager,
 * enabled by one test's Config, makes a kill raise the available memory.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.launcher.bean.SearchApp;
import com.android.launcher.cleanwidget.CleanerActivity;
import com.android.launcher.util.MemoryUtils;
import com.android.launcher.util.shell.OneKeyForceStop;
import com.android.launcher.widget.FastCleanWidgetView;
import com.obvivio.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubs.LocalServer;
import stubs.SearchEndpoints;

/** The one-tap clean widget (1005), CleanerActivity and its popup; CleanActivity. */
@RunWith(RobolectricTestRunner.class)
public class CleanTest {
	/**
	 * 64 MiB, the memory a kill gives back in ShadowFreeingActivityManager, above the quarter
	 * setUp leaves free.
	 */
	private static final long FREED = 64L * 1024 * 1024;

	/** The system as it is when killing a background app gives its memory back. */
	@Implements(ActivityManager.class)
	public static class ShadowFreeingActivityManager extends ShadowActivityManager {
		@Implementation
		@Override
		protected void killBackgroundProcesses(String packageName) {
			// Keeps the normal shadow behaviour, which records the package, then sets available
			// memory to a quarter of the total plus FREED; with 4 GiB total that is 1 GiB + 64
			// MiB.
			super.killBackgroundProcesses(packageName);
			setAvailableMemory(this, MemoryUtils.getTotalMemorySize(RuntimeEnvironment.getApplication()) / 4 + FREED);
		}
	}

	/**
	 * Shadow of the application's ActivityManager; clean reads from it which package was killed.
	 */
	private ShadowActivityManager mActivityManager;

	@Before
	public void setUp() {
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
		Context app = RuntimeEnvironment.getApplication();
		mActivityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		// a quarter of the memory is free: 75 % in use
		setAvailableMemory(mActivityManager, MemoryUtils.getTotalMemorySize(app) / 4);
		// Both processes are cached; clean waits until the other package, not this app, is
		// recorded as killed.
		ActivityManager.RunningAppProcessInfo wechat = new ActivityManager.RunningAppProcessInfo("com.tencent.mm", 2001, null);
		wechat.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 2000, null);
		self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		mActivityManager.setProcesses(Arrays.asList(self, wechat));
	}

	/**
	 * Replaces the whole MemoryInfo, so only availMem is set and other fields keep their defaults.
	 */
	static void setAvailableMemory(ShadowActivityManager activityManager, long available) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = available;
		activityManager.setMemoryInfo(info);
	}

	/**
	 * Returns the first FastCleanWidgetView among the item views and fails the test if there is
	 * none.
	 */
	private static FastCleanWidgetView cleanWidget(Launcher launcher) {
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			if (v instanceof FastCleanWidgetView) {
				return (FastCleanWidgetView) v;
			}
		}
		throw new AssertionError("no clean widget");
	}

	/** Taps the widget, lets the system show CleanerActivity to its end, and gives the popup's text. */
	private String clean(Launcher launcher) {
		cleanWidget(launcher).performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(CleanerActivity.class.getName(), started.getComponent().getClassName());
		// Follows from setUp: a quarter of the total free means 75 % in use.
		assertEquals(75, started.getIntExtra("pre_percent", -1));
		// The kill runs off the main thread, so the test polls until the shadow records the killed
		// package.
		LauncherTestSupport.waitFor(() -> "com.tencent.mm".equals(mActivityManager.getBackgroundPackage()));
		// the kill's thread has ended (on a phone the animation below takes longer than it)
		LauncherTestSupport.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(
				trace -> Arrays.stream(trace).anyMatch(f -> f.getClassName().startsWith(OneKeyForceStop.class.getName()))));
		// Built from the intent the widget started, since Robolectric only records the start.
		CleanerActivity cleaner = Robolectric.buildActivity(CleanerActivity.class, started).setup().get();
		// Advances the main looper 100 ms at a time, at most 100 steps (10 s of looper time),
		// until the activity finishes itself.
		for (int i = 0; i < 100 && !cleaner.isFinishing(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertTrue(cleaner.isFinishing());
		ShadowLooper.idleMainLooper();
		// The popup appears after the cleaner finishes; getLatestPopupWindow gives the one shown
		// last.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return ((TextView) popup.getContentView().findViewById(R.id.clean_tip)).getText().toString();
	}

	@Test
	public void tapKillsOtherAppsPlaysTheCleanerAndShowsTheCleanPopup() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		// Without the freeing shadow the available memory stays the same, and the popup shows the
		// clean_good text.
		assertEquals(launcher.getString(R.string.clean_good), clean(launcher));
	}

	@Test
	@Config(shadows = ShadowFreeingActivityManager.class)
	public void freedMemoryIsShownInThePopup() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		String tip = clean(launcher);
		// With FREED given back, the tip names the amount in MB, with an optional decimal part.
		assertTrue(tip, tip.matches("Freed \\d+(\\.\\d+)? MB of memory"));
	}

	/** CleanActivity as its intent starts it, with the result of a clean. */
	private static CleanActivity openCleanActivity() {
		// The extras are display strings; the activity shows them as they are.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CleanActivity.class)
				.putExtra("memory", "120MB").putExtra("speed", "15%");
		return Robolectric.buildActivity(CleanActivity.class, intent).setup().get();
	}

	@Test
	public void cleanActivityShowsTheResultAndTheServersRecommendedApps() throws Exception {
		LocalServer server = LocalServer.start();
		try {
			CleanActivity clean = openCleanActivity();
			assertEquals(clean.getString(R.string.clean_memory_tip) + "120MB",
					((TextView) clean.findViewById(R.id.clean_memory)).getText().toString());
			assertEquals("15%", ((TextView) clean.findViewById(R.id.clean_number)).getText().toString());
			LinearLayout apps = clean.findViewById(R.id.apps_layout);
			// The apps load from the local server asynchronously, so the test polls: one full page
			// first, led by Block Puzzle, with the loading label hidden.
			LauncherTestSupport.waitFor(() -> apps.getChildCount() > 0);
			assertEquals(SearchEndpoints.PAGE_SIZE, apps.getChildCount());
			assertEquals("Block Puzzle", ((SearchApp) apps.getChildAt(0).getTag()).title);
			assertEquals(View.GONE, clean.findViewById(R.id.loading).getVisibility());
		} finally {
			server.stop();
		}
	}

	@Test
	public void offlineTheLabelOffersAReloadThatLoadsOnceOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the online network can be restored later in the test.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network means offline: the label offers reload, and a tap shows the
		// not-connected toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		CleanActivity clean = openCleanActivity();
		TextView loading = clean.findViewById(R.id.loading);
		assertEquals(clean.getString(R.string.clean_reload), loading.getText().toString());
		loading.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(clean.getString(R.string.net_unconnect), ShadowToast.getTextOfLatestToast());

		// Started only now, so the offline part ran with no server at all.
		LocalServer server = LocalServer.start();
		try {
			shadowOf(cm).setActiveNetworkInfo(online);
			loading.performClick();
			LinearLayout apps = clean.findViewById(R.id.apps_layout);
			LauncherTestSupport.waitFor(() -> apps.getChildCount() > 0);
		} finally {
			server.stop();
		}
	}
}
