/*
 * Drives the launcher's settings screen under Robolectric and checks that each preference changes
 * the workspace or starts the expected screen, dialog or toast. Every test gets a fresh local
 * server, process state and installed apps in setUp, and the server is stopped in tearDown. The
 * helpers open the settings the way the launcher menu does, tap a preference through its row in
 * the list adapter, and swipe the workspace with a synthetic touch sequence. The main looper is
 * idled after each step so that posted work, dialogs and toasts are in place before the assertions
 * read them.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.launcher.util.SettingInfo;
import com.obvivio.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LocalServer;

/** The launcher settings (transition effect, loop, default launcher, update check, about). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Answers the update check's request; a new one is started for each test and stopped after it.
	 */
	private LocalServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = LocalServer.start();
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Opens the settings as the menu's launcher-settings button does. */
	static SettingActivity openSettings(Launcher launcher) {
		// The shadow records the started intent instead of launching it, so the activity is then
		// built from that same intent.
		SettingActivity.actionSetting(launcher);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		// Idling runs anything the settings screen posted while it was being created, before a
		// caller looks up preferences.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/** A tap on a preference's row of the list. */
	static void clickPref(PreferenceActivity activity, String key) {
		Preference pref = activity.findPreference(key);
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		// Matches by identity, because findPreference returns the same object the adapter holds; a
		// preference that is absent or hidden leaves the loop and fails with AssertionError.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				// Clicking with a freshly built row view fires the list's item-click listener the
				// way a real tap would.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(key + " is not shown");
	}

	private static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static void swipe(Workspace workspace, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		// getHeight() / 2 is integer division, so for a height of 801 the touch row is at y = 400.
		float y = workspace.getHeight() / 2;
		// Each row is {action, x}, with the action code held as a float and cast back to int
		// below; for a width of 480, swipe(w, 470, 10) gives DOWN at 470, MOVE at 240, MOVE at 10,
		// UP at 10.
		float[][] moves = { { MotionEvent.ACTION_DOWN, fromX }, { MotionEvent.ACTION_MOVE, (fromX + toX) / 2 },
				{ MotionEvent.ACTION_MOVE, toX }, { MotionEvent.ACTION_UP, toX } };
		for (float[] m : moves) {
			MotionEvent ev = MotionEvent.obtain(now, now, (int) m[0], m[1], y, 0);
			workspace.dispatchTouchEvent(ev);
			// Each event is recycled once it has been dispatched, so no event is reused after
			// that.
			ev.recycle();
		}
	}

	@Test
	public void settingsChangeTheWorkspaceAndOpenTheHomeChooserUpdateAndAbout() {
		// another home app and no default home: HOME would ask, so "set default launcher" is offered
		Context app = RuntimeEnvironment.getApplication();
		// A second HOME app, plus a package manager that shows the chooser, means no default home
		// is set, so the default-launcher preference is listed.
		LauncherTestSupport.installApp("com.other.home", "com.other.home.Home", "Other home");
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.other.home", "com.other.home.Home"), home);
		shadowOf(app.getPackageManager()).setShouldShowActivityChooser(true);
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		SettingActivity settings = openSettings(launcher);

		// transition effect: chosen in the list, saved, and used by the workspace's page turns
		clickPref(settings, "pref_anim");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView effects = (ListView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
		// Row 5 of the effects list is expected to save as "CubeIn", followed by the success
		// toast.
		effects.performItemClick(null, 5, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CubeIn", SettingInfo.getInstance(app).getTransitionEffect());
		assertEquals(settings.getString(R.string.set_success), latestToast());
		Workspace workspace = launcher.getWorkspace();
		// Scrolling by half a page width puts page 0 halfway through its turn, and CubeIn is
		// expected to have rotated it to -45 degrees, give or take 0.5.
		workspace.scrollTo(workspace.getWidth() / 2, 0);
		assertEquals(-45f, workspace.getChildAt(0).getRotationY(), 0.5f);

		// loop: a swipe on the last page goes on to the first
		clickPref(settings, "pref_screen_round");
		assertTrue(((CheckBoxPreference) settings.findPreference("pref_screen_round")).isChecked());
		int last = workspace.getPageCount() - 1;
		workspace.setCurrentPage(last);
		// Going from near the right edge to near the left is a swipe toward the next page; with
		// the loop on, the last page's next page is page 0.
		swipe(workspace, workspace.getWidth() - 10, 10);
		assertEquals(0, workspace.getCurrentPage());

		// set default launcher: not rooted here, so the system's home chooser
		clickPref(settings, "pref_set_default_launcher");
		// A one-element array lets the lambda store the intent, which a local variable captured by
		// the lambda could not be reassigned to.
		Intent[] started = new Intent[1];
		LauncherTestSupport.waitFor(() -> (started[0] = shadowOf(settings).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_MAIN, started[0].getAction());
		assertTrue(started[0].hasCategory(Intent.CATEGORY_HOME));

		// check update: the server has version 1.1 (code 2) for this version 1.0 (code 1)
		clickPref(settings, "pref_check_update");
		// The checking toast appears right away, before the server has answered; the dialog is
		// waited for separately.
		assertEquals(settings.getString(R.string.checking_update), latestToast());
		LauncherTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(update).getTitle().toString().endsWith(" 1.1"));
		assertTrue(shadowOf(update).getMessage().toString().contains("Faster page transitions"));

		clickPref(settings, "pref_about");
		assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateCheckSaysNoneForTheNewestVersionAndNoNetworkOffline() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With versionCode 2 matching the server's newest code, the check finds nothing newer and
		// shows a toast instead of a dialog.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		SettingActivity settings = openSettings(LauncherTestSupport.startLauncher().get());
		// the only home: nothing to set
		assertNull(settings.findPreference("pref_set_default_launcher"));

		clickPref(settings, "pref_check_update");
		LauncherTestSupport.waitFor(() -> settings.getString(R.string.check_on_update).equals(latestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the check does not reach the server; only the latest toast, read
		// after idling, is checked for "wifi".
		shadowOf(cm).setActiveNetworkInfo(null);
		clickPref(settings, "pref_check_update");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(latestToast().contains("wifi"));
	}

	@Test
	public void savedEffectIsUsedAtStartAndTheLoopWrapsOnlyWhenOn() {
		Context app = RuntimeEnvironment.getApplication();
		// The effect is saved before the launcher starts, so the workspace has to read it from the
		// saved setting at start-up.
		SettingInfo.getInstance(app).setTransitionEffect("ZoomOut");
		Workspace workspace = LauncherTestSupport.startLauncher().get().getWorkspace();
		int last = workspace.getPageCount() - 1;
		// At half a page, both the page that is leaving (0) and the page that is coming in (1) are
		// expected to be scaled to 0.85.
		workspace.scrollTo(workspace.getWidth() / 2, 0);
		assertEquals(0.85f, workspace.getChildAt(0).getScaleX(), 0.01f);
		assertEquals(0.85f, workspace.getChildAt(1).getScaleX(), 0.01f);

		// off: no page past the last, none before the first
		workspace.setCurrentPage(last);
		workspace.scrollRight();
		assertEquals(last, workspace.getCurrentPage());
		workspace.setCurrentPage(0);
		workspace.scrollLeft();
		assertEquals(0, workspace.getCurrentPage());

		// on: the first page goes back to the last
		SettingInfo.getInstance(app).setScreenRound(true);
		workspace.scrollLeft();
		assertEquals(last, workspace.getCurrentPage());
	}
}
