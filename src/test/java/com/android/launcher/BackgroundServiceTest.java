/*
 * Drives the launcher's broadcast receivers and background services under Robolectric. It first
 * checks which service intents each system or app broadcast starts, then runs some of them to
 * check their effects: the hourly alarm, download cleanup and new-app signs after installs, icon
 * removal after uninstalls, connectivity listeners, the theme-shop shortcut and the floating guide
 * windows. Started service intents queue up in the shadow application until BackgroundTestSupport
 * drains them. That is why several tests call startedServices first, to discard intents left by
 * earlier steps.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.util.Const;
import com.android.launcher.download.DownloadService;
import com.android.launcher.download.DownloadTask;
import com.android.launcher.net.ConnectChangeListener;
import com.android.launcher.push.CustomJPushService;
import com.android.launcher.receiver.CommonReceiver;
import com.android.launcher.service.CustomJCommonService;
import com.android.launcher.service.CustomJNormalService;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.LocalServer;

/** The system's and the app's broadcasts reach the background service, which does their work; the floating guides. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
	/**
	 * Package used for the add, change and remove broadcasts; the install test installs it itself
	 * before announcing it.
	 */
	private static final String NOTES = "com.example.notes";

	/**
	 * Started fresh in each setUp and stopped in tearDown, so no server outlives its test.
	 */
	private LocalServer mServer;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
		mServer = LocalServer.start();
		mApp = RuntimeEnvironment.getApplication();
		// a day of use has gone by (the marks and the automatic start wait for it)
		SettingInfo.getInstance(mApp).setRuntimeCount(AlarmManager.INTERVAL_DAY);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Sends the broadcast and then runs the main looper until idle. Registered receivers have then
	 * run, and any service intents they start are queued before the caller inspects them.
	 */
	private void broadcast(Intent intent) {
		mApp.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A package broadcast: the model's receiver gets it, and so do the receivers the manifest declares for
	 * it (the system's part: Robolectric registers manifest receivers without their data scheme).
	 */
	private void packageBroadcast(String action, String pkg, boolean replacing) throws Exception {
		// The package Uri carries the package name as its data, and EXTRA_REPLACING marks an
		// update (true) as opposed to a first install or final removal (false).
		Intent intent = new Intent(action, Uri.fromParts("package", pkg, null)).putExtra(Intent.EXTRA_REPLACING, replacing);
		mApp.sendBroadcast(intent);
		List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one manifest receiver must match, so the test never calls only the first of
		// several.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(mApp, intent);
		// Lets the work the receivers posted to the main thread run before the caller checks the
		// queued services.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first item view whose tag is a ShortcutInfo of the given package, or null when
	 * none matches; the waitFor conditions below use that null to tell whether an icon has
	 * appeared or gone.
	 */
	private static View findItem(Launcher launcher, String pkg) {
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			if (v.getTag() instanceof ShortcutInfo && pkg.equals(ItemInfo.getPackageName((ShortcutInfo) v.getTag()))) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Records which services the broadcasts start without running them, so the expected lists are
	 * exact intent orders; the device launch count already reads 1 before any service has run.
	 */
	@Test
	public void eachBroadcastReachesTheServiceWithItsAction() throws Exception {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, SettingInfo.getInstance(mApp).getDeviceLaunchCount());
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(Arrays.asList("CustomJCommonService:bootComplete", "CustomJPushService:a",
				"CustomJCommonService:connectivity", "DownloadService:h", "CustomJPushService:c"),
				BackgroundTestSupport.startedServices());

		// Five package broadcasts yield four starts: ADDED with replacing=true and CHANGED both
		// give pkgUpdate, and REMOVED with replacing=true starts nothing.
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, NOTES, false);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, NOTES, true);
		packageBroadcast(Intent.ACTION_PACKAGE_CHANGED, NOTES, false);
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, NOTES, true);
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, NOTES, false);
		broadcast(new Intent(CommonReceiver.ACTION_ONE_HOUR_ALARM));
		// The generic alarm action passes on its own "action" extra, so the service starts with
		// loadFolderApps rather than with the alarm's action.
		broadcast(new Intent(CommonReceiver.ACTION_ALARM).putExtra("action", CustomJCommonService.ACTION_LOAD_FOLDER_APPS));
		// the downloads go on when on Wi-Fi
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		broadcast(new Intent(CommonReceiver.ACTION_GOON_DOWNLOAD));
		assertEquals(Arrays.asList("CustomJCommonService:pkgAdded", "CustomJCommonService:pkgUpdate",
				"CustomJCommonService:pkgUpdate", "CustomJCommonService:pkgDel",
				"CustomJCommonService:" + CommonReceiver.ACTION_ONE_HOUR_ALARM, "CustomJCommonService:loadFolderApps",
				"DownloadService:g"), BackgroundTestSupport.startedServices());
	}

	/**
	 * Runs only the CustomJCommonService intents from boot; they schedule a repeating hourly alarm
	 * and start Launcher.
	 */
	@Test
	public void bootSetsTheHourlyAlarmAndItsBroadcastDoesTheHourlyWork() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		BackgroundTestSupport.runStartedServices(CustomJCommonService.class);
		// no other home app: the launcher opens
		assertEquals(Launcher.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

		// peekNextScheduledAlarm gives the earliest pending alarm, expected to be the hourly one;
		// fireAlarm sends its PendingIntent, and idling delivers that broadcast to the receiver.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// Taken before the hourly work runs, so a stored last-one-day-alarm time at or after it
		// shows the work wrote the current time.
		long before = System.currentTimeMillis();
		assertEquals(Arrays.asList(CommonReceiver.ACTION_ONE_HOUR_ALARM),
				BackgroundTestSupport.runStartedServices(CustomJCommonService.class));
		assertTrue(SettingInfo.getInstance(mApp).getLastOneDayAlarm() >= before);
		// The single-run runtime count must equal SystemClock.elapsedRealtime(); Robolectric's
		// clock moves only when the looper is advanced, so the exact equality holds.
		assertEquals(SystemClock.elapsedRealtime(), SettingInfo.getInstance(mApp).getRuntimeCountSingle());
	}

	@Test
	public void installedAppFromADownloadClearsItsTaskAndUpdatedAppsGetTheNewMark() throws Exception {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		// A launcher download task for NOTES, plus an empty file at its download path, so the test
		// can check that the install removes both.
		DownloadTask task = new DownloadTask();
		task.type = DownloadTask.TYPE_LAUNCHER;
		task.pkg = NOTES;
		task.title = "Notes";
		task.downloadUrl = "http://dl.launcher-service.example/apk/" + NOTES + ".apk";
		DownloadTask.addDownloadTask(mApp, task);
		// The file path is derived from the download URL, so it must be the same URL the task
		// stores.
		File apk = new File(Util.getDownloadedFilePath(task.downloadUrl));
		apk.getParentFile().mkdirs();
		assertTrue(apk.createNewFile());
		// Drains the intents queued so far, so the later runStartedServices sees only the
		// install's intents.
		BackgroundTestSupport.startedServices();

		// The package manager must know the app before its ADDED broadcast, so the model can find
		// its activity for an icon.
		LauncherTestSupport.installApp(NOTES, NOTES + ".Main", "Notes");
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, NOTES, false);
		// The icon may appear only after the model's work finishes, so the test polls for it.
		LauncherTestSupport.waitFor(() -> findItem(launcher, NOTES) != null);
		assertEquals(Arrays.asList("pkgAdded"), BackgroundTestSupport.runStartedServices(CustomJCommonService.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(DownloadTask.getDownloadTask(mApp, NOTES).isEmpty());
		assertFalse(apk.exists());
		assertEquals(View.VISIBLE, findItem(launcher, NOTES).findViewById(R.id.iv_sign_new_app).getVisibility());

		// Camera starts without the new-app sign; an ADDED broadcast with replacing=true, an
		// update, turns it on.
		View camera = findItem(launcher, "com.android.camera");
		assertEquals(View.GONE, camera.findViewById(R.id.iv_sign_new_app).getVisibility());
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.android.camera", true);
		BackgroundTestSupport.runStartedServices(CustomJCommonService.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.iv_sign_new_app).getVisibility());
	}

	@Test
	public void removedAppsIconsGoAndARemovedLauncherBringsThisOneBack() throws Exception {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		BackgroundTestSupport.startedServices();
		// Uninstalled first, so the broadcast that follows matches what the package manager now
		// reports.
		LauncherTestSupport.uninstallApp("com.android.camera", "com.android.camera.Camera");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.android.camera", false);
		LauncherTestSupport.waitFor(() -> findItem(launcher, "com.android.camera") == null);
		// the model took them off already: the service finds none left
		assertEquals(Arrays.asList("pkgDel"), BackgroundTestSupport.runStartedServices(CustomJCommonService.class));
		assertNull(findItem(launcher, "com.android.camera"));
		// Removing an ordinary app starts no activity; the removal of com.example.launcher below
		// does start Launcher.
		assertNull(shadowOf(mApp).getNextStartedActivity());

		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.launcher", false);
		BackgroundTestSupport.runStartedServices(CustomJCommonService.class);
		assertEquals(Launcher.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void connectivityTellsTheConnectListeners() {
		// A one-element array lets the lambda count calls, since a lambda may only capture
		// effectively final locals.
		final int[] calls = new int[1];
		List<ConnectChangeListener.ConnectChangeListenerInterface> listeners = ConnectChangeListener.getInstance().getListeners();
		// The singleton's listener list survives across tests, so it is cleared before and after,
		// and only this listener is counted.
		listeners.clear();
		ConnectChangeListener.getInstance().setListener(() -> calls[0]++);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(Arrays.asList("connectivity"), BackgroundTestSupport.runStartedServices(CustomJCommonService.class));
		assertEquals(1, calls[0]);
		listeners.clear();
	}

	/**
	 * The first start queues three actions in this order and sends one INSTALL_SHORTCUT broadcast;
	 * a second start leaves that cumulative count at 1.
	 */
	@Test
	public void launcherStartAddsTheThemeShopShortcutOnceAndBadgesItsIcon() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		assertEquals(Arrays.asList("start", "addShortcut", "checkThemeInfo"),
				BackgroundTestSupport.runStartedServices(CustomJCommonService.class));
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> shortcuts = shortcutBroadcasts();
		assertEquals(1, shortcuts.size());
		// the launcher takes the shortcut: the theme shop's icon is on the home screen, with the badge
		ShortcutInfo shop = LauncherModel.getItemInfoForIntent(launcher, Const.THEME_SHOP_INTENT);
		assertEquals(launcher.getString(R.string.theme_title), shop.title.toString());
		assertEquals(View.VISIBLE, launcher.getWorkspace().getViewForItem(shop).findViewById(R.id.iv_sign_new_app).getVisibility());
		// A tap on the shortcut must open ThemeShopActivity.
		launcher.getWorkspace().getViewForItem(shop).performClick();
		assertEquals(ThemeShopActivity.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		// the next start adds no second shortcut
		LauncherTestSupport.startLauncher();
		BackgroundTestSupport.runStartedServices(CustomJCommonService.class);
		assertEquals(1, shortcutBroadcasts().size());
	}

	/**
	 * Each shown guide adds one window on top of those present before. Since before is the count
	 * at the start, the guide is the view at that index.
	 */
	@Test
	public void normalServiceShowsEachGuideWindowAndClosesIt() {
		WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
		int before = windows(wm).size();
		startNormalService(CustomJNormalService.ACTION_SHOW_OPEN_NOTIFICATION_LISTENER_SERVICE_GUIDE);
		assertEquals(before + 1, windows(wm).size());
		assertEquals(mApp.getString(R.string.notification_listener_service_float_guide_title), guideTitle(wm, before));

		// one guide at a time: the accessibility guide takes its place
		startNormalService(CustomJNormalService.ACTION_SHOW_OPEN_ACCESSIBILITY_GUIDE);
		assertEquals(before + 1, windows(wm).size());
		assertEquals(mApp.getString(R.string.accessibility_float_guide_title), guideTitle(wm, before));
		// Closing removes the guide window, back to the starting count.
		startNormalService(CustomJNormalService.ACTION_CLOSE_FLOAT);
		assertEquals(before, windows(wm).size());
	}

	/**
	 * Filters every broadcast sent since the test began by the install-shortcut action; the list
	 * is cumulative, so a second call counts earlier broadcasts again.
	 */
	private List<Intent> shortcutBroadcasts() {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				sent.add(intent);
			}
		}
		return sent;
	}

	/**
	 * Views added through the WindowManager, in the order they were added, as
	 * ShadowWindowManagerImpl records them.
	 */
	private static List<View> windows(WindowManager wm) {
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	private static String guideTitle(WindowManager wm, int index) {
		// Reads the title as the text of the first child of the window's root view, so it depends
		// on that guide layout.
		return ((TextView) ((ViewGroup) windows(wm).get(index)).getChildAt(0)).getText().toString();
	}

	/**
	 * actionService only queues the start intent; the service is then built with that intent and
	 * startCommand(0, 1) runs its onStartCommand at once.
	 */
	private void startNormalService(String action) {
		CustomJNormalService.actionService(mApp, action);
		Intent intent = shadowOf(mApp).getNextStartedService();
		Robolectric.buildService(CustomJNormalService.class, intent).create().startCommand(0, 1);
	}
}
