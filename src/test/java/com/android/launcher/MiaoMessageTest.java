/*
 * Tests the offline-message path. setUp stores one message for the camera package, with an 8x8
 * icon, before any Launcher starts. startLauncherAndService starts the Launcher, runs the services
 * it started, and returns the activity CustomJCommonService launched. The tests build the dialog
 * from that intent, click its buttons, and start again to see which message, if any, is shown
 * next.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher.bean.MiaoMessage;
import com.android.launcher.dialog.MiaoMessageDialog;
import com.android.launcher.service.CustomJCommonService;
import com.android.launcher.util.SettingInfo;
import com.obvivio.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.LocalServer;

/** A stored offline message shows once in MiaoMessageDialog when the launcher starts; OK opens its app. */
@RunWith(RobolectricTestRunner.class)
public class MiaoMessageTest {
	private static final String CAMERA = "com.android.camera";

	private LocalServer mServer;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
		mServer = LocalServer.start();
		mApp = RuntimeEnvironment.getApplication();
		// The message is stored before the Launcher starts, so the service finds it on its first
		// run.
		MiaoMessage.addMessageList(mApp, CAMERA, "Night mode", "Try the new night shots",
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The Launcher starts and the service runs what it sent; returns the activity the service started, if any. */
	private Intent startLauncherAndService() {
		LauncherTestSupport.startLauncher();
		// Activities started before the service runs are dropped, so the intent returned is the
		// service's own, or null if it started nothing.
		shadowOf(mApp).clearNextStartedActivities();
		BackgroundTestSupport.runStartedServices(CustomJCommonService.class);
		return shadowOf(mApp).getNextStartedActivity();
	}

	@Test
	public void storedMessageShowsOnceAndOkStartsItsApp() {
		Intent dialogIntent = startLauncherAndService();
		assertEquals(MiaoMessageDialog.class.getName(), dialogIntent.getComponent().getClassName());
		MiaoMessageDialog dialog = Robolectric.buildActivity(MiaoMessageDialog.class, dialogIntent).setup().get();
		assertEquals("Night mode", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
		assertEquals("Try the new night shots", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		// An intrinsic width of 8 matches the 8x8 bitmap stored in setUp, showing the stored icon
		// reached the dialog.
		assertEquals(8, ((ImageView) dialog.findViewById(R.id.icon)).getDrawable().getIntrinsicWidth());

		// OK: the app's icon runs its instant-install progress, then the app starts
		dialog.findViewById(R.id.btn_ok).performClick();
		// After OK the dialog finishes at once. Four seconds of main-looper time lets the delayed
		// install progress run out before the camera start is checked.
		assertTrue(dialog.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(CAMERA, shadowOf(mApp).getNextStartedActivity().getComponent().getPackageName());

		// the next start shows it no more
		assertNull(startLauncherAndService());
	}

	@Test
	public void aShownMessageStaysHiddenAfterTheHourAndCancelStartsNothing() {
		Intent dialogIntent = startLauncherAndService();
		MiaoMessageDialog dialog = Robolectric.buildActivity(MiaoMessageDialog.class, dialogIntent).setup().get();
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertTrue(dialog.isFinishing());
		// The same four seconds pass after Cancel, and nothing is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(shadowOf(mApp).getNextStartedActivity());

		// an hour later a new message shows, the one shown before does not
		SettingInfo.getInstance(mApp).setLastShowMiaoMsg(0);
		// A second message is stored without an icon, after the last-shown time was reset to 0 so
		// the hourly gap counts as passed.
		MiaoMessage.addMessageList(mApp, CAMERA, "Portraits", "Blur the background", null);
		Intent next = startLauncherAndService();
		// The dialog intent carries the new title, so the message shown before was skipped in
		// favour of the unshown one.
		assertEquals("Portraits", next.getStringExtra("title"));
	}
}
