/*
 * Robolectric tests of About, the update centre and Feedback. Each test starts a LocalServer that
 * answers the update check and the apk download, and resets the launcher's process state. The
 * tests then drive the screens by clicks and by idling the main looper. The first test walks
 * About's pages and store link, then the update, its settings switches and feedback. The second
 * leaves the update screen during the check and during the download, and the third covers
 * Feedback's input checks.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.launcher.fragment.UpdateFragment;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.view.SwitchButton;
import com.obvivio.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stubs.LocalServer;

/** About with its pages and the store, Feedback, and the update centre. */
@RunWith(RobolectricTestRunner.class)
public class AboutUpdateTest {
	private LocalServer mServer;

	@Before
	public void setUp() throws Exception {
		// One server per test, stopped in tearDown, so each test gets the same update answer and
		// apk.
		mServer = LocalServer.start();
		LauncherTestSupport.newProcess();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * setup runs create, start and resume. Idling the main looper afterwards runs the work those
	 * callbacks posted, so the views are filled when this returns.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void aboutPagesStoreFeedbackAndUpdateCentre() {
		Application app = RuntimeEnvironment.getApplication();
		// While this is on, startActivity fails for an intent no activity resolves, so each
		// started intent must match a real activity. It is switched off again before the system
		// installer is needed.
		shadowOf(app).checkActivities(true);

		// About: each item opens its page in WebActivity
		AboutActivity.actionAbout(app);
		AboutActivity about = start(AboutActivity.class, shadowOf(app).getNextStartedActivity());
		String[][] pages = { { "pref_relief", "relief.htm" }, { "pref_user_service", "user_service.htm" },
				{ "pref_user_experience", "user_experience.htm" } };
		for (String[] page : pages) {
			// Each click must open WebActivity with the page from assets and the preference's
			// title as its title.
			SettingsTest.clickPref(about, page[0]);
			WebActivity web = start(WebActivity.class, shadowOf(about).getNextStartedActivity());
			assertEquals("file:///android_asset/" + page[1], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
			assertEquals(about.findPreference(page[0]).getTitle(), ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
		}
		// rate: no store installed, then a store
		SettingsTest.clickPref(about, "pref_discuss");
		// With no activity for market: URIs, the screen shows a toast instead of starting
		// anything.
		assertEquals(about.getString(R.string.msg_no_market), ShadowToast.getTextOfLatestToast());
		LauncherTestSupport.installApp("com.market", "com.market.Details", "Market");
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		// The filter makes market: view intents resolve to the fake store, so the second click
		// starts one for this package.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.market", "com.market.Details"), market);
		SettingsTest.clickPref(about, "pref_discuss");
		assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(about).getNextStartedActivity().getData());

		// (the installer below is the system's, which this host has not)
		shadowOf(app).checkActivities(false);

		// the update centre checks on its own, shows the server's version and log
		UpdateActivity update = start(UpdateActivity.class, UpdateActivity.actionUpdateActivity(app));
		// The main looper is advanced by 800 ms, then waitFor polls until the server's answer has
		// put UpdateFragment in the content frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		LauncherTestSupport.waitFor(() -> update.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof UpdateFragment);
		assertTrue(((TextView) update.findViewById(R.id.tv_version)).getText().toString().endsWith("1.1"));
		assertTrue(((TextView) update.findViewById(R.id.tv_logcontent)).getText().toString().contains("Faster page transitions"));
		// ... downloads it and hands it to the installer
		update.findViewById(R.id.btn_update).performClick();
		Intent[] install = new Intent[1];
		// The lambda stores the intent, because getNextStartedActivity takes it off the queue when
		// it returns it.
		LauncherTestSupport.waitFor(() -> (install[0] = shadowOf(update).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// Matching lengths show that the installer got the whole apk the server sent.
		assertEquals(new File("stubs/data/update/launcher-1.1.apk").length(), new File(install[0].getData().getPath()).length());

		// its three switches keep their state
		update.findViewById(R.id.iv_setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		update.findViewById(R.id.iv_autodownload_switch).performClick();
		update.findViewById(R.id.iv_updateremind_switch).performClick();
		assertFalse(SettingInfo.getInstance(app).isUpdateRemind());
		UpdateActivity again = start(UpdateActivity.class, UpdateActivity.actionUpdateActivity(app));
		again.findViewById(R.id.iv_setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the two clicks, the second screen must read back from saved settings:
		// auto-download and auto-update on, remind off.
		int[] ids = { R.id.iv_autodownload_switch, R.id.iv_autoupdate_switch, R.id.iv_updateremind_switch };
		int[] images = { R.drawable.update_setting_on, R.drawable.update_setting_on, R.drawable.update_setting_off };
		for (int i = 0; i < ids.length; i++) {
			SwitchButton button = (SwitchButton) again.findViewById(ids[i]);
			// getCreatedFromResId tells which drawable resource each switch shows.
			assertEquals(images[i], shadowOf(button.getDrawable()).getCreatedFromResId());
		}

		// feedback from the update centre
		again.findViewById(R.id.iv_feedback).performClick();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateCentreLeftDuringTheCheckOrTheDownloadStillShowsAndInstallsTheUpdate() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, UpdateActivity.actionUpdateActivity(app)).setup();
		UpdateActivity update = controller.get();

		// Home while the check runs: the answer comes while the screen is stopped, and shows on return
		update.findViewById(R.id.tv_check_update).performClick();
		// Pausing, saving state and stopping put the activity where a Home press leaves it while
		// the check's answer comes in.
		controller.pause().saveInstanceState(new Bundle()).stop();
		LauncherTestSupport.waitFor(() -> update.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof UpdateFragment);
		// After restart and resume, the fragment added while the activity was stopped must show
		// the server's version.
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) update.findViewById(R.id.tv_version)).getText().toString().endsWith("1.1"));

		// Back while the update downloads: it is still handed to the installer
		update.findViewById(R.id.btn_update).performClick();
		update.onBackPressed();
		// The activity is destroyed before the download ends, so the install intent is read from
		// the application's started activities, not the activity's.
		controller.pause().stop().destroy();
		Intent[] install = new Intent[1];
		LauncherTestSupport.waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(new File("stubs/data/update/launcher-1.1.apk").length(), new File(install[0].getData().getPath()).length());
	}

	@Test
	public void feedbackRefusesAnEmptyFieldAndClosesWhenBothAreFilled() {
		FeedbackActivity feedback = start(FeedbackActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
		TextView opinion = (TextView) feedback.findViewById(R.id.edit_opinion);
		TextView contact = (TextView) feedback.findViewById(R.id.edit_contact);

		// With only the contact filled, submit is refused with the opinion prompt and the screen
		// stays open.
		contact.setText("me@example.com");
		feedback.findViewById(R.id.btn_submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(feedback.getString(R.string.feedback_prompt_input_opinion), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		opinion.setText("Nice");
		// The counter shows the opinion's length: 4 for "Nice".
		assertEquals(feedback.getString(R.string.feedback_opinion_text_count, 4),
				((TextView) feedback.findViewById(R.id.tv_text_count)).getText().toString());
		// A contact of only spaces counts as empty.
		contact.setText("   ");
		feedback.findViewById(R.id.btn_submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(feedback.getString(R.string.feedback_prompt_input_contact), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		contact.setText("me@example.com");
		feedback.findViewById(R.id.btn_submit).performClick();
		// With both fields filled, the click finishes the screen at once, before any looper idle.
		assertTrue(feedback.isFinishing());
	}
}
